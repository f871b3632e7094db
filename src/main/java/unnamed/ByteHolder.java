/*
 * Holds one mutable byte, read and written through a getter and setter, together with a
 * TextWrapper supplied at construction.
 */
package unnamed;

public class ByteHolder {


   byte value;
   
   private final TextWrapper context;
   
   public ByteHolder(TextWrapper wrapper) {
      context = wrapper;
   }
   
   public void setValue(byte newValue){
      value = newValue;
   }
   
   public byte getValue(){
      return value;
   }
   
}
