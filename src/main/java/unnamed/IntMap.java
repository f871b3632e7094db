/*
 * Maps int keys to values of several boxed types, stored in one Hashtable under Integer keys. Each
 * typed getter casts whatever is stored, so reading a key with the wrong getter throws
 * ClassCastException. A missing key gives null. Putting to an existing key replaces its value.
 * Hashtable rejects null values, so putString or putObject with null throws NullPointerException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntMap {

	Hashtable entries = new Hashtable();

	public Integer getInteger(int k) {
		Integer ik = new Integer(k);
		if (entries.containsKey(ik)) {
			return ((Integer) entries.get(ik));
		}
		return null;
	}

	public Byte getByte(int k) {
		Integer ik = new Integer(k);
		if (entries.containsKey(ik)) {
			return ((Byte) entries.get(ik));
		}
		return null;
	}

	public String getString(int k) {
		Integer ik = new Integer(k);
		if (entries.containsKey(ik)) {
			return ((String) entries.get(ik));
		}
		return null;
	}

	public Short getShort(int k) {
		Integer ik = new Integer(k);
		if (entries.containsKey(ik)) {
			return ((Short) entries.get(ik));
		}
		return null;
	}

	public Long getLong(int k) {
		Integer ik = new Integer(k);
		if (entries.containsKey(ik)) {
			return ((Long) entries.get(ik));
		}
		return null;
	}

	public Object getObject(int k) {
		Integer ik = new Integer(k);
		if (entries.containsKey(ik)) {
			return entries.get(ik);
		}
		return null;
	}

	public void putInt(int k, int v) {
		entries.put(new Integer(k), new Integer(v));
	}

	public void putByte(int k, byte v) {
		entries.put(new Integer(k), new Byte(v));

	}
	/**
	 * No typed getter exists for Boolean; read it back through getObject.
	 */
	public void putBoolean(int k, boolean v) {
		entries.put(new Integer(k), new Boolean(v));
		
	}
	
	public void putString(int k, String v) {
		entries.put(new Integer(k), v);
		
	}
	public void putShort(int k, short v) {
		entries.put(new Integer(k), new Short(v));
		
	}
	public void putLong(int k, long v) {
		entries.put(new Integer(k), new Long(v));
		
	}
	
	public void putObject(int k, Object v) {
		entries.put(new Integer(k), v);

	}
	public void removeKey(int k) {
		entries.remove(new Integer(k));

	}

	public int size() {
		return entries.size();
	}

	/**
	 * The enumeration yields Integer keys in Hashtable order, which is not insertion order.
	 */
	public Enumeration keys() {
		return entries.keys();
	}
}
