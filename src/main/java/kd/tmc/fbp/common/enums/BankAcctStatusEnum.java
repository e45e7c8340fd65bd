/*
 * Pairs each bank account status with the code stored for it and a Chinese display name; NORMAL is
 * its only status.
 */
package kd.tmc.fbp.common.enums;

/**
 * Bank account statuses.
 */
public enum BankAcctStatusEnum {
    NORMAL("normal", "正常");

    private final String value;
    private final String name;

    BankAcctStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
