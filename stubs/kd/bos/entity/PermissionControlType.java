/*
 * Stand-in of the platform's permission control type of an entity.
 */
package kd.bos.entity;

public class PermissionControlType {

    private final boolean controlFunction;

    public PermissionControlType(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }
}
