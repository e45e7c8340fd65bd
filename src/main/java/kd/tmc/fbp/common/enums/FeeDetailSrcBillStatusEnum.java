package kd.tmc.fbp.common.enums;

/**
 * Status of the business bill behind a fee bill entry.
 */
public enum FeeDetailSrcBillStatusEnum {
    NOAUDIT("noaudit", "未审核");

    private final String value;
    private final String name;

    FeeDetailSrcBillStatusEnum(String value, String name) {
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
