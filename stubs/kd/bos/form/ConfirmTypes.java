/*
 * Stand-in of the platform's confirm kinds.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
