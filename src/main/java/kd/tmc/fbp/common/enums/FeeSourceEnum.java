/*
 * Pairs each of the four fee row sources with its stored lowercase code and a Chinese display
 * name, read back through two getters.
 */
package kd.tmc.fbp.common.enums;

/**
 * Where a fee row comes from.
 */
public enum FeeSourceEnum {
    HAND("hand", "手工录入"), BATCHINPUT("batchinput", "批量录入"), LINKGEN("linkgen", "关联生成"), BIZPATCH("bizpatch", "业务补录");

    private final String value;
    private final String name;

    FeeSourceEnum(String value, String name) {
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
