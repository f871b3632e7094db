package unnamed;

public interface ConfigStore {

   Object getValue(String key);

   boolean hasKey(String key);

   String getString(String key);

   boolean setValue(int index, String value);

   void save();

   Rect2 getBounds2();

   void setEnabled(boolean enabled);
}
