/*
 * Stand-in for the platform's Log: writes to standard error, filling {} placeholders in turn.
 */
package kd.bos.logging;

/**
 * Placeholders beyond the last argument stay as literal {} text, and arguments beyond the last
 * placeholder are dropped.
 */
public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int next = 0;
        int at;
        while (next < args.length && (at = message.indexOf("{}", from)) >= 0) {
            text.append(message, from, at).append(args[next++]);
            from = at + 2;
        }
        System.err.println("INFO " + name + " - " + text.append(message.substring(from)));
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + " - " + message + ": " + error);
    }
}
