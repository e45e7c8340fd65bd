/*
 * Stand-in of the platform's language codes.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
