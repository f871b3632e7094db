/*
 * Pairs an int code and a payload with an EventSink. isString is true only for results built
 * through ofString, and it tells which factory made the object.
 */
package unnamed;

public class Result {
    public int code;
    Object value;
    EventSink callback;
    boolean isString;

    private Result(int code, Object value, EventSink callback) {
        this.code = code;
        this.value = value;
        this.callback = callback;
    }

    public boolean isString() {
        return this.isString;
    }

    public static Result ofString(int code, String value, EventSink listener) {
        Result result = new Result(code, value, listener);
        result.isString = true;
        return result;
    }

    public static Result ofObject(int code, Object value, EventSink listener) {
        return new Result(code, value, listener);
    }

    public Object getValue() {
        return this.value;
    }
}
