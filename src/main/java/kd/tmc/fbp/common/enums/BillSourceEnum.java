/*
 * Pairs each bill row source with its stored code and a Chinese display name; HAND is the only
 * source.
 */
package kd.tmc.fbp.common.enums;

/**
 * Where a bill row comes from.
 */
public enum BillSourceEnum {
    HAND("hand", "手工录入");

    private final String value;
    private final String name;

    BillSourceEnum(String value, String name) {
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
