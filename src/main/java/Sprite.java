/*
 * One placed cell of a sprite sheet. applyLayout turns grid coords, margin and a layout type into
 * a pixel position. draw then copies that sheet cell, plus an optional glow image, to the screen
 * offset by a caller origin. The static columns value is shared by every sprite and must be
 * non-zero before any frame drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public  int         y, width, height, row, margin, span, frame;
    private int         posX, endX;
    public  int[]       coords;
    public  boolean     enabled, hasImage;
    private boolean     useFrames;
    /**
     * Sheet width in cells, used by cellX and cellY; zero makes frame % columns throw
     * ArithmeticException.
     */
    public  static int  columns;
    
    /**
     * The coords array is copied, so later changes to the caller's array do not move this sprite.
     */
    public Sprite(int id, int w, int h, int[] coords) {
        width           = w;
        height          = h;
        this.frame      = id;
        useFrames       = true;
        this.coords     = new int[coords.length];
        for (int i = 0; i < coords.length; i++) {
            this.coords[i]  = coords[i];
        }
        enabled         = true;
    }

    /**
     * coords stays null here, so it must be assigned before applyLayout is called.
     */
    public Sprite() {
        useFrames   = true;
        enabled     = true;
    }    
    
    /**
     * Only type 0 sets y and reads invert; types outside 0–5 change nothing. Example for type 0
     * with coords {3,1}, width 16, height 16, margin 4, not inverted: posX = 3*8+2 = 26, y = 8+2 =
     * 10, endX = 42.
     */
    public final void applyLayout(int type, boolean invert) {
        switch (type) {
            case 0 : span = 3;
                if (invert) {
                    posX    = coords[0] * (width   / 2) - margin   / 2;
                    y       = coords[1] * (height  / 2) - margin   / 2;
                } else {
                    posX    = coords[0] * (width   / 2) + margin   / 2;
                    y       = coords[1] * (height  / 2) + margin   / 2;
                }
                endX        = posX  + width;
                useFrames   = true;                
                break;
            case  1 : span = 2;
                posX        = coords[0] * (width    / 2) - margin   / 2;
                endX        = posX  + width;
                useFrames   = true;
                break;
            case  2 : span = 4;
                posX        = coords[0] * (width    / 2) - margin   / 2;
                endX        = posX  + width;
                useFrames   = true;
                break;
            // Scales by span instead of width and turns off sheet drawing, so only the glow image
            // can appear.
            case  3 : span = 6;
                posX        = coords[0] * (span     / 2) - margin   / 2;
                endX        = posX;
                useFrames   = false;
                break;
            case  4 : span  = 4;
                // Here endX is computed first and posX lies span pixels past it.
                endX        = coords[0] * (width    / 2) + margin   / 2;
                posX        = endX      + span;
                useFrames   = true;
                break;
            case  5 : span  = 2;
                endX        = coords[0] * (width    / 2) + margin   / 2;
                posX        = endX      + span;
                useFrames   = true;
                break;

        }
    }    
    
    /**
     * Anchor 0 is read as top-left. The glow image is drawn at the same spot as the sheet cell, on
     * top of it.
     */
    public final void draw(Graphics g, Image bg, Image bgGlow, int beginX, int beginY) {
        if (!enabled) return;
        if (useFrames && bg != null) {
            g.drawRegion(bg, cellX(frame), cellY(frame), width, height,
                    0, beginX + posX, beginY + y, 0);
        }
        if (hasImage && bgGlow != null) {
            g.drawImage(bgGlow, beginX  + posX, beginY + y, 0);
        }
    }
    
    /**
     * Example with columns 4, frame 6, 16x16 cells: cellX = 16*(6%4) = 32 and cellY = 16*(6/4) =
     * 16.
     */
    private int cellX(int frame) {
        return width * (frame % columns);
    }

    private int cellY(int frame) {
        return height * (frame / columns);
    }    
    
}
