// Stand-in for the platform's log factory: every logger prints to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg) {
                System.err.println("INFO  " + name + " - " + msg);
            }

            public void info(String format, Object arg) {
                info(format.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))));
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + " - " + msg);
            }

            // Prints only the throwable's toString with no stack trace, unlike the platform's
            // logger, which logs the stack trace.
            public void error(String msg, Throwable t) {
                error(msg + " (" + t + ")");
            }
        };
    }
}
