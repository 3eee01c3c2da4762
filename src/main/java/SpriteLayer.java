/*
 * Keeps a fixed-capacity array of grid sprites, sorts their indices into layers and draws them
 * centred on screen. Callers construct it with a capacity and screen size, call configure to set
 * cell sizes and the origin, add sprites with addSprite, then call groupByLayer before drawLayers.
 * The layer lists are built once from each sprite's row, so sprites added later stay undrawn until
 * groupByLayer runs again. relayout reapplies every sprite's layout and recentres the grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLayer {
    
    public  Sprite[]    sprites;
    public  int[]       layerSizes;
    public  int[][]     spritesByLayer;
    public  int         originX, originY, spriteCount = 0;
    private int         cellWidth, cellHeight, columns, rows, rowStep,
                        screenWidth, screenHeight, gridWidth, gridHeight, layerCount;
    
    public SpriteLayer(int elements, int scrWidth, int scrHeight) {
        sprites         = new Sprite[elements];
        spriteCount     = 0;
        screenWidth     = scrWidth;
        screenHeight    = scrHeight;
    }

    public SpriteLayer() {}    
    
    public final int getCapacity() {
        if (sprites != null) return sprites.length;
        return 0;
    }
    
    public final void configure(int maxCols, int maxRows, int layers, int colSize, int rowSize, int rowMargin) {
        cellWidth   = colSize;
        cellHeight  = rowSize;
        rowStep     = rowMargin;
        // Counts are stored one above the given maximum, and the grid spans half of them in cells;
        // for example, maxCols 9 gives 10 columns, a 5-cell width, and with 20-pixel cells on a
        // 240-wide screen originX = 120 - 50 = 70.
        columns     = maxCols + 1;
        rows        = maxRows + 1;
        layerCount  = layers;
        gridHeight  = ( rows    /   2 ) * cellHeight;
        gridWidth   = ( columns /   2 ) * cellWidth;
        originX     = screenWidth / 2 - gridWidth   / 2 ;
        originY     = screenHeight / 2 - gridHeight / 2 ;
    }
    
    public final void groupByLayer() {
        // Each layer row is sized to full capacity, since one layer may hold every sprite.
        spritesByLayer = new int[layerCount][sprites.length];
        layerSizes     = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            // This local counter shadows the field, which the inner loop reads through
            // this.spriteCount.
            int spriteCount = 0;
            for (int j = 0; j < this.spriteCount; j++) {
                if (sprites[j].row == i) {
                    spritesByLayer[i][spriteCount] = j;
                    layerSizes[i]++;
                    spriteCount++;
                }
            }               
        }        
    }
    
    public final void addSprite(int frame, int[] coords, int totalCols) {
        // Nothing is added when the next slot is taken or coords is null; coords needs three
        // entries, with coords[1] as the vertical position in half cells and coords[2] as the
        // layer.
        if (sprites[spriteCount] != null) return;
        if (coords == null) return;
        sprites[spriteCount]        = new Sprite(frame, cellWidth, cellHeight, coords);
        // For example, coords[1] = 3 with 20-pixel cells gives y = 30.
        sprites[spriteCount].y      = coords[1] * (cellHeight / 2);
        sprites[spriteCount].margin = coords[2] * rowStep;
        sprites[spriteCount].row    = coords[2];
        // Sprite.columns is static, so each add overwrites it for all sprites.
        Sprite.columns              = totalCols;
        sprites[spriteCount].hasImage = true;
        spriteCount++;
    }

    public final void disableSprite(int index) {
        if (sprites == null || sprites[index] == null) return;
        sprites[index].enabled = false;
    }   
    
    public final void enableSprite(int index) {
        if (sprites == null || sprites[index] == null) return;
        sprites[index].enabled = true;
    }   
    
    public final void drawLayers(Graphics g, Image bg, Image bgDefault, Image bgGlow, int initLayer, int finalLayer, boolean ascending) {
        // The default background goes first so the sprites draw over it.
        g.drawImage(bgDefault, screenWidth  / 2 - bgDefault.getWidth() / 2 , 
                               screenHeight / 2 - bgDefault.getHeight() / 2, 0);
        if (sprites == null) return;
        // Ascending covers initLayer up to finalLayer - 1, while descending runs from initLayer
        // down to finalLayer inclusive.
        for (int i = initLayer; ascending ? i < finalLayer : i >= finalLayer;
            i = ascending ? i + 1 : i - 1) {
            for (int j = 0; j < layerSizes[i]; j++) {
                int index = spritesByLayer[i][j];
                sprites[index].draw(g, bg, bgGlow, originX, originY);
            }               
        }          
    }
    
    public final void relayout(int type, boolean invert) {
        if (sprites == null) return;
        for (int i = 0; i < sprites.length; i++) {
            // Empty slots are skipped, but disabled sprites are still relaid.
            if (sprites[i] != null) sprites[i].applyLayout(type, invert);
        }
        // The origin is recomputed exactly as configure does it, from the stored column and row
        // counts.
        gridWidth   = ( columns / 2 ) * cellWidth;
        gridHeight  = ( rows    / 2 ) * cellHeight;
        originX     = screenWidth   / 2 - gridWidth   / 2;
        originY     = screenHeight  / 2 - gridHeight  / 2;
    }
    
}
