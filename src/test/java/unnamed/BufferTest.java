/*
 * Draws off-screen buffers of types 1 and 4 onto a 30 x 30 image through a painter shifted by (2,
 * 2), then reads screen pixels back to check where each anchor puts a buffer, region copies,
 * replacing a buffer and alpha blending. Each test starts from an all-blue screen, and each buffer
 * test passes its id to Resources.setBuffer with a null buffer before moving to the next type.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import core.graphics.MIDP20Graphics;

public class BufferTest {
	private static final int BLUE = 0xff0000ff;
	private static final int GREEN = 0xff00ff00;
	private static final int RED = 0xffff0000;

	private final Image screen;
	private final MIDP20Graphics painter = new MIDP20Graphics();

	public BufferTest() throws Exception {
		GameHarness.start();
		screen = Image.createImage(30, 30);
		painter.bind(screen.getGraphics());
		// Every later draw lands 2 pixels right and down: drawing at (10, 10) colours screen pixel
		// (12, 12).
		painter.translate(2, 2);
	}

	private void clear() {
		painter.setColor(BLUE);
		// With the shift, (-2, -2) is the screen's corner, so all 30 x 30 pixels turn blue.
		painter.fillRect(-2, -2, 30, 30);
	}

	/** Screen row y from x over the given count of pixels. */
	private int[] row(int x, int y, int count) {
		int[] pixels = new int[count];
		screen.getRGB(pixels, 0, count, x, y, count, 1);
		return pixels;
	}

	/** A buffer of the type, 6 x 4, filled green but for a last column left as it was made. */
	private int greenBuffer(int type) {
		int id = painter.createBuffer(-1, type, 6, 4);
		GraphicsTarget target = painter.drawInto(id);
		target.setColor(GREEN);
		target.fillRect(0, 0, 5, 4);
		return id;
	}

	@Test
	public void eachTypeIsDrawnIntoAndBackAtEachAnchor() {
		// Adding 3 runs type 1 and then type 4 only.
		for (int type = 1; type <= 4; type += 3) {
			int id = greenBuffer(type);
			// made blank: a mutable image is white, pixels are transparent
			int last = type == 1 ? -1 : BLUE;
			int[] anchors = { Graphics.TOP | Graphics.LEFT, Graphics.HCENTER | Graphics.VCENTER,
					Graphics.RIGHT | Graphics.BOTTOM };
			// Trace for the centre anchor: the 6 x 4 buffer at (10, 10) starts at 10 - 3 + 2 = 9
			// across and 10 - 2 + 2 = 10 down; right-bottom gives 10 - 6 + 2 = 6 and 10 - 4 + 2 =
			// 8.
			int[] lefts = { 12, 9, 6 };
			int[] tops = { 12, 10, 8 };
			for (int i = 0; i < anchors.length; i++) {
				clear();
				painter.drawAnchored(id, 10, 10, anchors[i]);
				// One blue pixel on each side of the six columns, the sixth showing the column the
				// fill left alone.
				int[] expected = { BLUE, GREEN, GREEN, GREEN, GREEN, GREEN, last, BLUE };
				assertArrayEquals("type " + type + " anchor " + anchors[i], expected, row(lefts[i] - 1, tops[i], 8));
				// The row above the top, the fourth row and the row below it pin the height at 4.
				assertEquals(BLUE, row(lefts[i], tops[i] - 1, 1)[0]);
				assertEquals(GREEN, row(lefts[i], tops[i] + 3, 1)[0]);
				assertEquals(BLUE, row(lefts[i], tops[i] + 4, 1)[0]);
			}
			// a frame: columns 3 to 5 of row 1 of the sheet
			clear();
			painter.drawRegionImage(id, 10, 10, 3, 1, 3, 1);
			assertArrayEquals(new int[] { BLUE, GREEN, GREEN, last, BLUE }, row(11, 12, 5));
			assertEquals(BLUE, row(12, 13, 1)[0]);
			Resources.setBuffer(null, id, 0, 0, 0);
		}
	}

	@Test
	public void replacedBufferShowsItsNewContent() {
		for (int type = 1; type <= 4; type += 3) {
			int id = greenBuffer(type);
			clear();
			// The green content is drawn first, so the later draw passes only if the replaced
			// buffer is shown rather than the earlier picture.
			painter.drawAnchored(id, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Asking again with the same id reuses that id at the new size of 3 x 2.
			assertEquals(id, painter.createBuffer(id, type, 3, 2));
			GraphicsTarget target = painter.drawInto(id);
			target.setColor(RED);
			target.fillRect(0, 0, 3, 2);
			painter.drawAnchored(id, 10, 10, Graphics.RIGHT | Graphics.BOTTOM);
			// Right-bottom at (10, 10) for 3 x 2: left 10 - 3 + 2 = 9, top 10 - 2 + 2 = 10, so red
			// covers x 9 to 11 on rows 10 and 11.
			assertArrayEquals("type " + type, new int[] { BLUE, RED, RED, RED, BLUE }, row(8, 10, 5));
			assertEquals(RED, row(9, 11, 1)[0]);
			assertEquals(BLUE, row(9, 12, 1)[0]);
			Resources.setBuffer(null, id, 0, 0, 0);
		}
	}

	@Test
	public void translucentFillBlendsWithWhatIsUnder() {
		clear();
		painter.setColor(0x80ff0000);
		painter.fillRect(0, 0, 2, 1);
		// Half-alpha red over blue: red 0xff * 0x80 / 0xff = 0x80, blue 0xff * 0x7f / 0xff = 0x7f.
		assertArrayEquals(new int[] { BLUE, 0xff80007f, 0xff80007f, BLUE }, row(1, 2, 4));
	}
}
