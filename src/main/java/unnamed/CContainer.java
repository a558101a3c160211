/*
 * Holds one node of a menu widget tree built from resource table rows, and does its own lookup,
 * measuring, placing and drawing. loadTemplate fills a tree from template rows, and each row's
 * element gives the node its look. layout runs measure over the whole subtree, which re-reads the
 * visible and enabled conditions and wraps text, then place hands out bounds top-down from those
 * preferred sizes. draw and changed read the wrapped lines, the source text and the layout value
 * that measure stored, so layout must run before the first draw. insert, remove and replace keep
 * each child's parent link in step with the children vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the widget tree. Elements are rows of the element table: kind, layout, alignment,
 * anchor, style (font or frame), text colour, background colour, highlight, focusable, focus
 * trigger, margin x and y, text, image, gap, scroll, padding, min height, min width. Templates
 * are rows of the template table: template, depth, element, action, text, image, alt action,
 * target screen, id, visible condition, enabled condition.
 * Layouts: 0 children over each other, 1 collapsed, 2 a row, 4 a column.
 */
public final class CContainer {
	/**
	 * Source of keys for nodes built outside templates; template nodes overwrite their key with
	 * their template row.
	 */
	private static int nextKey;
	/**
	 * What find, findRelative and collect match against; it stays -1 until an element or template
	 * row sets it.
	 */
	private int id = -1;
	private int element = -1;
	/**
	 * Identifies a node for findByKey, which MenuCanvas uses to refocus the item a screen had when
	 * it was last shown.
	 */
	private int key;
	/**
	 * Kinds 1 and 2 count as parts for getPart and collectParts, and setTitle writes only into
	 * kind 1 nodes.
	 */
	private int kind;
	/**
	 * One of the values in the class comment; measure copies it to laidOut, so a later setLayout
	 * makes changed report true.
	 */
	private int layout;
	private int alignment;
	private int anchor;
	/**
	 * Follows alignment unless setTextAlignment sets it apart; draw places the text lines by it,
	 * and the image by alignment.
	 */
	private int textAlignment;
	private int style;
	private int color;
	private int background;
	/**
	 * draw fills the bounds with the background only when this is on and the background is not 0.
	 */
	private boolean highlight;
	private boolean focusable;
	private boolean focusTrigger;
	private int marginX;
	private int marginY;
	private int textId = -1;
	private int image = -1;
	/**
	 * Space between shown children in rows and columns; it counts only between children, never at
	 * the ends.
	 */
	private int gap;
	/**
	 * In a column, the first shown child with this flag takes the height left over, and draw clips
	 * a scrolling node's children to its bounds.
	 */
	private boolean scroll;
	private int padding;
	private int minWidth;
	private int minHeight;
	/**
	 * Mode 2 removes the node from shown, from focus and from measuring, so it takes no room.
	 */
	private int mode;
	private int action = -1;
	private int altAction = -1;
	/**
	 * Screen that MenuCanvas opens after running the item's action; -1 for none.
	 */
	public int target = -1;
	/**
	 * Both conditions are -1 for always; measure re-evaluates them through
	 * MenuCanvas.checkCondition.
	 */
	private int visibleCondition = -1;
	private int enabledCondition = -1;
	private boolean enabled = true;
	private boolean visible = true;
	/**
	 * The layout value at the last measure; starting at -1 makes changed report true before the
	 * first layout.
	 */
	private int laidOut = -1;
	public CContainer parent;
	private final Vector children = new Vector();
	private final Rect bounds = new Rect();
	/**
	 * Offset subtracted from the top of a column's children; scrollTo keeps it at 0 or more.
	 */
	public int scrollY;
	/**
	 * Size from the last measure; place uses it for children that do not stretch to fill their
	 * area.
	 */
	private int preferredWidth;
	private int preferredHeight;
	/**
	 * Wrapped text from measure, its lines separated by newlines.
	 */
	private String lines = "";
	/**
	 * Unwrapped text the lines were made from; changed compares it with the current text to spot
	 * updates.
	 */
	private String source = "";

	public CContainer() {
		key = nextKey++;
	}

