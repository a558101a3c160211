package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts by id from /res/texts.txt (line n is text n, "\n" breaks a line). A text may be set at
 * run time, also to another text as it reads then, and may hold numbered arguments %0 to %9.
 * Fonts are the rows of the font table: face, style, size, colour.
 */
public final class TextManager {
	private static String[] texts;
	private static String[] overrides;
	private static final String[] args = new String[10];
	private static Font[] fonts;
	private static int[] fontColors;
	public static int fontTable = 170;

	private static void load() {
		if (texts != null) {
			return;
		}
		Vector lines = new Vector();
		String all;
		try {
			all = new String(Resources.readResource("/res/texts.txt"), "UTF-8");
		} catch (Exception e) {
			all = "";
		}
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0) {
				end = all.length();
			}
			lines.addElement(replace(all.substring(start, end), "\\n", "\n"));
			start = end + 1;
		}
		texts = new String[lines.size()];
		lines.copyInto(texts);
		overrides = new String[texts.length + 64];
	}

	/**
	 * The text with its arguments filled; "" for -1.
	 */
	public static String get(int id) {
		load();
		if (id < 0 || id >= overrides.length) {
			return "";
		}
		String text = overrides[id] != null ? overrides[id] : id < texts.length ? texts[id] : "";
		if (text.indexOf('%') < 0) {
			return text;
		}
		for (int i = 0; i < 10; i++) {
			text = replace(text, "%" + i, args[i] == null ? "" : args[i]);
		}
		return text;
	}

	public static void set(int id, String text) {
		load();
		overrides[id] = text;
	}

	/**
	 * Makes text id show text target as it reads now, its arguments filled: two reward rows
	 * made from one text keep their own arguments.
	 */
	public static void setRef(int id, int target) {
		set(id, get(target));
	}

	public static void setArg(int index, String value) {
		if (index >= 0) {
			args[index] = value;
		}
	}

	private static String replace(String text, String from, String to) {
		int at = text.indexOf(from);
		while (at >= 0) {
			text = text.substring(0, at) + to + text.substring(at + from.length());
			at = text.indexOf(from, at + to.length());
		}
		return text;
	}

	/**
	 * Progress towards a goal, as "value/goal".
	 */
	public static String format(int value, int goal) {
		return new StringBuffer().append(value).append('/').append(goal).toString();
	}

	/**
	 * Milliseconds as m:ss.cc.
	 */
	public static String formatTime(int millis) {
		int hundredths = millis / 10;
		int seconds = hundredths / 100;
		StringBuffer buffer = new StringBuffer();
		buffer.append(seconds / 60).append(':');
		appendTwo(buffer, seconds % 60);
		buffer.append('.');
		appendTwo(buffer, hundredths % 100);
		return buffer.toString();
	}

	private static void appendTwo(StringBuffer buffer, int value) {
		if (value < 10) {
			buffer.append('0');
		}
		buffer.append(value);
	}

	/**
	 * A fixed point value (1024 = 1) with one decimal.
	 */
	public static String formatScaled(int value) {
		int tenths = (int) ((long) value * 10 >> 10);
		return new StringBuffer().append(tenths / 10).append('.').append(tenths % 10).toString();
	}

	/**
	 * Points with a comma between thousands.
	 */
	public static String formatPoints(int value) {
		String digits = String.valueOf(value);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				buffer.append(',');
			}
			buffer.append(digits.charAt(i));
		}
		return buffer.toString();
	}

	public static Font font(int font) {
		if (fonts == null) {
			int rows = Resources.height(fontTable);
			fonts = new Font[rows];
			fontColors = new int[rows];
			for (int i = 0; i < rows; i++) {
				fonts[i] = Font.getFont(Resources.cell(fontTable, i, 0), Resources.cell(fontTable, i, 1),
						Resources.cell(fontTable, i, 2));
				fontColors[i] = Resources.cell(fontTable, i, 3);
			}
		}
		return fonts[font < 0 || font >= fonts.length ? 0 : font];
	}

	public static int fontColor(int font) {
		font(font);
		return fontColors[font < 0 || font >= fontColors.length ? 0 : font];
	}

	public static int lineHeight(int font) {
		return font(font).getHeight();
	}

	public static int textWidth(int id, int font) {
		return stringWidth(get(id), font);
	}

	/**
	 * The width of the widest line.
	 */
	public static int stringWidth(String text, int font) {
		int widest = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			widest = Math.max(widest, font(font).substringWidth(text, start, end - start));
			start = end + 1;
		}
		return widest;
	}

	/**
	 * Breaks a text into lines no wider than width, at spaces and at "\n".
	 */
	public static String wrap(String text, int width, int font) {
		Font f = font(font);
		StringBuffer out = new StringBuffer();
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				out.append(text.substring(lineStart, i + 1));
				lineStart = i + 1;
				lastSpace = -1;
			} else if (c == ' ') {
				lastSpace = i;
			}
			if (lastSpace > lineStart && f.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
				out.append(text.substring(lineStart, lastSpace)).append('\n');
				lineStart = lastSpace + 1;
				lastSpace = -1;
			}
		}
		return out.append(text.substring(lineStart)).toString();
	}

	/**
	 * Draws each line of a text; the anchor's horizontal part aligns every line.
	 */
	public static void draw(Painter painter, String text, int x, int y, int anchor, int font) {
		painter.setFont(font(font));
		int height = lineHeight(font);
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			painter.drawString(text.substring(start, end), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
			y += height;
			start = end + 1;
		}
	}
}
