/*
 * Holds a titled, vertical menu of ItemRenderer rows with a current selection and a scroll offset,
 * and draws it through static GameScreen helpers. The addItem overloads append rows, and the first
 * row added becomes the selection. selectNext and selectPrevious move the selection within
 * minIndex..maxIndex. When the selection leaves the visibleStart..visibleEnd window, they shift
 * scrollOffset. That window is recomputed by the last paint that does not use the list layout, so
 * navigation depends on the most recent paint. Static accessors let other classes read and write
 * the private selection, style and scroll fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {

    public String title;
    public Vector items;
    private int selectedIndex;
    private int scrollOffset;
    /**
     * visibleStart and visibleEnd are the first and last row indices that fit on screen. They
     * start as 0..10000, so no scrolling happens until a paint narrows them.
     */
    private int visibleStart;
    private int visibleEnd;
    /**
     * A style of -1 means unset. Style 4 highlights the selected row and uses taller rows. Any
     * positive style other than 4 centres the title vertically. Styles below 3 pass true as
     * drawItem's last argument.
     */
    private int style;
    public ItemRenderer selected;
    public boolean showRightLabel;
    public boolean showLeftLabel;
    public boolean enabled;
    public boolean visible;
    public boolean showCenterLabel;
    public byte type;
    /**
     * These bounds limit only selectNext and selectPrevious, not select. Their defaults of 0 and
     * 127 cover every index a byte can hold.
     */
    public byte minIndex;
    public byte maxIndex;
    public boolean scrolling;
    private final GameScreen owner;

    public Menu(GameScreen owner, String title, byte type) {
        this.owner = owner;
        // The index stays -1 and selected stays null until the first item is added.
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.visibleStart = 0;
        this.visibleEnd = 10000;
        this.style = -1;
        this.showRightLabel = false;
        this.showLeftLabel = false;
        this.enabled = true;
        this.visible = true;
        this.showCenterLabel = false;
        this.minIndex = (byte)0;
        this.maxIndex = (byte)127;
        this.scrolling = true;
        // Creating any menu resets GameScreen's shared scroll direction and speed.
        GameScreen.setScrollDirection((byte)0);
        GameScreen.setScrollSpeed(0);
        this.title = title;
        this.type = type;
        this.items = new Vector();
    }

    public final ItemRenderer addItem(String text, int style, boolean centerAligned, boolean large) {
        ItemRenderer item = new ItemRenderer(this.owner, this, text, style, centerAligned, large);
        this.items.addElement(item);
        // Only the first row sets the selection. Later rows leave it unchanged.
        if (this.items.size() == 1) {
            this.selectedIndex = 0;
            this.selected = item;
        }
        return item;
    }

    public final ItemRenderer addItem(String label, int style) {
        ItemRenderer item = new ItemRenderer(this.owner, this, label, style, -1);
        this.items.addElement(item);
        if (this.items.size() == 1) {
            this.selectedIndex = 0;
            this.selected = item;
        }
        return item;
    }

    public final ItemRenderer addItem(String label, int style, int kind) {
        ItemRenderer item = new ItemRenderer(this.owner, this, label, style, kind);
        this.items.addElement(item);
        if (this.items.size() == 1) {
            this.selectedIndex = 0;
            this.selected = item;
        }
        return item;
    }

    /**
     * An index past the end resets the selection to row 0 and returns true. A valid index selects
     * that row and returns false. An empty menu returns false and keeps the current selection. A
     * negative index reaches elementAt, which throws ArrayIndexOutOfBoundsException.
     */
    public final boolean select(int index) {
        if (this.items.size() > 0) {
            if (this.items.size() <= index) {
                this.selectedIndex = 0;
                this.selected = (ItemRenderer)this.items.elementAt(0);
                return true;
            }
            this.selectedIndex = index;
            this.selected = (ItemRenderer)this.items.elementAt(index);
        }
        return false;
    }

    public final void selectNext() {
        // The selection stops at the last row or at maxIndex, whichever comes first.
        if (this.selectedIndex < this.items.size() - 1 && this.selectedIndex < this.maxIndex) {
            ++this.selectedIndex;
            this.selected = (ItemRenderer)this.items.elementAt(this.selectedIndex);
            // A step is row height + 2 when the type is above 3 or the menu is the main, slot,
            // options or tutorial menu. Otherwise it is line height + 3. For example, a row height
            // of 20 gives a step of 22. Subtracting the step moves the rows up so the new
            // selection comes into view.
            if (this.scrolling && this.selectedIndex > this.visibleEnd) {
                this.scrollOffset -= this.type > (byte)3 || this == GameScreen.getMainMenu(this.owner) || this == GameScreen.getSlotMenu(this.owner) || this == GameScreen.getOptionsMenu(this.owner) || this == GameScreen.getTutorialMenu(this.owner) ? GameScreen.getRowHeight() + 2 : GameScreen.getLineHeight(this.owner) + 3;
            }
            // Each move restarts the selected label's horizontal scroll from 0 and holds it for
            // 500 ms.
            GameScreen.setLabelScrollX(0);
            GameScreen.setLabelScrollForward(true);
            GameScreen.setScrollTime(System.currentTimeMillis() + 500L);
        }
    }

    public final void selectPrevious() {
        // This mirrors selectNext: it stops at row 0 or minIndex, and adding the step moves the
        // rows down.
        if (this.selectedIndex > 0 && this.selectedIndex > this.minIndex) {
            --this.selectedIndex;
            this.selected = (ItemRenderer)this.items.elementAt(this.selectedIndex);
            if (this.scrolling && this.selectedIndex < this.visibleStart) {
                this.scrollOffset += this.type > (byte)3 || this == GameScreen.getMainMenu(this.owner) || this == GameScreen.getSlotMenu(this.owner) || this == GameScreen.getOptionsMenu(this.owner) || this == GameScreen.getTutorialMenu(this.owner) ? GameScreen.getRowHeight() + 2 : GameScreen.getLineHeight(this.owner) + 3;
            }
            GameScreen.setLabelScrollX(0);
            GameScreen.setLabelScrollForward(true);
            GameScreen.setScrollTime(System.currentTimeMillis() + 500L);
        }
    }

    public final void paint(Graphics g) {
        g.setFont(GameScreen.boldFont);
        g.setColor(GameScreen.getTextColor(this.owner));
        // list-style menus are drawn clipped, with rows positioned from the shared scroll position
        if (this == GameScreen.getListMenu(this.owner) || this.type > (byte)8 && this.type < (byte)12 || this.type == (byte)17 || this.type == (byte)18 || this.type == (byte)19 || this.type == (byte)21) {
            g.setClip(0, GameScreen.getListTop(this.owner), GameScreen.getScreenWidth(this.owner), GameScreen.getListHeight(this.owner));
            g.drawString(this.title, GameScreen.getScreenWidth(this.owner) - 4 - GameScreen.boldFont.stringWidth(this.title) >> 1 , 3 , 20 );
            // In the list layout, rows start at the list top shifted by GameScreen's shared scroll
            // Y and advance by line height + 1. The menu's own scrollOffset is added on top of
            // that.
            int rowY = GameScreen.getListTop(this.owner) + GameScreen.getScrollY(this.owner);
            int itemCount = this.items.size();
            for (int i = 0; i < itemCount; ++i) {
                int scrollY;
                // scrollY is the bottom edge of row i relative to the scroll origin. Rows whose
                // bottom is at or above 0 are skipped. For example, with a line height of 14 and a
                // scroll Y of -30, row 0 ends at -15 and row 1 at 0, so drawing starts at row 2.
                if ((scrollY = GameScreen.getScrollY(this.owner) + (i + 1) * (GameScreen.getLineHeight(this.owner) + 1)) > 0) {
                    // Once a row's top passes the list bottom, no later row can be visible, so the
                    // loop stops.
                    if (GameScreen.getListTop(this.owner) + scrollY - (GameScreen.getLineHeight(this.owner) + 1) > GameScreen.getListBottom(this.owner)) {
                        break;
                    }
                    ((ItemRenderer)this.items.elementAt( i)).drawItem(g, 5, rowY + this.scrollOffset  , GameScreen.getScreenWidth(this.owner) - 10, this.style == 4 && i == this.selectedIndex, this.style < 3 || this.type == 18 && !GameScreen.scrollable);
                }
                rowY += GameScreen.getLineHeight(this.owner) + 1;
            }
            // This restores the full-screen clip that was narrowed for the list area.
            g.setClip(0, 0, GameScreen.getScreenWidth(this.owner), GameScreen.getScreenHeight(this.owner));
            return ;
        }
        if (this.type == (byte)16) {
            // A type 16 menu shows its centre and right labels each time it is painted.
            this.showCenterLabel = true;
            this.showRightLabel = true;
        }
        if (this.style > 0 && this.style != 4) {
            g.drawString(this.title, (GameScreen.getScreenWidth(this.owner) - 4 - GameScreen.boldFont.stringWidth(this.title)) >> 1, (GameScreen.getScreenHeight(this.owner) >> 1) - (GameScreen.getLineHeight(this.owner) >> 1), 0x14);
        } else {
            if (this != GameScreen.getActiveMenu(this.owner)) {
                GameScreen.drawFrame(g, (byte)0, 0, 0, GameScreen.getScreenWidth(this.owner) - 4, GameScreen.getLineHeight(this.owner) + 5);
            }
            g.drawString(this.title, (GameScreen.getScreenWidth(this.owner) - 4 - GameScreen.boldFont.stringWidth(this.title)) >> 1, GameScreen.getPadding(this.owner), 0x14);
        }
        // The row height is the bold font's height plus 2, and a gap of 1 is added between rows.
        int rowHeight = g.getFont().getHeight() + 2;
        // Both ends are reset to -1 so that this pass can record them fresh.
        this.visibleStart = -1;
        this.visibleEnd = -1;
        // A confirm menu is centred vertically when its rows fit. For example, a list height of
        // 100 with 3 rows of height 16 takes 51, giving a top offset of (100 - 51) / 2 = 24.
        int y = GameScreen.getListTop(this.owner) + (this == GameScreen.getConfirmMenu(this.owner) && GameScreen.getListHeight(this.owner) > this.items.size() * (rowHeight + 1) ? (GameScreen.getListHeight(this.owner) - this.items.size() * (rowHeight + 1)) / 2 : 0);
        int itemCount = this.items.size();
        for (int i = 0; i < itemCount; ++i) {
            // Rows scrolled above the list top are not drawn. visibleStart ends one past the last
            // such row.
            if (this.scrollOffset + y < GameScreen.getListTop(this.owner)) {
                if (this.visibleStart < i + 1) {
                    this.visibleStart = i + 1;
                }
            } else {
                // The first row that would cross the list bottom ends the paint. visibleEnd
                // becomes the previous index, and the early return skips the defaults below.
                if (this.scrollOffset + y + (this.style != 4 ? rowHeight + 1 : GameScreen.getRowHeight() + 2) > GameScreen.getListBottom(this.owner)) {
                    if (this.visibleEnd < i - 1) {
                        this.visibleEnd = i - 1;
                    }
                    return ;
                }
                ((ItemRenderer)this.items.elementAt(i)).drawItem(g, 5, this.scrollOffset + y , GameScreen.getScreenWidth(this.owner) - 10 , i == this.selectedIndex, this.style < 3);
            }
            y += this.style != 4 ? rowHeight + 1 : GameScreen.getRowHeight() + 2;
        }
        // If no row was hidden at either end, the window falls back to its unbounded defaults.
        if (this.visibleStart == -1) {
            this.visibleStart = 0;
        }
        if (this.visibleEnd == -1) {
            this.visibleEnd = 10000;
        }
    }

    public static final int getSelectedIndex(Menu m) {
        return m.selectedIndex;
    }

    /**
     * This setter, and the one for scrollOffset below, returns the value it stored.
     */
    public static final int setStyle(Menu m, int i) {
        m.style = i;
        return i;
    }

    public static final int getScrollOffset(Menu m) {
        return m.scrollOffset;
    }

    public static final int getStyle(Menu m) {
        return m.style;
    }

    public static final int setScrollOffset(Menu m, int i) {
        m.scrollOffset = i;
        return i;
    }

    /**
     * The offset is decreased, so a positive amount moves the rows up, the same direction
     * selectNext scrolls.
     */
    public static final int scrollBy(Menu m, int i) {
        m.scrollOffset -= i;
        return m.scrollOffset;
    }
}
