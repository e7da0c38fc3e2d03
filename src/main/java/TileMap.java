import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling tile grid layer.
 * Rendering is limited to the cells that fit a 240×320 viewport.
 */
public final class TileMap {

   // grid dimensions
   private int cols;
   private int rows;
   /**
    * Row-major. 0 is an empty cell, a positive value is a tile ID, and a negative value -k refers
    * to slot k.
    */
   public byte[][] cells;   // cells[row][col]  (negative = animated slot)

   // tileset image
   public Image tileset;
   /**
    * Index 0 is never filled because tile IDs start at 1.
    */
   public int[] tileX; // source pixel X for tile index
   public int[] tileY; // source pixel Y for tile index
   private int tileCount;

   // pixel size of each tile
   private int tileWidth;
   private int tileHeight;

   // slot-based animated-tile indirection
   private int[] slots;
   private int slotCount;

   // scroll offset in pixels — controls which portion of the world is visible
   public int scrollX;
   public int scrollY;

   public boolean visible = true;

   // -----------------------------------------------------------------------

   /**
    * Creates a tile map.
    *
    * @param sourceCols  number of grid columns
    * @param sourceRows  number of grid rows
    * @param tileSource  loaded tileset to draw from
    * @param cellW       pixel width  of one source tile cell in the image
    * @param cellH       pixel height of one source tile cell in the image
    */
   public TileMap(int sourceCols, int sourceRows, Image tileSource, int cellW, int cellH) {
      // The tileset must divide exactly into whole cells.
      if (tileSource.getWidth() % cellW != 0 || tileSource.getHeight() % cellH != 0) {
         throw new IllegalArgumentException();
      }
      this.cols = sourceCols;
      this.rows = sourceRows;
      this.cells = new byte[sourceRows][sourceCols];
      // The +1 reserves index 0 for empty cells. A 64×32 image with 16×16 cells gives 4 * 2 + 1 =
      // 9, so the IDs run from 1 to 8.
      this.tileCount = (tileSource.getWidth() / cellW)
                     * (tileSource.getHeight() / cellH) + 1;
      // true keeps the freshly allocated all-zero cells and leaves slots null until resizeSlots is
      // called.
      loadTiles(tileSource, cellW, cellH, true);
   }

   // -----------------------------------------------------------------------
   // internal tileset loader
   // -----------------------------------------------------------------------

   private void loadTiles(Image img, int w, int h, boolean preserveContent) {
      this.tileWidth  = w;
      this.tileHeight = h;
      int imgW = img.getWidth();
      int imgH = img.getHeight();
      this.tileset = img;
      this.tileX = new int[tileCount];
      this.tileY = new int[tileCount];

      if (!preserveContent) {
         // reset cells
         for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
               cells[r][c] = 0;
            }
         }
         this.slots = null;
      }

      // slice image into source tiles, IDs start at 1
      int id = 1;
      // IDs are numbered left to right, then top to bottom.
      for (int ty = 0; ty < imgH; ty += h) {
         for (int tx = 0; tx < imgW; tx += w) {
            tileX[id] = tx;
            tileY[id] = ty;
            id++;
         }
      }
   }

   // -----------------------------------------------------------------------
   // paint — limited to the 240×320 canvas viewport
   // -----------------------------------------------------------------------

   public final void paint(Graphics g) {
      if (g == null) {
         throw new NullPointerException();
      }
      if (!visible) return;

      int screenW = 240;  // canvas width
      int screenH = 320;  // canvas height

      // pixel offset of the first column/row relative to the canvas origin
      int startX = scrollX % tileWidth;
      int startY = scrollY % tileHeight;

      // only loop over tiles that can possibly be on-screen
      int firstRow = -scrollY / tileHeight;
      // The + 2 covers the partial tiles at both edges. For 16-pixel tiles that is 320 / 16 + 2 =
      // 22 rows.
      int lastRow  = firstRow + (screenH / tileHeight) + 2;
      if (lastRow > cells.length) lastRow = cells.length;
      // A positive scroll leaves rows above the map on screen: row 0 starts at scrollY.
      if (firstRow < 0) {
         startY -= firstRow * tileHeight;
         firstRow = 0;
      }

      for (int row = firstRow; row < lastRow; row++) {
         int pixelX = startX;
         int firstCol = -scrollX / tileWidth;
         int lastCol  = firstCol + (screenW / tileWidth) + 2;
         if (lastCol > cells[row].length) lastCol = cells[row].length;
         if (firstCol < 0) {
            pixelX -= firstCol * tileWidth;
            firstCol = 0;
         }

         for (int col = firstCol; col < lastCol; col++) {
            int tile = cells[row][col];
            if (tile < 0) {
               // Slot indirection: a cell holding -k draws whichever tile slot k currently maps
               // to; a slot holding 0 is empty like a cell.
               tile = slots[-tile];
            }
            if (tile != 0) {
               g.drawRegion(tileset,
                     tileX[tile], tileY[tile],
                     tileWidth, tileHeight,
                     0, pixelX, startY, Graphics.LEFT | Graphics.TOP);
            }
            pixelX += tileWidth;
         }
         // startY doubles as the y cursor for each row.
         startY += tileHeight;
      }
   }

   // -----------------------------------------------------------------------
   // slot and cell setters
   // -----------------------------------------------------------------------

   /** Allocates an animated-tile slot table. */
   public final void resizeSlots(int slotCount) {
      // One extra entry so slots can be addressed 1..slotCount, with index 0 unused.
      this.slotCount = slotCount + 1;
      this.slots = new int[this.slotCount];
      for (int i = 0; i < slotCount; i++) {
         this.slots[i] = 0;
      }
   }

   /** Sets the source tile visible for a slot (animated override). */
   public final void setSlot(int slot, int tileIndex) {
      // slot is passed negated, as stored in a cell. Passing -3 writes slots[3].
      if (tileIndex < 0 || tileIndex >= tileCount) throw new IndexOutOfBoundsException();
      if (slots == null || -slot <= 0 || -slot >= slotCount) throw new IndexOutOfBoundsException();
      slots[-slot] = tileIndex;
   }

   /**
    * Places a tile at (col, row).
    * @param id  1 .. tileCount-1, or negative to reference a slot
    */
   public final void setCell(int col, int row, byte id) {
      // An id of 0 clears the cell. A negative id needs resizeSlots to have been called first.
      if (col < 0 || col >= cols || row < 0 || row >= rows) throw new IndexOutOfBoundsException();
      if (id > 0) {
         if (id >= tileCount) throw new IndexOutOfBoundsException();
      } else if (id < 0) {
         if (slots == null || -id >= slotCount) throw new IndexOutOfBoundsException();
      }
      cells[row][col] = id;
   }
}
