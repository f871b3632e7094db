/*
 * Plain data holder for a named cache record with flags, count, size and a timestamp.
 */
package unnamed;

public class CacheEntry {
  public String name;
  private long timestamp;
  public int flags = 0;
  public int count;
  public long size;

  public void setTimestamp(long val) {
    this.timestamp = val;
  }

  public long getTimestamp() {
    return this.timestamp;
  }
}
