/**
 * Logging callback with debug output gated per guard string, plus info, warning, error and
 * exception levels. Every method of the DEFAULT instance throws NotSetException carrying the
 * message, or the guard for isDebugged, so calling it fails loudly instead of dropping output. Its
 * exception method passes only msg on, so the given exception is not attached.
 */
public interface ErrorHandler {

    void debug(String guard, String message);

    void info(String msg);

    void warning(String msg);

    void error(String msg);

    void exception(String msg, Exception e);

    boolean isDebugged(String guard);

    ErrorHandler DEFAULT = new ErrorHandler() {
        public void debug(String guard, String message) { throw new NotSetException(message); }
        public void info(String msg) { throw new NotSetException(msg); }
        public void warning(String msg) { throw new NotSetException(msg); }
        public void error(String msg) { throw new NotSetException(msg); }
        public void exception(String msg, Exception e) { throw new NotSetException(msg); }
        public boolean isDebugged(String guard) { throw new NotSetException(guard); }
    };

    public static class NotSetException extends RuntimeException {
        public NotSetException() { super(); }
        public NotSetException(Exception e) { super(e.toString()); }
        public NotSetException(String message) { super(message); }
    }

}
