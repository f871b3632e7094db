/*
 * Read-only lookup of a value by string key, as an object or a string.
 */
package unnamed;

public interface KeyValueStore {
    public abstract Object getObject(String s);

    public abstract String getString(String s);
}
