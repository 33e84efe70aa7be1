/*
 * Input for the judgement strategies. Index type and match flag select the strategy, which
 * compares the spec value or limits against the measured values.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

/**
 * 检验项目判定入参
 */
public class CheckProjectCaleModel {

    /**
     * 指标类型，见 InspectstdConst.NORMTYPEENUM
     */
    private String normtype;

    /**
     * 匹配标志编码
     */
    private String matchflag;

    /**
     * Standard value as text. Quantitative strategies trim and parse it as a number, while
     * qualitative ones compare it as a string.
     */
    private String specvalue;

    /**
     * Upper limit, read only by the inclusive range strategy; null makes that check fail.
     */
    private BigDecimal topvalue;

    /**
     * Lower limit for the same range strategy; null also fails it.
     */
    private BigDecimal downvalue;

    /**
     * 实测值(自由判定)
     */
    private String measuredValDeter;

    /**
     * 实测值(比率)
     */
    private BigDecimal measuredValRat;

    public String getNormtype() {
        return normtype;
    }

    public void setNormtype(String normtype) {
        this.normtype = normtype;
    }

    public String getMatchflag() {
        return matchflag;
    }

    public void setMatchflag(String matchflag) {
        this.matchflag = matchflag;
    }

    public String getSpecvalue() {
        return specvalue;
    }

    public void setSpecvalue(String specvalue) {
        this.specvalue = specvalue;
    }

    public BigDecimal getTopvalue() {
        return topvalue;
    }

    public void setTopvalue(BigDecimal topvalue) {
        this.topvalue = topvalue;
    }

    public BigDecimal getDownvalue() {
        return downvalue;
    }

    public void setDownvalue(BigDecimal downvalue) {
        this.downvalue = downvalue;
    }

    public String getMeasuredValDeter() {
        return measuredValDeter;
    }

    public void setMeasuredValDeter(String measuredValDeter) {
        this.measuredValDeter = measuredValDeter;
    }

    /**
     * Read by every quantitative strategy, and a null value yields N.
     */
    public BigDecimal getMeasuredValRat() {
        return measuredValRat;
    }

    public void setMeasuredValRat(BigDecimal measuredValRat) {
        this.measuredValRat = measuredValRat;
    }
}
