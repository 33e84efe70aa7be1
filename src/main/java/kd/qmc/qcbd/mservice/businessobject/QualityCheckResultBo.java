/*
 * Carries a bill id, a flag for whether the bill can be un-audited, and its entry details as a
 * list of QualityCheckResultEntryBo, through plain getters and setters with no defaults or checks.
 */
package kd.qmc.qcbd.mservice.businessobject;

import java.util.List;

public class QualityCheckResultBo {
	
	private Long  billId;
	
	private Boolean canUnAudit;
	
	private List<QualityCheckResultEntryBo>  entryDetail;

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public Boolean getCanUnAudit() {
		return canUnAudit;
	}

	public void setCanUnAudit(Boolean canUnAudit) {
		this.canUnAudit = canUnAudit;
	}

	public List<QualityCheckResultEntryBo> getEntryDetail() {
		return entryDetail;
	}

	public void setEntryDetail(List<QualityCheckResultEntryBo> entryDetail) {
		this.entryDetail = entryDetail;
	}
	
	
}
