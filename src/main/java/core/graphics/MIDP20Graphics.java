/*
 * Painter subclass that draws resources according to their storage type. PIXELS resources are int
 * arrays rendered through SpriteRenderer, with anchors resolved here. IMAGE resources go to the
 * bound Graphics through drawImage and drawRegion. createSubGraphics returns a drawing target for
 * a resource: a new MIDP20Graphics bound to the image's own Graphics, or a SpriteRenderer over the
 * pixel array. createBuffer allocates pixel buffers itself and hands image buffers to Painter.
 */
package core.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GraphicsTarget;
import unnamed.Painter;
import unnamed.ImageBuffers;
import unnamed.Resources;
import unnamed.SpriteRenderer;

public class MIDP20Graphics extends Painter {
   public final void fillRect(final int x, final int y, final int width, final int height) {
      super.fillRect(x, y, width, height);
   }

   public final void drawAnchored(final int id, int dx, int dy, final int anchor) {
      final int type = Resources.type(id);
      if (type == Resources.PIXELS) {
         final int w = Resources.imageWidth(id);
         final int h = Resources.height(id);
         // SpriteRenderer takes no anchor, so anchor bits are turned into a top-left corner here.
         // For example, a 30x20 image with HCENTER|VCENTER at (100,50) is drawn from (85,40). With
         // neither flag set in an axis, the given point is already the left or top edge.
         if ((anchor & Graphics.HCENTER) != 0) {
            dx -= w >> 1;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            dx -= w;
         }
         if ((anchor & Graphics.VCENTER) != 0) {
            dy -= h >> 1;
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            dy -= h;
         }
         // The source offset is 0,0 and the row stride equals the width, so the whole array is
         // drawn.
         SpriteRenderer.draw(graphics, Resources.getPixels(id), dx, dy, 0, 0, w, h, w,
               true);
      } else {
         graphics.drawImage(Resources.getImage(id), dx, dy, anchor);
      }
   }

   protected final GraphicsTarget createSubGraphics(final int id) {
      if (Resources.type(id) == Resources.IMAGE) {
         final MIDP20Graphics graphics = new MIDP20Graphics();
         graphics.bind(Resources.getImage(id).getGraphics());
         return graphics;
      } else if (Resources.type(id) == Resources.PIXELS) {
         return new SpriteRenderer(Resources.imageWidth(id), Resources.height(id), Resources.getPixels(id));
      }
      // A type other than IMAGE or PIXELS yields null.
      return null;
   }

   public final void drawRegionImage(final int id, final int x, final int y, final int dx,
                                  final int dy, final int width, final int height) {
      final int type = Resources.type(id);
      // In both branches x,y is the destination and dx,dy the source corner. The pixel path passes
      // the full image width as the stride, so the region is read out of the complete array. Other
      // types draw nothing.
      if (type == Resources.PIXELS) {
         final int w = Resources.imageWidth(id);
         SpriteRenderer.draw(graphics, Resources.getPixels(id), x, y,
               dx, dy, width, height, w, true);
      } else if (type == Resources.IMAGE) {
         graphics.drawRegion(Resources.getImage(id), dx, dy, width, height, Sprite.TRANS_NONE, x, y,
               Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void reset() {
   }

   public final int createBuffer(final int id, final int type, final int width, final int height) {
      if (type == Resources.PIXELS) {
         final int[] pixels = new int[width * height];
         // An id of -1 appends a new buffer and returns the id Resources assigns. Any other id
         // replaces that slot in place and clears its entry in ImageBuffers, which is indexed
         // relative to FIRST_BUFFER.
         if (id == -1) {
            return Resources.addBuffer(pixels, type, width, height);
         }
         Resources.setBuffer(pixels, id, type, width, height);
         ImageBuffers.buffers[id - Resources.FIRST_BUFFER] = null;
         return id;
      }
      if (type == Resources.IMAGE) {
         return super.createBuffer(id, type, width, height);
      }
      // -1 signals an unsupported type.
      return -1;
   }
}
