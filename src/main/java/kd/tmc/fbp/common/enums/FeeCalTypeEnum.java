package kd.tmc.fbp.common.enums;

/**
 * How a fee scheme computes: ratio takes a percentage of the fee base.
 */
public enum FeeCalTypeEnum {
    ratio("ratio", "按比例");

    private final String value;
    private final String name;

    FeeCalTypeEnum(String value, String name) {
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
