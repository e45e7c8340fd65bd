/*
 * Stand-in of the platform's logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message, Throwable e);

    void error(Throwable e);
}
