/*
 * Stand-in of the platform's log factory: logging prints to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + " " + message);
            }

            @Override
            public void info(String format, Object... args) {
                info(String.format(format.replace("{}", "%s"), args));
            }

            // This stub drops the throwable; the platform's logger records it with the message.
            @Override
            public void warn(String message, Throwable e) {
                System.err.println("WARN " + name + " " + message);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + name + " " + e);
            }
        };
    }
}
