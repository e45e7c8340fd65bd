/*
 * Carries one credit-limit request as a plain mutable bean: each setter stores its argument as
 * given and each getter returns it, with no checks, so the primitive preOccupy reads false and
 * every other field reads null until set. In the credit-limit edit plug-in tests it is handed to
 * the limit picker as the KEY_F7PARAM custom parameter, filled from the bill's org, financial org,
 * currency, amount and ratio.
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * What a bill asks of a credit limit: the bill, its orgs, currency, amounts and ratio, and the limit chosen.
 */
public class CreditLimitUseBean {

    /**
     * The tests expect the id of the bill being edited here; for a new bill that id is already
     * non-zero when the picker opens.
     */
    private Long pkId;
    private String entityName;
    private String creditFinType;
    private Long orgId;
    private Long finOrgId;
    private Long currencyId;
    private Long creditTypeId;
    private String creditVariety;
    /**
     * Primitive, unlike the other fields, so it can't be null and defaults to false.
     */
    private boolean preOccupy;
    private Long sourceBillId;
    private String sourceType;
    /**
     * For a header-level limit the tests expect the bill id, the same as pkId; for an entry-level
     * limit, the id of the entry row that was current when the picker was opened.
     */
    private Long sourceBillEntryId;
    private Date startDate;
    private Date endDate;
    private BigDecimal maxAmt;
    /**
     * Stored unscaled, e.g. 80: in the tests a ratio of 80 on an amount of 1000 occupies 800, that
     * is 1000 × 80 / 100.
     */
    private BigDecimal creditRatio;
    /**
     * Kept as given; the tests compare it with compareTo, so 1000 and 1000.00 both match, while
     * creditRatio is checked with equals and must keep its scale.
     */
    private BigDecimal bizAmt;
    private BigDecimal realScale;
    private Long creditLimitId;
    private String creditLimitNo;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getRealScale() {
        return realScale;
    }

    public void setRealScale(BigDecimal realScale) {
        this.realScale = realScale;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }
}
