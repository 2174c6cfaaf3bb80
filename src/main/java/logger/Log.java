/*
 * Prints debug lines as "tag - message" to standard output, only while the debug flag is true.
 */
package logger;

public final class Log {

    public static final Boolean IS_DEBUG_MODE = false;

    private Log() {
    }

    public static void d(String tag, String msg) {
        if (IS_DEBUG_MODE) {
            System.out.println(tag + " - " + msg);
        }
    }

}
