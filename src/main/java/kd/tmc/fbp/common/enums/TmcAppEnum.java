package kd.tmc.fbp.common.enums;

/**
 * Apps of the treasury cloud.
 */
public enum TmcAppEnum {
    FBP("fbp");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
