/**
 * Shared face grid settings: one column count and a row count.
 */
public final class GameConstants {    
    
    public static final int[]       faceColumns   = new int[] {11};   
    public static int               faceRows      = 3;   
    
}
