package unnamed;

class TypedValue {

    byte type = 0;
    
    int value;

    public void setType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public void setValue(int num) {
        this.value = num;
    }
    
    public int getValue() {
        return value;
    }
    
}
