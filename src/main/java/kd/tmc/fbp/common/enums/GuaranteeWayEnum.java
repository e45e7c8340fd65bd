package kd.tmc.fbp.common.enums;

/**
 * Guarantee ways; a bill keeps its ways as a comma-joined list of number values.
 */
public enum GuaranteeWayEnum {
    ENSUAMT("5");

    private final String numberValue;

    GuaranteeWayEnum(String numberValue) {
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }
}
