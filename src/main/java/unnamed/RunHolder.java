package unnamed;

public class RunHolder {


   ActorState run;
   
   private final TextWrapper context;
   
   public RunHolder(TextWrapper wrapper) {
      context = wrapper;
   }
   
}
