/*
 * Pairs each credit limit holder kind with its stored code and a Chinese display name; FINORG is
 * the only kind.
 */
package kd.tmc.fbp.common.enums;

/**
 * Who holds a credit limit.
 */
public enum CreditFinTypeEnum {
    FINORG("finorg", "金融机构");

    private final String value;
    private final String name;

    CreditFinTypeEnum(String value, String name) {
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
