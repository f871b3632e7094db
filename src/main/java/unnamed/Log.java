package unnamed;

public class Log {

    static String[] LOG_PATHS = { "root1/",
            "log/", "log.txt" };

    // Logging is a no-op in this class.
    public static void write(String command, int level) {

    }

    public static void writeMessage(String message) {
    }

    StringBuffer buffer = null;

    public static void flush() {

    }

    /**
     * Private constructor, so only the static methods are used.
     */
    private Log() {

    }
}
