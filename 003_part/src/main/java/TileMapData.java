/*
 * Reads a packed stream of image regions, tiles made of placed regions, and paths that list tile
 * indices. drawTile then draws one tile by sending each of its regions to SpriteRenderer. load
 * must run before pathEntry or drawTile. Walker reads paths through pathEntry and passes each
 * entry to drawTile as the tile index.
 */
import java.io.DataInputStream;

public class TileMapData {
   int nodeCount;
   int tileCount;
   int pathCount;
   short[] nodes;
   short[][] tileCells;
   short[][] paths;
   short entryCount;
   short altCount;
   short[][] tileLinksA;
   short[][] tileLinksB;

   void load(DataInputStream in) throws Exception {
      this.nodeCount = in.readShort();
      // five shorts per node
      this.nodes = new short[this.nodeCount * 5];

      for(int i = 0; i < this.nodeCount; ++i) {
         this.nodes[i * 5] = in.readShort();
         this.nodes[i * 5 + 1] = in.readShort();
         this.nodes[i * 5 + 2] = in.readShort();
         this.nodes[i * 5 + 3] = in.readShort();
         this.nodes[i * 5 + 4] = in.readShort();
      }

      this.tileCount = in.readShort();
      this.tileCells = new short[this.tileCount][];
      this.tileLinksA = new short[this.tileCount][];
      this.tileLinksB = new short[this.tileCount][];

      int tile;
      short count;
      for(tile = 0; tile < this.tileCount; ++tile) {
         count = in.readShort();
         // Each cell takes four shorts, read in drawTile as a node index, an x offset, a y offset
         // and a transform.
         this.tileCells[tile] = new short[count * 4];

         int j;
         for(j = 0; j < count; ++j) {
            this.tileCells[tile][j * 4] = in.readShort();
            this.tileCells[tile][j * 4 + 1] = in.readShort();
            this.tileCells[tile][j * 4 + 2] = in.readShort();
            this.tileCells[tile][j * 4 + 3] = in.readShort();
         }

         this.entryCount = in.readShort();
         // A zero count still gets a one-element array, so these arrays are never empty.
         // entryCount and altCount are fields reused for every tile, so after load they hold the
         // last tile's counts.
         this.tileLinksA[tile] = this.entryCount == 0 ? new short[1] : new short[this.entryCount * 4];

         for(j = 0; j < this.entryCount; ++j) {
            for(int k = 0; k < 4; ++k) {
               this.tileLinksA[tile][j * 4 + k] = in.readShort();
            }
         }

         this.altCount = in.readShort();
         this.tileLinksB[tile] = this.altCount == 0 ? new short[1] : new short[this.altCount * 4];

         for(j = 0; j < this.altCount; ++j) {
            for(int k = 0; k < 4; ++k) {
               this.tileLinksB[tile][j * 4 + k] = in.readShort();
            }
         }
      }

      this.pathCount = in.readShort();
      this.paths = new short[this.pathCount][];
      // One boolean is read and discarded so that the path data that follows lines up with the
      // stream.
      in.readBoolean();

      for(tile = 0; tile < this.pathCount; ++tile) {
         count = in.readShort();
         this.paths[tile] = new short[count];

         for(int j = 0; j < count; ++j) {
            this.paths[tile][j] = in.readShort();
         }
      }

   }

   /**
    * Returns -1 for a path or index out of range. For a path with three entries, index 3 returns
    * -1.
    */
   public int pathEntry(int path, int index) {
      if (path < 0 || path >= this.pathCount) {
         return -1;
      } else {
         return index >= 0 && index < this.paths[path].length ? this.paths[path][index] : -1;
      }
   }

   int flipLowBit(int value) {
      // Keeps every bit except bit 0 and then sets bit 0 to the inverse of its old value. So 4
      // becomes 5, 5 becomes 4 and 6 becomes 7.
      return value & -2 | (value ^ 1) & 1;
   }

   public void drawTile(int x, int y, int tileIndex, boolean flipped) {
      short[] cells = this.tileCells[tileIndex];

      for(int i = 0; i < cells.length; i += 4) {
         // The masks read shorts as unsigned, so stored values from 32768 to 65535 become positive
         // indices and sizes instead of negative ones.
         int node = cells[i] & '\uffff';
         short dx = cells[i + 1];
         short dy = cells[i + 2];
         int transform = cells[i + 3];
         int imageId = this.nodes[node * 5] & '\uffff';
         int srcX = this.nodes[node * 5 + 1] & '\uffff';
         int srcY = this.nodes[node * 5 + 2] & '\uffff';
         int width = this.nodes[node * 5 + 3] & '\uffff';
         int height = this.nodes[node * 5 + 4] & '\uffff';
         int drawX;
         if (flipped) {
            transform = this.flipLowBit(transform);
            // Mirrors the region about x. With x = 100, dx = 10 and width = 20, an unflipped
            // region spans 110 to 130, and a flipped one spans 70 to 90.
            drawX = x - (dx + width);
         } else {
            drawX = x + dx;
         }

         SpriteRenderer.drawImageIndexed(drawX, y + dy, srcX, srcY, width, height, transform, imageId);
      }

   }
}
