/*
 * Holds the stored code of each creditor kind; isSettleCenter calls equals on the constant, so a
 * null argument yields false.
 */
package kd.tmc.fbp.common.enums;

/**
 * Kinds of creditor of a loan.
 */
public enum CreditorTypeEnum {
    SETTLECENTER("settlecenter");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSettleCenter(String value) {
        return SETTLECENTER.value.equals(value);
    }
}