	/**
	 * Copies one element row's columns in the order the class comment lists, and makes the row
	 * both element and id. loadTemplate then overwrites text, image and id where its row gives
	 * them.
	 */
	public final void loadElement(int table, int row) {
		element = row;
		id = row;
		kind = Resources.cell(table, row, 0);
		layout = Resources.cell(table, row, 1);
		alignment = Resources.cell(table, row, 2);
		anchor = Resources.cell(table, row, 3);
		textAlignment = alignment;
		style = Resources.cell(table, row, 4);
		color = Resources.cell(table, row, 5);
		background = Resources.cell(table, row, 6);
		highlight = Resources.cell(table, row, 7) != 0;
		focusable = Resources.cell(table, row, 8) != 0;
		focusTrigger = Resources.cell(table, row, 9) != 0;
		marginX = Resources.cell(table, row, 10);
		marginY = Resources.cell(table, row, 11);
		textId = Resources.cell(table, row, 12);
		image = Resources.cell(table, row, 13);
		gap = Resources.cell(table, row, 14);
		scroll = Resources.cell(table, row, 15) != 0;
		padding = Resources.cell(table, row, 16);
		minHeight = Resources.cell(table, row, 17);
		minWidth = Resources.cell(table, row, 18);
	}

	/**
	 * Builds this node as the root of a template, its rows in depth-first order; a node takes the
	 * id column, else the root the template's number and other nodes their element.
	 */
	public final void loadTemplate(int elementTable, int templateTable, int template) {
		// Holds the latest node at each depth: a row at depth d joins the node last seen at depth
		// d - 1, so rows must come parent before child and depths must stay below 16.
		CContainer[] path = new CContainer[16];
		int rows = Resources.height(templateTable);
		for (int row = 0; row < rows; row++) {
			// Only rows whose first column is this template count; the table holds many templates.
			if (Resources.cell(templateTable, row, 0) != template) {
				continue;
			}
			int depth = Resources.cell(templateTable, row, 1);
			// The depth 0 row fills this node instead of a new one.
			CContainer node = depth == 0 ? this : new CContainer();
			node.loadElement(elementTable, Resources.cell(templateTable, row, 2));
			// The template row replaces the counter key, so the same row gives the same key each
			// time a screen is rebuilt, which remembered focus relies on.
			node.key = row;
			node.action = Resources.cell(templateTable, row, 3);
			// A negative text or image column keeps what the element gave.
			if (Resources.cell(templateTable, row, 4) >= 0) {
				node.textId = Resources.cell(templateTable, row, 4);
			}
			if (Resources.cell(templateTable, row, 5) >= 0) {
				node.image = Resources.cell(templateTable, row, 5);
			}
			node.altAction = Resources.cell(templateTable, row, 6);
			node.target = Resources.cell(templateTable, row, 7);
			int explicit = Resources.cell(templateTable, row, 8);
			// Example: with no explicit id, the depth 0 row of template 7 gets id 7, while a depth
			// 2 row with element 40 gets id 40.
			node.id = explicit >= 0 ? explicit : depth == 0 ? template : node.element;
			node.visibleCondition = Resources.cell(templateTable, row, 9);
			node.enabledCondition = Resources.cell(templateTable, row, 10);
			// A later row at the same depth replaces this entry, so deeper rows that follow attach
			// to the newest sibling.
			path[depth] = node;
			if (depth > 0) {
				path[depth - 1].add(node);
			}
		}
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final int getElement() {
		return element;
	}

	public final int getKey() {
		return key;
	}

	public final int getTextId() {
		return textId;
	}

	public final int getAction() {
		return action;
	}

	public final int getAltAction() {
		return altAction;
	}

	public final boolean isFocusTrigger() {
		return focusTrigger;
	}

	public final int getStyle() {
		return style;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isFocusable() {
		// Needs the focusable flag and the node itself shown; collectFocusable also leaves out
		// nodes under hidden ancestors.
		return focusable && visible && mode != 2 && layout != 1;
	}

	public final Rect getBounds() {
		return bounds;
	}

	public final int getChildCount() {
		return children.size();
	}

	public final CContainer childAt(int index) {
		return (CContainer) children.elementAt(index);
	}

	public final CContainer item(int index) {
		return childAt(index);
	}

	/**
	 * -1 for a root; otherwise the index found by searching the parent's children.
	 */
	public final int getPosition() {
		return parent == null ? -1 : parent.children.indexOf(this);
	}

	public final void add(CContainer child) {
		insert(children.size(), child);
	}

	/**
	 * Only sets the new parent link; a node still listed under another parent stays there too, so
	 * moving one needs remove first.
	 */
	public final void insert(int position, CContainer child) {
		child.parent = this;
		children.insertElementAt(child, position);
	}

	public final void remove(CContainer child) {
		children.removeElement(child);
		child.parent = null;
	}

	/**
	 * The old child loses its parent link, and the new one takes its index.
	 */
	public final void replace(int position, CContainer child) {
		childAt(position).parent = null;
		child.parent = this;
		children.setElementAt(child, position);
	}

	/**
	 * The first node with the id in pre-order, this one included.
	 */
	public final CContainer find(int id) {
		if (this.id == id) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			CContainer found = childAt(i).find(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public final CContainer findDeep(int id) {
		return find(id);
	}

	/**
	 * The first (direction 1) or last (direction -1) node with the id.
	 */
	public final CContainer findRelative(int id, int direction) {
		if (direction > 0) {
			return find(id);
		}
		// Searching backwards visits children last to first and checks this node after them, the
		// reverse of pre-order, so the first match found is the last one in pre-order.
		for (int i = children.size() - 1; i >= 0; i--) {
			CContainer found = childAt(i).findRelative(id, direction);
			if (found != null) {
				return found;
			}
		}
		return this.id == id ? this : null;
	}

	public final CContainer findByKey(int key) {
		if (this.key == key) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			CContainer found = childAt(i).findByKey(key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Puts the nodes with the id into items from start on; returns how many there are now.
	 */
	public final int collect(int id, CContainer[] items, int start) {
		// Once the array is full, nothing more is stored but the walk goes on, and the returned
		// count is items.length.
		if (this.id == id && start < items.length) {
			items[start++] = this;
		}
		for (int i = 0; i < children.size(); i++) {
			start = childAt(i).collect(id, items, start);
		}
		return start;
	}

	/**
	 * The index-th node that shows a text or an image, in pre-order.
	 */
	public final CContainer getPart(int index) {
		// The parts list is rebuilt on every call, so the cost grows with the subtree.
		Vector parts = new Vector();
		collectParts(parts);
		return index < parts.size() ? (CContainer) parts.elementAt(index) : null;
	}

	private void collectParts(Vector parts) {
		if (kind == 1 || kind == 2) {
			parts.addElement(this);
		}
		for (int i = 0; i < children.size(); i++) {
			childAt(i).collectParts(parts);
		}
	}

	/**
	 * The focusable nodes in pre-order.
	 */
	public final void collectFocusable(Vector items) {
		// A hidden, mode 2 or collapsed node keeps its whole subtree out of focus.
		if (!visible || mode == 2 || layout == 1) {
			return;
		}
		if (isFocusable()) {
			items.addElement(this);
		}
		for (int i = 0; i < children.size(); i++) {
			childAt(i).collectFocusable(items);
		}
	}

	public final void setLayout(int layout) {
		this.layout = layout;
	}

	public final void setAlignment(int alignment) {
		this.alignment = alignment;
		textAlignment = alignment;
	}

	public final void setTextAlignment(int alignment) {
		textAlignment = alignment;
	}

	public final void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public final void setMinSize(int width, int height) {
		minWidth = width;
		minHeight = height;
	}

	public final void setBackground(int argb) {
		background = argb;
	}

	public final void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public final void setText(int textId) {
		this.textId = textId;
	}

	/**
	 * Sets the text of the first text node below this one, or of this one.
	 */
	public final void setTitle(int textId) {
		Vector parts = new Vector();
		collectParts(parts);
		for (int i = 0; i < parts.size(); i++) {
			CContainer part = (CContainer) parts.elementAt(i);
			// Only kind 1 counts here, although the parts list also holds kind 2 nodes.
			if (part.kind == 1) {
				part.textId = textId;
				return;
			}
		}
		this.textId = textId;
	}

	public final void setImage(int image) {
		this.image = image;
	}

	/**
	 * Mode 2 hides the node and the room it takes.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setMargin(int x, int y) {
		marginX = x;
		marginY = y;
	}

	public final void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public final void setAction(int action) {
		this.action = action;
	}

	public final void setAltAction(int action) {
		altAction = action;
	}

	public final void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Whether a node's layout, visible condition or text changed since the last layout.
	 */
	public final boolean changed(MenuCanvas canvas) {
		// Visibility is compared with what the condition gives now; the text check runs only on
		// shown nodes, since a node hidden at the last measure has no current source.
		if (layout != laidOut || visibleCondition >= 0 && canvas.checkCondition(visibleCondition) != visible
				|| shown() && textId >= 0 && !TextManager.get(textId).equals(source)) {
			return true;
		}
		// The loop stops at once for a node not shown, so changes under a hidden node wait until
		// it shows.
		for (int i = 0; shown() && i < children.size(); i++) {
			if (childAt(i).changed(canvas)) {
				return true;
			}
		}
		return false;
	}

	private boolean shown() {
		return visible && mode != 2 && layout != 1;
	}

	private static int imageWidth(int image) {
		// A value with any of its high 16 bits set names a frame by its low 16 bits, otherwise a
		// whole image; for example 0x10005 reads frame 5.
		return image >> 16 == 0 ? Resources.imageWidth(image) : Resources.frameWidth(image & 0xffff);
	}

	private static int imageHeight(int image) {
		return image >> 16 == 0 ? Resources.height(image) : Resources.frameHeight(image & 0xffff);
	}

	/**
	 * Works out the size this node wants within the width it may take.
	 */
	private void measure(int maxWidth, MenuCanvas canvas) {
		// Conditions are read here, so visibility and the enabled state change only when the node
		// is laid out, not on each draw.
		visible = visibleCondition < 0 || canvas.checkCondition(visibleCondition);
		enabled = enabledCondition < 0 || canvas.checkCondition(enabledCondition);
		laidOut = layout;
		int width = 0;
		int height = 0;
		if (shown()) {
			// Text and children get the width less padding and margin on both sides; for example
			// 176 wide with padding 2 and margin 4 leaves 164.
			int inner = maxWidth - 2 * padding - 2 * marginX;
			if (textId >= 0) {
				source = TextManager.get(textId);
				lines = TextManager.wrap(source, inner, style);
				width = TextManager.stringWidth(lines, style);
				// The line count is one more than the number of newlines, so "a\nb" is 2 lines of
				// the style's line height.
				int count = 1;
				for (int i = lines.indexOf('\n'); i >= 0; i = lines.indexOf('\n', i + 1)) {
					count++;
				}
				height = count * TextManager.lineHeight(style);
			}
			if (image >= 0) {
				width = Math.max(width, imageWidth(image));
				height = Math.max(height, imageHeight(image));
			}
			// Rows add up widths and take the tallest child; columns take the widest child and add
			// up heights; layout 0 takes the largest of each.
			int rowWidth = 0;
			int shownCount = 0;
			for (int i = 0; i < children.size(); i++) {
				CContainer child = childAt(i);
				child.measure(inner, canvas);
				// A hidden child is still measured, so its conditions and stored size stay
				// current, but it adds nothing.
				if (!child.shown()) {
					continue;
				}
				shownCount++;
				if (layout == 2) {
					rowWidth += child.preferredWidth;
					height = Math.max(height, child.preferredHeight);
				} else if (layout == 4) {
					width = Math.max(width, child.preferredWidth);
					height += child.preferredHeight;
				} else {
					width = Math.max(width, child.preferredWidth);
					height = Math.max(height, child.preferredHeight);
				}
			}
			// Gaps lie only between shown children: three children in a row with gap 4 add 8.
			if (shownCount > 1) {
				if (layout == 2) {
					rowWidth += gap * (shownCount - 1);
				} else if (layout == 4) {
					height += gap * (shownCount - 1);
				}
			}
			// Padding and margin are added on both sides before the minimums raise the result; a
			// node not shown stays 0 by 0.
			width = Math.max(width, rowWidth) + 2 * (padding + marginX);
			height += 2 * (padding + marginY);
			width = Math.max(width, minWidth);
			height = Math.max(height, minHeight);
		}
		preferredWidth = width;
		preferredHeight = height;
	}

	/**
	 * Lays this node out to fill the area.
	 */
	public final void layout(Rect area, MenuCanvas canvas) {
		// measure walks the whole subtree first, since place reads the preferred sizes it leaves.
		measure(area.getWidth(), canvas);
		place(area.left, area.top, area.getWidth(), area.getHeight());
	}

	/**
	 * Shrinks this node to the size its content wants, where it stands.
	 */
	public final void resetLayout() {
		place(bounds.left, bounds.top, preferredWidth, preferredHeight);
	}

	/**
	 * Sets the bounds to the given area and places each child inside the padding and margin, using
	 * the preferred sizes from the last measure.
	 */
	private void place(int x, int y, int width, int height) {
		bounds.set(x, y, width, height);
		int left = x + padding + marginX;
		int top = y + padding + marginY;
		int innerWidth = width - 2 * (padding + marginX);
		int innerHeight = height - 2 * (padding + marginY);
		if (layout == 4) {
			int fixed = 0;
			CContainer flexible = null;
			for (int i = 0; i < children.size(); i++) {
				CContainer child = childAt(i);
				if (child.shown()) {
					// Only the first shown scroll child is flexible and gets whatever height the
					// fixed children leave, never below 0.
					if (child.scroll && flexible == null) {
						flexible = child;
					} else {
						// Each fixed child counts its height plus one gap. Example: inner height
						// 200 and two fixed children 40 high with gap 5 make 90, leaving the
						// flexible child 110.
						fixed += child.preferredHeight + gap;
					}
				}
			}
			int flexHeight = flexible == null ? 0 : Math.max(0, innerHeight - fixed);
			int used = fixed + flexHeight;
			// Scrolling moves all children up by scrollY; centring and bottom alignment apply only
			// when the children use less than the inner height.
			int cy = top - scrollY;
			if ((alignment & Graphics.VCENTER) != 0 && used < innerHeight) {
				// Example: with VCENTER, inner height 200 and 150 used, the children start 25
				// lower.
				cy += innerHeight - used >> 1;
			} else if ((alignment & Graphics.BOTTOM) != 0 && used < innerHeight) {
				cy += innerHeight - used;
			}
			for (int i = 0; i < children.size(); i++) {
				CContainer child = childAt(i);
				if (!child.shown()) {
					continue;
				}
				int childHeight = child == flexible ? flexHeight : child.preferredHeight;
				// Anchor 0 stretches a child to the full inner width; any other anchor keeps the
				// child's own width, capped at the inner width.
				int childWidth = child.anchor == 0 ? innerWidth : Math.min(innerWidth, child.preferredWidth);
				child.place(alignX(child.anchor, left, innerWidth, childWidth), cy, childWidth, childHeight);
				cy += childHeight + gap;
			}
		} else if (layout == 2) {
			// Starts at -gap, so n shown children add n - 1 gaps; alignX then places the whole row
			// by this node's alignment.
			int total = -gap;
			for (int i = 0; i < children.size(); i++) {
				if (childAt(i).shown()) {
					total += childAt(i).preferredWidth + gap;
				}
			}
			int cx = alignX(alignment, left, innerWidth, total);
			for (int i = 0; i < children.size(); i++) {
				CContainer child = childAt(i);
				if (!child.shown()) {
					continue;
				}
				// A child with anchor 0 takes the row's alignment for its vertical place.
				int childAnchor = child.anchor == 0 ? alignment : child.anchor;
				child.place(cx, alignY(childAnchor, top, innerHeight, child.preferredHeight), child.preferredWidth,
						child.preferredHeight);
				cx += child.preferredWidth + gap;
			}
		} else {
			// Layouts 0 and 1 put every child in the same area; an anchor of 0, after falling back
			// to this node's alignment, stretches the child to fill it.
			for (int i = 0; i < children.size(); i++) {
				CContainer child = childAt(i);
				int childAnchor = child.anchor == 0 ? alignment : child.anchor;
				int childWidth = childAnchor == 0 ? innerWidth : child.preferredWidth;
				int childHeight = childAnchor == 0 ? innerHeight : child.preferredHeight;
				child.place(alignX(childAnchor, left, innerWidth, childWidth),
						alignY(childAnchor, top, innerHeight, childHeight), childWidth, childHeight);
			}
		}
	}

	/**
	 * The Graphics anchor bits choose: HCENTER centres, RIGHT puts the item against the right
	 * edge, anything else against the left. Example: left 10, width 100, size 40 centred gives 40.
	 */
	private static int alignX(int anchor, int left, int width, int size) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return left + (width - size >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return left + width - size;
		}
		return left;
	}

	/**
	 * The vertical counterpart of alignX: VCENTER centres, BOTTOM puts the item against the bottom
	 * edge, anything else against the top.
	 */
	private static int alignY(int anchor, int top, int height, int size) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return top + (height - size >> 1);
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return top + height - size;
		}
		return top;
	}

	public final void draw(Painter painter) {
		if (!shown()) {
			return;
		}
		// The background shows only with highlight on, so a background colour alone draws nothing.
		if (highlight && background != 0) {
			painter.setColor(background);
			painter.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		}
		int left = bounds.left + padding + marginX;
		int top = bounds.top + padding + marginY;
		int innerWidth = bounds.getWidth() - 2 * (padding + marginX);
		int innerHeight = bounds.getHeight() - 2 * (padding + marginY);
		if (image >= 0) {
			int x = alignX(alignment, left, innerWidth, imageWidth(image));
			int y = alignY(alignment, top, innerHeight, imageHeight(image));
			painter.drawRef(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (textId >= 0) {
			// A colour of 0 falls back to the font's own colour.
			painter.setColor(color != 0 ? color : TextManager.fontColor(style));
			// x is the anchor point of every line: the middle, the right edge or the left edge of
			// the inner area.
			int x = (textAlignment & Graphics.HCENTER) != 0 ? left + (innerWidth >> 1)
					: (textAlignment & Graphics.RIGHT) != 0 ? left + innerWidth : left;
			int anchorX = (textAlignment & Graphics.HCENTER) != 0 ? Graphics.HCENTER
					: (textAlignment & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
			// The block's height is one line height per line, so alignY can place the whole
			// wrapped block at once.
			int textHeight = TextManager.lineHeight(style);
			for (int i = lines.indexOf('\n'); i >= 0; i = lines.indexOf('\n', i + 1)) {
				textHeight += TextManager.lineHeight(style);
			}
			TextManager.draw(painter, lines, x, alignY(textAlignment, top, innerHeight, textHeight), anchorX, style);
		}
		// save and restore bracket the clip so that siblings drawn later are not cut to this
		// node's bounds.
		if (scroll) {
			painter.save();
			painter.clipRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		}
		for (int i = 0; i < children.size(); i++) {
			childAt(i).draw(painter);
		}
		if (scroll) {
			painter.restore();
		}
	}

	/**
	 * Scrolls this node so that the item stands inside it.
	 */
	public final void scrollTo(CContainer item) {
		// Bounds are those of the last layout. An item above the view lowers scrollY by the
		// overshoot; one below raises it by the overshoot, but by no more than the distance
		// between the two tops, so a tall item keeps its top in view. Example: view 0 to 100 and
		// item 90 to 130 raise scrollY by 30.
		Rect shown = item.getBounds();
		if (shown.top < bounds.top) {
			scrollY -= bounds.top - shown.top;
		} else if (shown.bottom > bounds.bottom) {
			scrollY += Math.min(shown.bottom - bounds.bottom, shown.top - bounds.top);
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
	}
}
