package unnamed;

public class SyncRecord {

    private long timestamp;
    public long length;
    public int index;
    
    /**
     * Bit 0 set means locked and clear means unlocked. setUnlocked keeps the other bits, and the
     * default of 0 is unlocked.
     */
    public byte flags;
    
    public void setUnlocked(boolean unlocked) {
        if (unlocked) {
            flags = (byte)(flags & ~0x01);
        } else {
            flags = (byte)(flags | 0x01);
        }
    }
    
    public boolean isUnlocked() {
        if ((flags & 0x01) == 0x00) {
            return true;
        } else {
            return false;
        }
    }    

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        
    }

    public long getTimestamp() {
        return this.timestamp;
        
    }
    
}
