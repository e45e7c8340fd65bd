/*
 * Carries the result of a credit limit choice as five settable fields; no method computes or
 * checks a value.
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

/**
 * The credit limit picker's answer: the limit, the amount in its currency and the rate used.
 */
public class CreditLimitF7ResBean {

    /**
     * Boxed types, so any field never set reads as null rather than zero.
     */
    private Long creditLimitId;
    private BigDecimal exchangeAmt;
    private BigDecimal realBizAmt;
    private Long targetCurrencyId;
    private BigDecimal transScale;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    public Long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public void setTargetCurrencyId(Long targetCurrencyId) {
        this.targetCurrencyId = targetCurrencyId;
    }

    public BigDecimal getTransScale() {
        return transScale;
    }

    public void setTransScale(BigDecimal transScale) {
        this.transScale = transScale;
    }
}
