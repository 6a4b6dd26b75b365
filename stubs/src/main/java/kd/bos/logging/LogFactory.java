// Stand-in for the host platform: a logger factory whose loggers write to standard error.
package kd.bos.logging;

import java.time.LocalDateTime;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new StdErrLog(name);
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object[] args, Throwable t) {
            String text = msg;
            if (args != null) {
                for (Object arg : args) {
                    if (arg instanceof Throwable && t == null) {
                        t = (Throwable) arg;
                        continue;
                    }
                    int i = text == null ? -1 : text.indexOf("{}");
                    if (i >= 0) {
                        text = text.substring(0, i) + arg + text.substring(i + 2);
                    }
                }
            }
            System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + text);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        public void info(String msg) {
            write("INFO", msg, null, null);
        }

        public void info(String msg, Object... args) {
            write("INFO", msg, args, null);
        }

        public void warn(String msg) {
            write("WARN", msg, null, null);
        }

        public void warn(String msg, Object... args) {
            write("WARN", msg, args, null);
        }

        public void warn(String msg, Throwable t) {
            write("WARN", msg, null, t);
        }

        public void error(String msg) {
            write("ERROR", msg, null, null);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), null, t);
        }

        public void error(String msg, Object... args) {
            write("ERROR", msg, args, null);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, null, t);
        }

        /**
         * Always true in this stub, and write prints every level to standard error, whereas a real
         * logger filters messages by its configured level.
         */
        public boolean isInfoEnabled() {
            return true;
        }
    }
}
