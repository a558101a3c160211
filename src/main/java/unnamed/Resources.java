/*
 * Resources are loaded lazily into parallel static arrays indexed by id, and every getter first
 * calls load. load tries a text table, then a binary blob, then a matching row of table 197 that
 * makes a solid-colour image. Ids that match nothing are marked missing, so they are never looked
 * up again. Tables are flat int arrays whose width is the column count and whose height is the row
 * count. Record-store helpers keep one record per store and need setStoreNames to be called first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One id space for everything the game loads: tables of ints (/res/ID.txt, one row a line),
 * raw data (/res/ID.bin), images (a row of table 197: id, width, height, colour; drawn as
 * blank placeholders) and, from id 225, buffers made at run time. Sprites are rows of table
 * 167: sheet image, frame width, frame height. Record stores are named by setStoreNames.
 */
public final class Resources {
	public static final int TABLE = 0;
	public static final int IMAGE = 1;
	public static final int DATA = 2;
	public static final int PIXELS = 4;
	public static final int FIRST_BUFFER = 225;
	private static final int COUNT = 320;
	/**
	 * The arrays items, types, widths and heights share the id as their index and are filled
	 * together only through setBuffer.
	 */
	private static final Object[] items = new Object[COUNT];
	private static final int[] types = new int[COUNT];
	private static final int[] widths = new int[COUNT];
	private static final int[] heights = new int[COUNT];
	/**
	 * This caches a failed lookup so repeated getters do not reread resources. setBuffer clears it
	 * again.
	 */
	private static final boolean[] missing = new boolean[COUNT];
	private static String[] storeNames;

	public static boolean isLoaded(int id) {
		return id >= 0 && id < COUNT && items[id] != null;
	}

	/**
	 * Loads the resource when it exists; an unknown id is left alone.
	 */
	public static void load(int id) {
		if (id < 0 || id >= COUNT || items[id] != null || missing[id]) {
			return;
		}
		String text = readText(id);
		if (text != null) {
			parseTable(id, text);
			return;
		}
		byte[] data = readResource("/res/" + id + ".bin");
		if (data != null) {
			items[id] = data;
			types[id] = DATA;
			widths[id] = data.length;
			heights[id] = 1;
			return;
		}
		// Table 197 never scans itself, because height(197) would call back into this same load
		// before anything is stored.
		int rows = id == 197 ? 0 : height(197);
		for (int row = 0; row < rows; row++) {
			if (cell(197, row, 0) == id) {
				createImage(id, cell(197, row, 1), cell(197, row, 2), cell(197, row, 3));
				return;
			}
		}
		missing[id] = true;
	}

	/**
	 * Loads a table and, for the sprite table, the sheets its rows name.
	 */
	public static void require(int id) {
		load(id);
		if (id == 167) {
			for (int row = 0; row < height(167); row++) {
				load(cell(167, row, 0));
			}
		}
	}

	public static void loadData(int id) {
		load(id);
	}

	public static int type(int id) {
		load(id);
		return types[id];
	}

	/**
	 * Rows of a table, or the height of an image or buffer.
	 */
	public static int height(int id) {
		load(id);
		return heights[id];
	}

	public static int imageWidth(int id) {
		load(id);
		return widths[id];
	}

	public static int[] tableData(int id) {
		load(id);
		return (int[]) items[id];
	}

	public static int cell(int id, int row, int column) {
		int[] data = tableData(id);
		// An out-of-range row, a column at or beyond the width, or an index outside the data gives
		// -1 instead of throwing.
		int index = row * widths[id] + column;
		if (row < 0 || column >= widths[id] || index < 0 || index >= data.length) {
			return -1;
		}
		return data[index];
	}

	public static void setCell(int id, int row, int column, int value) {
		// No bounds check here, unlike cell. It writes into the cached array, so the change lasts
		// while the table stays loaded.
		tableData(id)[row * widths[id] + column] = value;
	}

	/**
	 * The ints of a table in reading order, whatever its rows.
	 */
	public static int value(int id, int index) {
		return tableData(id)[index];
	}

	public static byte[] rawData(int id) {
		load(id);
		return (byte[]) items[id];
	}

	public static Image getImage(int id) {
		load(id);
		return (Image) items[id];
	}

	public static int[] getPixels(int id) {
		// Unlike the other getters this does not call load, so it only returns something for
		// buffers already stored.
		return (int[]) items[id];
	}

	/**
	 * A sprite's sheet image id.
	 */
	public static int frameImage(int sprite) {
		return cell(167, sprite, 0);
	}

