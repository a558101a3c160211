/*
 * Full-screen MIDP 2.0 canvas that forwards painting, key, pointer, visibility and size events to
 * a single listener, and drops each event while no listener is set. Each key press first goes to
 * the listener's dispatch twice, with two fixed argument pairs. keyMask then turns the key code
 * into bits that build up in the listener's keysPressed and keysReleased fields. This class only
 * ever sets those bits and never clears them.
 */
package core.canvas.midp20;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.CanvasHost;
import unnamed.CanvasListener;

public class CanvasMIDP20 extends Canvas implements CanvasHost {
   private CanvasListener listener;

   public CanvasMIDP20() {
      setFullScreenMode(true);
   }

   /**
    * Reports the current size at once, so the listener gets its dimensions without waiting for a
    * sizeChanged callback.
    */
   public final void setListener(final CanvasListener listener) {
      this.listener = listener;
      listener.sizeChanged(getWidth(), getHeight());
   }

   protected void paint(final Graphics g) {
      if (listener != null) {
         listener.paint(g);
      }
   }

   protected void keyPressed(final int code) {
      if (listener != null) {
         // Both dispatch calls run for every key code before the mask is applied, including codes
         // whose mask is zero.
         listener.dispatch(code, 113, 131072);
         listener.dispatch(code, 111, 262144);
         final int mask = listener.keyMask(code);
         // Codes that map to a zero mask leave keysPressed unchanged.
         if (mask != 0) {
            listener.keysPressed |= mask;
         }
      }
   }

   protected void keyReleased(final int code) {
      if (listener != null) {
         // A release only adds bits to keysReleased and never clears keysPressed.
         listener.keysReleased |= listener.keyMask(code);
      }
   }

   // Pointer events go to the listener as type 1 press, 2 drag, 3 release.
   protected void pointerPressed(final int x, final int y) {
      if (listener != null) {
         listener.pointer(1, x, y);
      }
   }

   protected void pointerDragged(final int x, final int y) {
      if (listener != null) {
         listener.pointer(2, x, y);
      }
   }

   protected void pointerReleased(final int x, final int y) {
      if (listener != null) {
         listener.pointer(3, x, y);
      }
   }

   public void hideNotify() {
      if (listener != null) {
         listener.hideNotify();
      }
   }

   public void showNotify() {
      if (listener != null) {
         listener.showNotify();
      }
   }

   protected void sizeChanged(final int width, final int height) {
      if (listener != null) {
         listener.sizeChanged(width, height);
      }
   }
}
