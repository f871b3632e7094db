/*
 * Declares keyed and indexed access to stored values, with saving, bounds and enabling.
 */
package unnamed;

public interface ConfigStore {

   Object getValue(String key);

   boolean hasKey(String key);

   String getString(String key);

   boolean setValue(int index, String value);

   void save();

   Bounds getBounds2();

   void setEnabled(boolean enabled);
}