	public static int frameWidth(int sprite) {
		return cell(167, sprite, 1);
	}

	public static int frameHeight(int sprite) {
		return cell(167, sprite, 2);
	}

	/**
	 * An image reference for a sprite frame: plain image ids stay below 65536.
	 */
	public static int frameRef(int sprite, int frame) {
		// The addition binds tightest, then the shift, then the OR. Sprite 3, frame 0 gives 3 | 1
		// << 16 = 65539, and the + 1 keeps frame 0 above 65535.
		return sprite | frame + 1 << 16;
	}

	public static int addBuffer(Object data, int type, int width, int height) {
		int id = FIRST_BUFFER;
		// The search skips ids already loaded or backed by a text table, so runtime buffers never
		// shadow a shipped table.
		while (isLoaded(id) || readText(id) != null) {
			id++;
		}
		setBuffer(data, id, type, width, height);
		return id;
	}

	public static void setBuffer(Object data, int id, int type, int width, int height) {
		items[id] = data;
		types[id] = type;
		widths[id] = width;
		heights[id] = height;
		missing[id] = false;
	}

	private static void createImage(int id, int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		setBuffer(image, id, IMAGE, width, height);
	}

	private static void parseTable(int id, String text) {
		int rows = 0;
		int columns = 0;
		// Starts with room for 64 values and doubles when full, then trims to the exact count at
		// the end.
		int[] values = new int[64];
		int count = 0;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			// Blank lines and lines starting with # are not rows and do not count toward the row
			// total.
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int inRow = 0;
			int pos = 0;
			while (pos < line.length()) {
				// Any character at or below space separates numbers. Integer.parseInt throws on a
				// token that is not a number.
				while (pos < line.length() && line.charAt(pos) <= ' ') {
					pos++;
				}
				int next = pos;
				while (next < line.length() && line.charAt(next) > ' ') {
					next++;
				}
				if (next > pos) {
					if (count == values.length) {
						int[] grown = new int[count * 2];
						System.arraycopy(values, 0, grown, 0, count);
						values = grown;
					}
					values[count++] = Integer.parseInt(line.substring(pos, next));
					inRow++;
				}
				pos = next;
			}
			// The first data row fixes the column count. For example, "1 2 3" then "4 5 6" gives 3
			// columns and 2 rows, while a later row of 2 cells throws.
			if (rows == 0) {
				columns = inRow;
			} else if (inRow != columns) {
				throw new IllegalStateException("table " + id + " row " + rows + " has " + inRow + " cells");
			}
			rows++;
		}
		int[] data = new int[count];
		System.arraycopy(values, 0, data, 0, count);
		setBuffer(data, id, TABLE, columns, rows);
	}

	private static String readText(int id) {
		byte[] bytes = readResource("/res/" + id + ".txt");
		if (bytes == null) {
			return null;
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException, so a platform without UTF-8 falls
			// back to its default encoding.
			return new String(bytes);
		}
	}

	public static byte[] readResource(String name) {
		InputStream in = Resources.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			// Reads in 1024-byte chunks until read returns zero or less.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			// A read error is reported like an absent resource, with null.
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static String[] getStoreNames() {
		return storeNames;
	}

	public static void setStoreNames(String[] names) {
		storeNames = names;
	}

	public static boolean canSave() {
		return storeNames != null;
	}

	/**
	 * The first record of the store, or null when the store is empty or missing.
	 */
	public static DataInputStream openStore(int store) {
		byte[] data = null;
		try {
			// With false the store is not created, so a missing store, or store names never set,
			// lands in the catch and returns null.
			RecordStore rs = RecordStore.openRecordStore(storeNames[store], false);
			try {
				if (rs.getNumRecords() > 0) {
					// Only the record with id 1 is ever read, and writeStore keeps the data in
					// that same record.
					data = rs.getRecord(1);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	public static void writeStore(int store, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeNames[store], true);
			try {
				// Overwrites record 1 when the store has records, or else adds the first record.
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			Log.logError(e);
		}
	}

	public static void deleteStore(int store) {
		try {
			RecordStore.deleteRecordStore(storeNames[store]);
		} catch (Exception e) {
		}
	}

	public static void closeInput(DataInputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	public static void closeOutput(DataOutputStream out) {
		try {
			out.close();
		} catch (Exception e) {
		}
	}

	public static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	public static void readBytes(DataInputStream in, byte[] data) throws IOException {
		in.readFully(data);
	}

	public static void skip(DataInputStream in, int count) throws IOException {
		in.skipBytes(count);
	}
}
