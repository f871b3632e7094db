package unnamed;

/**
 * Receives action callbacks with an index and a value, or a RecordStream.
 */
public interface DataListener {
	void onValue(int action, int index, Object value);
	void onText(int action, int index, String value);
	boolean onSelect(int action, RecordStream response);
}
