/*
 * Carries one bill entry's bill id, entry id and sequence, and whether that entry may be
 * un-audited. Every field is a boxed type, so each getter returns null until its setter is called.
 */
package kd.qmc.qcbd.mservice.businessobject;

/**
 * Plain holder for one bill entry and its un-audit flag; all fields start null.
 */
public class QualityCheckResultEntryBo {

	private Long billId;

	private Long entryId;

	private Integer entrySeq;

	private Boolean canUnAudit;

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public Integer getEntrySeq() {
		return entrySeq;
	}

	public void setEntrySeq(Integer entrySeq) {
		this.entrySeq = entrySeq;
	}

	public Boolean getCanUnAudit() {
		return canUnAudit;
	}

	public void setCanUnAudit(Boolean canUnAudit) {
		this.canUnAudit = canUnAudit;
	}
}
