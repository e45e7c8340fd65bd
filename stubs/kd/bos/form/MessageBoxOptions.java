/*
 * Stand-in of the platform's confirm buttons.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, YesNo
}
