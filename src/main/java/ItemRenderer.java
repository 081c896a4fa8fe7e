/*
 * Draws one menu entry on an MIDP Graphics. drawItem picks the layout from the owning menu's type,
 * then uses style and kind to choose which text or value fills it. The values are read from
 * GameScreen getters, the unit and item tables in UfoGameCanvas and Unit, and SoundManager
 * settings. Framed rows draw their title through drawFittedText, which cuts or scrolls text that
 * is too wide. The scroll offset, direction and timer are static in GameScreen, so every scrolling
 * label shares one position. labelText, statusText, qualityText and sizeIndex build second-line
 * strings, and drawItem changes the font, colour and clip of g as it goes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemRenderer {
    /**
     * Chooses the sub-layout or value inside menu types 4, 9 and 10, and which strings labelText
     * returns.
     */
    public int style;
    public String label;
    /**
     * Drawn right-aligned, and only in plain rows when menu.visible is set and it is non-empty.
     * Both constructors start it as "".
     */
    public String hint;
    /**
     * Source of the text tables, colours, sizes and game data read while drawing.
     */
    private final GameScreen state;
    private Menu menu;
    /**
     * Row index whose meaning depends on menu type: a unit slot for types 6 and 12, an item-table
     * row for 7 and 16, a region row for 8, a stat selector for 20, an options switch for the
     * options menu. The first constructor leaves it at -1.
     */
    public int kind;
    /**
     * When set, plain rows and type-10 rows are centred on the screen even if drawItem is not
     * asked to centre.
     */
    private boolean centerLabel;
    /**
     * Selects boldFont over smallFont for plain, type-10 and confirm-menu rows.
     */
    private boolean large;

    public ItemRenderer(final GameScreen state, final Menu menu, final String label, final int style, final boolean centerLabel, final boolean large) {
        this.state = state;
        this.menu = menu;
        this.label = label;
        this.style = style;
        this.hint = "";
        this.kind = -1;
        this.centerLabel = centerLabel;
        this.large = large;
    }

    /**
     * Both centerLabel and large are false.
     */
    public ItemRenderer(final GameScreen state, final Menu menu, final String label, final int style, final int kind) {
        this.state = state;
        this.menu = menu;
        this.label = label;
        this.style = style;
        this.hint = "";
        this.kind = kind;
        // The inner assignment sets centerLabel to false, and that result then sets large as well.
        this.large = (this.centerLabel = false);
    }

    /**
     * Draws with anchor 20 (top-left) in the current colour. Width is always measured with
     * boldFont, whatever font is set. If the text is too wide, scroll makes it scroll and otherwise
     * it is cut with an ellipsis. shadow draws a second copy one pixel up-left in the text
     * colour.
     */
    private void drawFittedText(final Graphics g, final String text, final int x, final int y, final int maxWidth, final boolean scroll, final boolean shadow) {
        if (GameScreen.boldFont.stringWidth(text) > maxWidth) {
            if (scroll) {
                // text too wide: scroll it back and forth inside a clip
                final int[] clip = new int[4];
                clip[0] = g.getClipX();
                clip[1] = g.getClipY();
                clip[2] = g.getClipWidth();
                clip[3] = g.getClipHeight();
                // The clip covers maxWidth plus one pixel and half a row height plus one, so
                // shifted text cannot spill out of the title area.
                g.setClip(x - 1, y - 1, maxWidth + 1, GameScreen.getRowHeight() / 2 + 1);
                // The offset moves at most one step every 120 ms, whatever the frame rate.
                if (System.currentTimeMillis() > GameScreen.getScrollTime() + 120L) {
                    if (GameScreen.isScrollForward()) {
                        // On reaching the right end, where offset plus maxWidth covers the full
                        // text width, the direction flips and the timer is set 400 ms ahead, so
                        // the next step waits about 520 ms.
                        if (GameScreen.incrementLabelScrollX() + maxWidth >= GameScreen.boldFont.stringWidth(text)) {
                            GameScreen.setLabelScrollForward(!GameScreen.isScrollForward());
                            GameScreen.setScrollTime(System.currentTimeMillis() + 400L);
                        }
                        else {
                            // Not at the end yet: restart the 120 ms wait.
                            GameScreen.setScrollTime(System.currentTimeMillis());
                        }
                    }
                    else if (GameScreen.decrementLabelScrollX() <= 0) {
                        GameScreen.setLabelScrollForward(!GameScreen.isScrollForward());
                        GameScreen.setScrollTime(System.currentTimeMillis() + 400L);
                    }
                    else {
                        GameScreen.setScrollTime(System.currentTimeMillis());
                    }
                }
                // The text starts left of x by the shared offset, and the clip hides the part that
                // runs off.
                g.drawString(text, x - GameScreen.getLabelScrollX(), y, 20);
                if (shadow) {
                    g.setColor(GameScreen.getTextColor(this.state));
                    g.drawString(text, x - GameScreen.getLabelScrollX() - 1, y - 1, 20);
                }
                // Restoring the clip keeps later drawing by the caller from being cut to this
                // title box.
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                return;
            }
            // cut the text and append an ellipsis
            int width;
            // Drops one character at a time until the prefix fits in maxWidth minus 7 px, the room
            // left for the dots. With maxWidth 100, prefixes shrink until one measures 93 px or
            // less. If none fits, width ends at 0 and only "..." is drawn.
            for (width = text.length() - 1; width > 0 && GameScreen.boldFont.stringWidth(text.substring(0, width)) > maxWidth - 7; --width) {
            }
            g.drawString(text.substring(0, width) + "...", x, y, 20);
            if (shadow) {
                g.setColor(GameScreen.getTextColor(this.state));
                g.drawString(text.substring(0, width) + "...", x - 1, y - 1, 20);
            }
            return;
        }
        // Text that fits is drawn unchanged.
        g.drawString(text, x, y, 20);
        if (!shadow) {
            return;
        }
        g.setColor(GameScreen.getTextColor(this.state));
        g.drawString(text, x - 1, y - 1, 20);
    }

    /**
     * Types 0, 4–10, 12, 14–16, 20 and 22 get framed rows. Every other type is a plain label line.
     * x and y are the row's top-left corner, and rowWidth feeds the text width.
     */
    public final void drawItem(final Graphics g, final int x, final int y, final int rowWidth, final boolean selected, final boolean centered) {
        if ((this.menu.type < 4 || this.menu.type > 8) && this.menu.type != 0 && this.menu.type != 9 && this.menu.type != 12 && this.menu.type != 10 && this.menu.type != 14 && this.menu.type != 22 && this.menu.type != 16 && this.menu.type != 15 && this.menu.type != 20) {
            // Plain rows use the large flag for the font. Framed rows set their own fonts per type
            // below.
            g.setFont(this.large ? GameScreen.boldFont : GameScreen.smallFont);
            // Among the plain rows, only types below 9 highlight the selected row, and only while
            // the menu is enabled.
            if (selected && this.menu.enabled && this.menu.type < 9) {
                g.setColor(GameScreen.getHighlightColor(this.state));
            }
            else {
                g.setColor(GameScreen.getTextColor(this.state));
            }
            int labelX = x;
            if (centered || this.centerLabel) {
                // '-' binds tighter than '>>', so this is half of the screen width minus the label
                // width, less one. Screen 176 and label 60 give 57. The label is measured in
                // boldFont even when smallFont is set.
                labelX = (GameScreen.getScreenWidth(this.state) - GameScreen.boldFont.stringWidth(this.label) >> 1) - 1;
            }
            if (this.menu.type == 11 && this.kind == 4) {
                // Shows how far the selected region's timer has run. Timers 0 and 10000 with game
                // time 2500 give 2500 / (10000 / 100) = 25. When the region state is 1 or the end
                // time has passed, it shows 100.
                final int progress = ((GameScreen.getRegionStates(this.state)[GameScreen.selectedRegion][2] != 1 && GameScreen.getGameTime() <= GameScreen.getRegionTimers(this.state)[GameScreen.selectedRegion][1]) ? ((int)((GameScreen.getGameTime() - GameScreen.getRegionTimers(this.state)[GameScreen.selectedRegion][0]) / ((GameScreen.getRegionTimers(this.state)[GameScreen.selectedRegion][1] - GameScreen.getRegionTimers(this.state)[GameScreen.selectedRegion][0]) / 100L))) : 100);
                // Type 11 rows with kind 4 get the percent after the label. All other plain rows
                // show only the label.
                g.drawString(this.label + ": " + progress + "%", labelX, y, 20);
            }
            else {
                g.drawString(this.label, labelX, y, 20);
            }
            if (this.menu.visible && this.hint.length() > 0) {
                // The hint's right edge meets the screen's right edge. It is measured in boldFont.
                g.drawString(this.hint, GameScreen.getScreenWidth(this.state) - GameScreen.boldFont.stringWidth(this.hint), y, 20);
            }
        }
        else {
            // Rows that take no frame get a width so large that drawFittedText never cuts or
            // scrolls them.
            int width = 1000;
            if (this.menu.type != 10 && this.menu.type != 9 && this.menu != GameScreen.getListMenu(this.state) && this.menu != GameScreen.getConfirmMenu(this.state)) {
                // Example: rowWidth 160 with row height 30 gives 137 px for text.
                width = rowWidth + 7 - GameScreen.getRowHeight();
                // The selected frame uses style 1 and reaches 6 px further left, 5 px higher and 6
                // px taller than the unselected style-2 frame.
                if (selected) {
                    GameScreen.drawFrame(g, (byte)1, x - 6, y - 5, GameScreen.getScreenWidth(this.state) - 1, GameScreen.getRowHeight() + 6);
                }
                else {
                    GameScreen.drawFrame(g, (byte)2, x, y, GameScreen.getScreenWidth(this.state) - 9, GameScreen.getRowHeight());
                }
                // Restricts drawing to the row. This method does not put it back, except for a
                // picked unit in types 6 and 12, which resets it to the whole screen.
                g.setClip(x, y, GameScreen.getScreenWidth(this.state) - 8, GameScreen.getRowHeight());
            }
            // Default colour for each type. Several cases override it for part of the row.
            g.setColor(GameScreen.getTextColor(this.state));
            switch (this.menu.type) {
                case 4: {
                    g.setFont(GameScreen.boldFont);
                    // Title from labelText(0). The scrolling follows the selection, so only the
                    // selected row scrolls.
                    this.drawFittedText(g, this.labelText(0), x + 3, y + 2, width, selected, false);
                    g.setFont(GameScreen.smallFont);
                    int textX = x + 3;
                    final int lineY;
                    // The second line sits one line height plus padding below the first. lineY is
                    // kept so style 3 can append to it.
                    g.drawString(this.labelText(1), textX, lineY = y + 2 + (GameScreen.getLineHeight(this.state) + GameScreen.getPadding(this.state)), 20);
                    if (this.style != 3) {
                        break;
                    }
                    // Style 3 appends three region counts after the caption, each placed by
                    // advancing textX by the smallFont width of what was drawn before it: green,
                    // white " / ", red, white " / ", then the third count still in white.
                    textX += GameScreen.smallFont.stringWidth(this.labelText(1));
                    g.setColor(65280);
                    g.drawString(String.valueOf(GameScreen.getRegionStateCounts(this.state)[0]), textX, lineY, 20);
                    textX += GameScreen.smallFont.stringWidth(String.valueOf(GameScreen.getRegionStateCounts(this.state)[0]));
                    g.setColor(16777215);
                    g.drawString(" / ", textX, lineY, 20);
                    textX += GameScreen.smallFont.stringWidth(" / ");
                    g.setColor(16711680);
                    g.drawString(String.valueOf(GameScreen.getRegionStateCounts(this.state)[1]), textX, lineY, 20);
                    textX += GameScreen.smallFont.stringWidth(String.valueOf(GameScreen.getRegionStateCounts(this.state)[1]));
                    g.setColor(16777215);
                    g.drawString(" / ", textX, lineY, 20);
                    textX += GameScreen.smallFont.stringWidth(" / ");
                    g.drawString(String.valueOf(GameScreen.getRegionStateCounts(this.state)[2]), textX, lineY, 20);
                    break;
                }
                case 6:
                case 12: {
                    // Centres a square of side getFontHeightPad within the row height. Row 30 and
                    // pad 16 give 7 px.
                    final int boxPad = GameScreen.getRowHeight() - GameScreen.getFontHeightPad(this.state) >> 1;
                    // kind must be a valid index into both unitIdPool and getSelected, since both
                    // are read with it.
                    if (GameScreen.getCurrentMenu(this.state).type == 12 && GameScreen.getSelected()[this.kind]) {
                        if (selected) {
                            GameScreen.drawFrame(g, (byte)1, x - 6, y - 5, GameScreen.getScreenWidth(this.state) - 1, GameScreen.getRowHeight() + 6);
                        }
                        else {
                            GameScreen.drawFrame(g, (byte)2, x, y, GameScreen.getScreenWidth(this.state) - 9, GameScreen.getRowHeight() - 1);
                        }
                        // The red fill is clipped to the icon square. The fill is sized to the
                        // image, which may be larger than the square.
                        g.setClip(x + boxPad, y + boxPad, GameScreen.getFontHeightPad(this.state), GameScreen.getFontHeightPad(this.state));
                        g.setColor(16711680);
                        g.fillRect(x + boxPad, y + boxPad, UfoGameCanvas.images[UfoGameCanvas.unitIdPool[this.kind].type - 15 + 69].getWidth(), UfoGameCanvas.images[UfoGameCanvas.unitIdPool[this.kind].type - 15 + 69].getHeight());
                        g.setColor(GameScreen.getTextColor(this.state));
                        // Opens the clip to the whole screen, which also replaces the row clip set
                        // above.
                        g.setClip(0, 0, GameScreen.getScreenWidth(this.state), GameScreen.getScreenHeight(this.state));
                    }
                    // Unit types map onto images from index 69 onward, so type 15 uses image 69
                    // and type 16 uses image 70.
                    g.drawImage(UfoGameCanvas.images[UfoGameCanvas.unitIdPool[this.kind].type - 15 + 69], x + boxPad, y + boxPad, 20);
                    // Text starts after the icon and the gap on both sides. With pad 7 and icon
                    // 16, that is x + 30.
                    final int textX = x + (boxPad + GameScreen.getFontHeightPad(this.state) + boxPad);
                    g.setFont(GameScreen.boldFont);
                    // The text width shrinks by the icon size, since the icon takes that space
                    // from the row.
                    this.drawFittedText(g, this.label, textX, y + 2, width - GameScreen.getFontHeightPad(this.state), selected, false);
                    g.setFont(GameScreen.smallFont);
                    g.drawString(this.qualityText(), textX, y + 2 + (GameScreen.getLineHeight(this.state) + GameScreen.getPadding(this.state)), 20);
                    break;
                }
                case 20: {
                    // 86400000 is the number of milliseconds in a day, so 2.5 days of elapsed game
                    // time shows as 2.
                    final long days = (GameScreen.getGameTime() - GameScreen.getStartTime(this.state)) / 86400000L;
                    g.setFont(GameScreen.boldFont);
                    this.drawFittedText(g, this.label, x + 3, y + 2, width, selected, false);
                    g.setFont(GameScreen.smallFont);
                    String stat = this.state.texts[2][14] + ": ";
                    // kind 0 to 3 show days, missionsWon, soldiersLost and the state-2/state-1 counts.
                    // Any other kind shows countByState(1)*5 as a percent, e.g. 12 becomes 60%.
                    stat = ((this.kind == 0) ? stat + days + " " + this.state.texts[0][38] : ((this.kind == 1) ? stat + GameScreen.missionsWon : ((this.kind == 2) ? stat + GameScreen.soldiersLost : ((this.kind == 3) ? stat + GameScreen.getAssignedCount(this.state, 2) + "/" + GameScreen.getAssignedCount(this.state, 1) : stat + (GameScreen.getAssignedCount(this.state, 1) * 5) + "%"))));
                    // Stat line under the title, in smallFont.
                    g.drawString(stat, x + 3, y + 2 + (GameScreen.getLineHeight(this.state) + GameScreen.getPadding(this.state)), 20);
                    break;
                }
                case 9: {
                    switch (this.style) {
                        case 2: {
                            // The y offset simplifies to y - 1 - (getFontHeightPad >> 1). A pad of
                            // 16 puts the icon at y - 9.
                            g.drawImage(UfoGameCanvas.images[UfoGameCanvas.unitIdPool[GameScreen.selectedUnit].type - 15 + 69], x, y - GameScreen.getLineHeight(this.state) - 1 + (GameScreen.getLineHeight(this.state) - (GameScreen.getFontHeightPad(this.state) >> 1)), 20);
                            // The rank name goes right of the icon, using the unit's level as the
                            // index into rankNames.
                            g.drawString(Unit.rankNames[UfoGameCanvas.unitIdPool[GameScreen.selectedUnit].level], x + GameScreen.getFontHeightPad(this.state) + 10, y, 20);
                            break;
                        }
                        case 3: {
                            // Health divided by 100 with a unit text, then health divided by the
                            // powerTable entry for the creature's size row and level, both with
                            // integer division.
                            g.drawString(this.state.texts[2][15] + ": " + (GameScreen.getSelectedCreature().health / 100) + this.state.texts[0][110] + " " + (GameScreen.getSelectedCreature().health / Unit.powerTable[this.sizeIndex()][GameScreen.getSelectedCreature().level]) + "%", x, y, 20);
                            break;
                        }
                        case 4:
                        case 5:
                        case 6: {
                            g.drawString(this.label + ":", x, y, 20);
                            // The value starts just past the label measured in boldFont.
                            final int valueX = x + (GameScreen.boldFont.stringWidth(this.label + ":") + 1);
                            if (selected) {
                                // The value is red only on the selected row, and is then reset to
                                // white rather than to the theme text colour.
                                g.setColor(255, 0, 0);
                            }
                            if (this.style == 6) {
                                g.drawString(this.state.texts[5][GameScreen.getSelectedCreature().armorLevel], valueX, y, 20);
                            }
                            else {
                                // Styles 4 and 5 read inventory slots 0 and 1. The item id is the
                                // top six bits of the low 16: 0x0C05 masks to 0x0C00, which shifts
                                // to 3.
                                g.drawString(Unit.getItemName((GameScreen.getSelectedCreature().inventory[this.style - 4] & 0xFC00) >> 10), valueX, y, 20);
                            }
                            g.setColor(255, 255, 255);
                            break;
                        }
                        case 1: {
                            // nameCode packs two bytes: the high byte indexes initials and the low
                            // byte indexes surnames. For example, 0x0203 gives 2 and 3.
                            g.drawString(Unit.initials[(UfoGameCanvas.unitIdPool[GameScreen.selectedUnit].nameCode & 0xFF00) >> 8] + ". " + Unit.surnames[UfoGameCanvas.unitIdPool[GameScreen.selectedUnit].nameCode & 0xFF], x + GameScreen.getFontHeightPad(this.state) + 10, y, 20);
                            break;
                        }
                        case -1: {
                            // A separator that ignores x and runs from 5 px to 10 px short of the
                            // screen width.
                            g.drawLine(5, y, GameScreen.getScreenWidth(this.state) - 10, y);
                            break;
                        }
                    }
                    break;
                }
                case 7:
                case 16: {
                    // A type-16 entry whose column 11 exceeds the creature level is drawn red, and
                    // selecting it clears menu.showCenterLabel.
                    if (this.menu.type == 16 && GameScreen.getItemTable()[this.kind][11] > GameScreen.getSelectedCreature().level) {
                        g.setColor(16711680);
                        if (selected) {
                            this.menu.showCenterLabel = false;
                        }
                    }
                    else if (this.kind == GameScreen.getActiveItem()) {
                        // Otherwise, the row whose kind equals the active item is drawn green.
                        g.setColor(65280);
                    }
                    else {
                        g.setColor(GameScreen.getTextColor(this.state));
                    }
                    g.setFont(GameScreen.boldFont);
                    this.drawFittedText(g, this.label, x + 3, y + 2, width, selected, false);
                    g.setFont(GameScreen.smallFont);
                    g.drawString(this.statusText(), x + 3, y + 2 + (GameScreen.getLineHeight(this.state) + GameScreen.getPadding(this.state)), 20);
                    // The colour set above covers both the title and the status line. It is reset
                    // here so it does not carry into later rows.
                    g.setColor(GameScreen.getTextColor(this.state));
                    break;
                }
                case 8: {
                    g.setFont(GameScreen.boldFont);
                    this.drawFittedText(g, this.label, x + 3, y + 2, width, selected, false);
                    g.setFont(GameScreen.smallFont);
                    final int lineY;
                    // A caption in the first text row's style, on the second line. lineY and
                    // valueX place the status after it.
                    g.drawString(this.state.texts[2][18] + ": ", x + 3, lineY = y + 2 + (GameScreen.getLineHeight(this.state) + GameScreen.getPadding(this.state)), 20);
                    final int valueX = x + 3 + GameScreen.smallFont.stringWidth(this.state.texts[2][18] + ": ");
                    // Column 0 of the region row selects the status: 0 green, 1 red, anything else
                    // in the default text colour.
                    switch (GameScreen.getRegionStates(this.state)[this.kind][0]) {
                        case 0: {
                            g.setColor(65280);
                            g.drawString(this.state.texts[0][117], valueX, lineY, 20);
                            break;
                        }
                        case 1: {
                            g.setColor(16711680);
                            g.drawString(this.state.texts[0][116], valueX, lineY, 20);
                            break;
                        }
                        default: {
                            g.drawString(this.state.texts[0][118], valueX, lineY, 20);
                            break;
                        }
                    }
                    break;
                }
                case 14: {
                    g.setFont(GameScreen.smallFont);
                    // A plain small label with no fitting or scrolling, so long text is cut only
                    // by the row clip.
                    g.drawString(this.label, x + 3, y + 2, 20);
                    break;
                }
                case 15: {
                    g.setFont(GameScreen.boldFont);
                    this.drawFittedText(g, this.label, x + 3, y + 2, width, selected, false);
                    break;
                }
                case 10: {
                    // Left-aligned unless centered or centerLabel. When centred, the label is measured
                    // in the same font it is drawn with.
                    if (!centered && !this.centerLabel) {
                        if (!this.large) {
                            // When large is set, no font is chosen here, so the label uses
                            // whatever font g already holds.
                            g.setFont(GameScreen.smallFont);
                        }
                        g.drawString(this.label, x, y, 20);
                    }
                    else if (this.large) {
                        final int labelX = (GameScreen.getScreenWidth(this.state) - GameScreen.boldFont.stringWidth(this.label) >> 1) - 1;
                        g.setFont(GameScreen.boldFont);
                        g.drawString(this.label, labelX, y, 20);
                    }
                    else {
                        final int labelX = (GameScreen.getScreenWidth(this.state) - GameScreen.smallFont.stringWidth(this.label) >> 1) - 1;
                        g.setFont(GameScreen.smallFont);
                        g.drawString(this.label, labelX, y, 20);
                    }
                    String value = "";
                    boolean hasValue = true;
                    switch (this.style) {
                        case 1: {
                            // Column 0 of the selected item row is its category. It chooses weapon
                            // names, item names, texts[5], or texts[3] for any other value, each
                            // indexed by column 1.
                            switch (GameScreen.getItemTable()[GameScreen.selectedSlot][0]) {
                                case 0: {
                                    value = Unit.weaponNames[GameScreen.getItemTable()[GameScreen.selectedSlot][1]];
                                    break;
                                }
                                case 1: {
                                    value = Unit.itemNames[GameScreen.getItemTable()[GameScreen.selectedSlot][1]];
                                    break;
                                }
                                case 2: {
                                    value = this.state.texts[5][GameScreen.getItemTable()[GameScreen.selectedSlot][1]];
                                    break;
                                }
                                default: {
                                    value = this.state.texts[3][GameScreen.getItemTable()[GameScreen.selectedSlot][1]];
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            // The same category chooses the type caption texts[0][53] to [55], or
                            // [114] for others. statusText uses the same mapping.
                            switch (GameScreen.getItemTable()[GameScreen.selectedSlot][0]) {
                                case 0: {
                                    value = this.state.texts[0][53];
                                    break;
                                }
                                case 1: {
                                    value = this.state.texts[0][54];
                                    break;
                                }
                                case 2: {
                                    value = this.state.texts[0][55];
                                    break;
                                }
                                default: {
                                    value = this.state.texts[0][114];
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            value = GameScreen.getItemTable()[GameScreen.selectedSlot][2] + "%";
                            break;
                        }
                        case 4: {
                            // Only weapons with a non-zero stat 0 get a number. The division
                            // happens first: stat 2 of 300 and stat 0 of 5 give 1000 / 300 = 3,
                            // times 5, so 15.
                            value = ((GameScreen.getItemTable()[GameScreen.selectedSlot][0] == 0 && Unit.weaponStats[GameScreen.selectedSlot][0] != 0) ? String.valueOf(1000 / Unit.weaponStats[GameScreen.selectedSlot][2] * Unit.weaponStats[GameScreen.selectedSlot][0]) : this.state.texts[0][115]);
                            break;
                        }
                        case 5: {
                            // Non-weapon rows index bonusValues by how far the slot lies past the
                            // weapon names. With 8 weapon names, slot 10 reads bonus 2.
                            value = String.valueOf((GameScreen.getItemTable()[GameScreen.selectedSlot][0] != 0) ? Unit.bonusValues[GameScreen.selectedSlot - Unit.weaponNames.length] : Unit.weaponStats[GameScreen.selectedSlot][1]);
                            break;
                        }
                        case 6: {
                            // Column 1 times 33, so 0 to 3 give 0%, 33%, 66% and 99%.
                            value = (GameScreen.getItemTable()[GameScreen.selectedSlot][1] * 33) + "%";
                            break;
                        }
                        case 7: {
                            // Only weapons show their stat 3. Other categories show texts[0][115].
                            value = ((GameScreen.getItemTable()[GameScreen.selectedSlot][0] != 0) ? this.state.texts[0][115] : String.valueOf(Unit.weaponStats[GameScreen.selectedSlot][3]));
                            break;
                        }
                        default: {
                            hasValue = false;
                            break;
                        }
                    }
                    if (hasValue) {
                        g.setFont(GameScreen.smallFont);
                        // The value follows the label as measured in boldFont, plus 2 px,
                        // whichever font drew the label.
                        g.drawString(value, x + GameScreen.boldFont.stringWidth(this.label) + 2, y, 20);
                    }
                    break;
                }
                default: {
                    if (this.menu == GameScreen.getConfirmMenu(this.state)) {
                        final Font font = this.large ? GameScreen.boldFont : GameScreen.smallFont;
                        g.setFont(font);
                        // The confirm menu centres its label, measured in the font it is drawn
                        // with.
                        g.drawString(this.label, (GameScreen.getScreenWidth(this.state) - font.stringWidth(this.label)) / 2, y + 3, 20);
                        break;
                    }
                    // The label is drawn black at +4,+4, and shadow then draws it in the text
                    // colour one pixel up-left, which gives a drop shadow.
                    g.setColor(0);
                    this.drawFittedText(g, this.label, x + 4, y + 4, width, selected, true);
                    // Later lines use the text colour, not the black left by the shadow pass.
                    g.setColor(GameScreen.getTextColor(this.state));
                    g.setFont(GameScreen.smallFont);
                    if (this.menu == GameScreen.getOptionsMenu(this.state)) {
                        String option = "";
                        // Kinds 0 to 4 show texts[2][3] when their setting is on and texts[2][4]
                        // when it is off. The sound kinds also add their volume. Any other kind
                        // draws an empty string.
                        switch (this.kind) {
                            case 0: {
                                option = (SoundManager.sfxEnabled ? this.state.texts[2][3] + "(" + SoundManager.getVolume(true) + ")" : this.state.texts[2][4]);
                                break;
                            }
                            case 1: {
                                option = (SoundManager.musicEnabled ? this.state.texts[2][3] + "(" + SoundManager.getVolume(false) + ")" : this.state.texts[2][4]);
                                break;
                            }
                            case 2: {
                                option = (GameScreen.musicEnabled ? this.state.texts[2][3] : this.state.texts[2][4]);
                                break;
                            }
                            case 3: {
                                option = (UfoGameCanvas.instance.messageScrolling ? this.state.texts[2][3] : this.state.texts[2][4]);
                                break;
                            }
                            case 4: {
                                option = (UfoGameCanvas.instance.showHud ? this.state.texts[2][3] : this.state.texts[2][4]);
                                break;
                            }
                        }
                        // The setting is drawn 5 px plus one line height below the row top, under
                        // the shadowed title.
                        g.drawString(option, x + 3, y + (GameScreen.getLineHeight(this.state) + 2 + 3), 20);
                        break;
                    }
                    if (this.menu != GameScreen.getSoundMenu(this.state)) {
                        break;
                    }
                    // volume bar: one stripe per 5 volume steps, alternating colours
                    final int barY = y + 22;
                    final int barX = x + GameScreen.boldFont.stringWidth(this.label) + 10;
                    boolean white = true;
                    // Step n is drawn when the volume is at least 5n, so volume 50 draws steps 0
                    // to 10, which is 11 stripes. Each stripe is one pixel higher and one pixel
                    // wider than the one before, which builds a wedge. Colours alternate only
                    // across drawn stripes.
                    for (int step = 0; step < 20; ++step) {
                        // Channel 1 passes true, the same flag the options menu uses for its sfx
                        // volume.
                        if (SoundManager.getVolume(GameScreen.getSoundChannel(this.state) == 1) >= step * 5) {
                            if (white) {
                                g.setColor(16777215);
                            }
                            else {
                                g.setColor(0);
                            }
                            g.fillRect(barX, barY - step, step + 3, 1);
                            white = !white;
                        }
                    }
                    break;
                }
            }
            // Framed rows always end with boldFont set, whatever their case selected.
            g.setFont(GameScreen.boldFont);
        }
    }

    /**
     * Maps the selected creature's type to a powerTable row: 15 gives 0, 16 gives 1, any other
     * type gives 2.
     */
    private int sizeIndex() {
        switch (GameScreen.getSelectedCreature().type) {
            case 15: {
                return 0;
            }
            case 16: {
                return 1;
            }
            default: {
                return 2;
            }
        }
    }

    /**
     * The second line for type 6 and 12 rows: the health caption, then the health of unit kind
     * divided by 100 with its unit text. kind must index unitIdPool.
     */
    private String qualityText() {
        final Unit u = UfoGameCanvas.unitIdPool[this.kind];
        return this.state.texts[2][15] + " " + (u.health / 100) + this.state.texts[0][110];
    }

    /**
     * The type caption for item row kind, picked by column 0 as in the type-10 style-2 value. The
     * column-2 percent is added only when column 4 is non-zero and the menu is not type 16.
     */
    private String statusText() {
        String text = this.state.texts[0][104] + ": ";
        text = ((GameScreen.getItemTable()[this.kind][0] == 0) ? text + this.state.texts[0][53] : ((GameScreen.getItemTable()[this.kind][0] == 1) ? text + this.state.texts[0][54] : ((GameScreen.getItemTable()[this.kind][0] == 2) ? text + this.state.texts[0][55] : text + this.state.texts[0][114])));
        if (GameScreen.getItemTable()[this.kind][4] != 0 && this.menu.type != 16) {
            text = text + " (" + GameScreen.getItemTable()[this.kind][2] + "%)";
        }
        return text;
    }

    /**
     * line 0 gives the first line and 1 the second. Styles 5–8 have no second line, and unknown
     * styles give "".
     */
    private String labelText(final int line) {
        switch (this.style) {
            case 1: {
                if (line == 0) {
                    // Style 1: the label with the unit count, and below it the health caption with
                    // the average health percent.
                    return this.label + " (" + GameScreen.getUnitCount() + ")";
                }
                return this.state.texts[2][15] + " " + GameScreen.getAverageHealth() + "%";
            }
            case 2: {
                if (line == 0) {
                    return this.label;
                }
                // With no active item (a negative index), the second line is the current title
                // followed by a trailing space only.
                return GameScreen.getCurrentTitle(this.state) + " " + ((GameScreen.getActiveItem() < 0) ? "" : GameScreen.getItemTable()[GameScreen.getActiveItem()][2] + "%");
            }
            case 3: {
                if (line == 0) {
                    return this.label;
                }
                // Ends with a space because type-4 rows with style 3 draw the three region counts
                // right after this caption.
                return this.state.texts[2][14] + " ";
            }
            case 4: {
                if (line == 0) {
                    // A null event list counts as zero events, and picks texts[0][56] rather than
                    // texts[0][46] for the second line.
                    return this.label + " " + ((GameScreen.getEvents(this.state) != null) ? GameScreen.getEvents(this.state).size() : 0);
                }
                return (GameScreen.getEvents(this.state) != null && GameScreen.getEvents(this.state).size() > 0) ? this.state.texts[0][46] : this.state.texts[0][56];
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                if (line == 0) {
                    return this.label;
                }
                break;
            }
        }
        return "";
    }
}
