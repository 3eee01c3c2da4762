public final class GameConstants {    
    
    public static final int[]       sizes   = new int[] {11};   
    public static int               count   = 3;   
    
}
