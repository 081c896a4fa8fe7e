/*
 * Runs the strategy layer between battles: a menu-driven screen that keeps the game clock,
 * research, recruiting, timed events, quests and save slots, and hands missions to the battle view
 * in UfoGameCanvas. keyPressed turns device actions into bit codes for handleKey, which switches
 * currentMenu through openScreen or the build*Menu methods. paint draws whatever currentMenu is.
 * update, called every frame, scrolls text and, at most once per real second through advanceClock,
 * runs one simulation step that can queue messages, events and recruits. Much of the state is
 * static (gameTime, itemTable, accumulator, the selection) and other classes read it through the
 * accessors at the end. The constructor needs UfoGameCanvas.instance and its images loaded,
 * initItemTable must run before resetState or loadGame, and saveGame and loadGame must keep one
 * field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{

    /**
     * Sizes fonts, rows and the list area from the device font and screen, loads the text tables,
     * and prepares the record store on first run. UfoGameCanvas.instance, its text loader and
     * images[76] must already exist when this runs.
     */
    public GameScreen()
    {
        keysEnabled = true;
        textPad = 1;
        heldCommand = 0;
        nextEventTime = 0L;
        // −1 tells update that no spawn has been scheduled yet. The first spawn check then only
        // schedules a spawn 864 000 000 ms (10 game days) ahead instead of rolling an event.
        nextSpawnTime = -1L;
        // The marquee fields stay −1 until the end of this constructor. While scrollDeadline is
        // −1, update leaves the marquee still.
        marqueeX = -1;
        marqueeWidth = -1;
        scrollMax = -1;
        scrollPos = 0;
        scrollDeadline = -1L;
        running = true;
        events = new Vector();
        // texts[0] to texts[5] come from text resources 0 to 5. In this class texts[0] feeds
        // messages and reports, texts[1] item descriptions by item row, texts[2] labels, texts[3]
        // and texts[5] the names of category 3 and category 2 items, and texts[4] the words shown
        // for categories and unit masks.
        texts = new String[6][];
        for(int a = 0; a < 6; a++)
            texts[a] = UfoGameCanvas.instance.loadTextLines((byte)a);

        // buildTutorialMenu lists tutorialNames[0..3], and each briefing appends tutorialTexts[4]
        // after the chosen tutorial's own text.
        tutorialNames = UfoGameCanvas.instance.loadTextLines(9);
        tutorialTexts = UfoGameCanvas.instance.loadTextLines(10);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // lineHeight is cast to byte, so the font height must stay under 128 px.
        lineHeight = (byte)boldFont.getHeight();
        // Centres the header text in the frame image: when images[76] is taller than a text line
        // plus 2 px, half the spare height becomes the padding. For example, a 20 px image and a
        // 12 px font give (20 − 12 − 2) / 2 = 3.
        if(lineHeight + 2 < UfoGameCanvas.images[76].getHeight())
            textPad = (UfoGameCanvas.images[76].getHeight() - lineHeight - 2) / 2;
        textColor = 0xffffff;
        highlightColor = 0xff00ff;
        screenWidth = UfoGameCanvas.instance.getWidth();
        screenHeight = UfoGameCanvas.instance.getHeight();
        // The list area starts below the header (one line, padding above and below, 2 px) and ends
        // above the soft-key strip of one line plus 4 px; listHeight is the space between. For
        // example, font 12 and pad 3 on a 208 px screen give 20 to 192, so 172 px.
        listTop = lineHeight + textPad * 2 + 2;
        listBottom = screenHeight - lineHeight - 4;
        // Each list row holds two text lines plus 4 px, but never less than minRowHeight + 2 = 30
        // px; a 12 px font gives 28, which is raised to 30.
        rowHeight = (byte)(lineHeight * 2 + 4);
        listHeight = listBottom - listTop;
        minRowHeight = 28;
        if(rowHeight < minRowHeight + 2)
            rowHeight = (byte)(minRowHeight + 2);
        // A missing record 1 marks a first run: records 1 to 7 are created as one zero byte each.
        // Later code treats a one-byte record as empty: save slots 1 to 5 need more than one byte,
        // settings record 6 is rewritten while it has length 1, and record 7 starts with no
        // tutorial bits set.
        if(UfoGameCanvas.loadRecord(1) == null)
        {
            for(int a = 1; a < 8; a++)
                UfoGameCanvas.saveRecord(a, new byte[1]);

        }
        // A fresh one-byte settings record gets the current defaults written; otherwise its six
        // stored bytes are applied.
        if(UfoGameCanvas.loadRecord(6).length == 1)
            saveSettings();
        else
            loadSettings();
        // enemyItemBits[row][difficulty] holds the bit masks read by applyItemBits. Rows go by unit
        // type (19 → 0, 18 → 1, 20 → 2), and columns by the difficulty createUnits passes (0 to
        // 4).
        enemyItemBits = new int[3][5];
        enemyItemBits[0] = (new int[] {
            128, 128, 144, 18, 18
        });
        enemyItemBits[1] = (new int[] {
            0, 0, 36, 72, 8
        });
        enemyItemBits[2] = (new int[] {
            0, 0, 0, 1, 0
        });
        // The marquee runs between the left and right soft-key labels texts[2][1] and texts[2][7].
        // It starts 6 px after the wider label, and its width is what remains after both labels
        // and 12 px. For example, a 176 px screen with two 40 px labels gives x 46 and width 84.
        int footerWidth = smallFont.stringWidth(texts[2][1] + texts[2][7]);
        marqueeX = Math.max(smallFont.stringWidth(texts[2][1]), smallFont.stringWidth(texts[2][7])) + 6;
        marqueeWidth = screenWidth - footerWidth - 12;
        // Scrolling starts only when "* " plus texts[0][15] is wider than that gap: scrollMax
        // becomes the text width, and scrollDeadline 0 lets the first update step it. Narrower
        // text stays still because scrollDeadline remains −1.
        if(marqueeWidth < smallFont.stringWidth("* " + texts[0][15]))
        {
            scrollMax = smallFont.stringWidth("* " + texts[0][15]);
            scrollDeadline = 0L;
        }
    }

    /**
     * Replaces UfoGameCanvas.backgroundImage with a mutable copy and draws the IMAGE_ALLOCATE tile
     * over it, column by column from x 0 and row by row from y 0. Tiles at the right and bottom
     * edges are cut off by the image bounds. For example, a 176 × 208 background with a 32 × 32
     * tile takes 6 columns of 7 tiles.
     */
    public final void tileBackground()
    {
        Image image = null;
        Graphics g = null;
		// Image.createImage(width, height) gives a mutable image, and getGraphics only works on
		// mutable images, so the loaded background is first copied into one.
		image = Image.createImage(UfoGameCanvas.backgroundImage.getWidth(), UfoGameCanvas.backgroundImage.getHeight());

		g = image.getGraphics();
        g.drawImage(UfoGameCanvas.backgroundImage, 0, 0, 20);
		// From here on, paint and every other drawing use the copy.
		UfoGameCanvas.backgroundImage = null;
		UfoGameCanvas.backgroundImage = image;

        int x = 0;
        while(x < image.getWidth())
        {
            for(int y = 0; y < image.getHeight(); y += UfoGameCanvas.images[UfoGameCanvas.IMAGE_ALLOCATE].getHeight())
                g.drawImage(UfoGameCanvas.images[UfoGameCanvas.IMAGE_ALLOCATE], x, y, 20);

            x += UfoGameCanvas.images[UfoGameCanvas.IMAGE_ALLOCATE].getWidth();
        }

        return;
    }

    /**
     * Sets bit 1 << bit (1, 2, 4 or 8) in the first byte of record 7 for tutorials 0 to 3 and
     * stores the single byte back; any other value stores the byte unchanged. Record 7 must
     * already hold a byte, which the constructor creates on first run.
     */
    private void markTutorialDone(int  bit)
    {
        byte bits = UfoGameCanvas.loadRecord(7)[0];
        switch(bit)
        {
        case 0:
            bits = (byte)(bits | 1);
            break;

        case 1:
            bits = (byte)(bits | 2);
            break;

        case 2:
            bits = (byte)(bits | 4);
            break;

        case 3:
            bits = (byte)(bits | 8);
            break;

        default:
            break;
        }
        UfoGameCanvas.saveRecord(7, new byte[] {
            bits
        });
    }

    /**
     * Stores six bytes in record 6, in the order loadSettings reads them: the two SoundManager
     * switches, this class's musicEnabled, the canvas messageScrolling flag, then the volumes from
     * getVolume(true) and getVolume(false), each cast to a byte.
     */
    private void saveSettings()
    {
        byte data[] = new byte[6];
        data[0] = (byte)(SoundManager.sfxEnabled ? 1 : 0);
        data[1] = (byte)(SoundManager.musicEnabled ? 1 : 0);
        data[2] = (byte)(musicEnabled ? 1 : 0);
        data[3] = (byte)(UfoGameCanvas.instance.messageScrolling ? 1 : 0);
        data[4] = (byte)(SoundManager.getVolume(true));
		data[5] = (byte)(SoundManager.getVolume(false));
        UfoGameCanvas.saveRecord(6, data);
    }

    /**
     * Reads record 6 in the order saveSettings writes it and expects all six bytes. The
     * constructor only calls it once the record has grown past its one-byte placeholder. Each flag
     * is true only for the exact value 1.
     */
    private void loadSettings()
    {
        byte data[] = UfoGameCanvas.loadRecord(6);
        SoundManager.sfxEnabled = data[0] == 1;
        SoundManager.musicEnabled = data[1] == 1;
        musicEnabled = data[2] == 1;
        UfoGameCanvas.instance.messageScrolling = data[3] == 1;
        SoundManager.setVolume(true, data[4]);
		SoundManager.setVolume(false, data[5]);
    }

    /**
     * Builds the 45 item rows. The columns read in this class are: 0 category (0, 1, 2 or 3; it
     * picks the name table in itemName), 1 index within that category, 2 research progress (100 =
     * done), 3 unit mask (1, 2, 4 as in kindMask), 4 research rate (see researchCosts), 5 slot
     * mask (1, 2, 4 for slotType 0, 1, 2), 7 available flag, 8 unlock requirement (1..99
     * regionStateCounts[0] minimum, 100..107 a tag cleared by findSlotWith), 9 prerequisite row, 10
     * minimum score, 11 minimum unit level.
     */
    private void initItemTable()
    {
        itemTable = new byte[45][];
        // Rows 0 to 20 leave column 0 at 0, so they are category 0. Rows 21 to 27 are category 1,
        // rows 28 to 31 category 2 and rows 32 to 44 category 3. Column 6 repeats the row index.
        itemTable[0] = new byte[12];
        // A row that starts at progress 100, with rate −1 and column 7 = 1, is usable from the
        // first day. Screen 7 lists only rows below 100, so such a row is never offered for
        // research.
        itemTable[0][2] = 100;
        itemTable[0][3] = 7;
        itemTable[0][4] = -1;
        itemTable[0][5] = 1;
        itemTable[0][7] = 1;
        itemTable[1] = new byte[12];
        itemTable[1][1] = 1;
        itemTable[1][2] = 100;
        itemTable[1][3] = 1;
        itemTable[1][4] = -1;
        itemTable[1][5] = 1;
        itemTable[1][6] = 1;
        itemTable[1][7] = 1;
        itemTable[2] = new byte[12];
        itemTable[2][1] = 2;
        itemTable[2][3] = 1;
        itemTable[2][4] = 2;
        itemTable[2][5] = 1;
        itemTable[2][6] = 2;
        // Requirement 127 goes through the default branch of the unlock pass in update, so this
        // row needs regionStateCounts[0] of at least 127 to unlock there.
        itemTable[2][8] = 127;
        itemTable[3] = new byte[12];
        itemTable[3][1] = 3;
        itemTable[3][3] = 1;
        itemTable[3][4] = 2;
        itemTable[3][5] = 1;
        itemTable[3][6] = 3;
        // Column 9 = 32 makes row 32 a prerequisite: the unlock pass waits until row 32 is
        // available and fully researched. Column 11 = 2 means tryEquip accepts this row only for
        // units of level 2 or more.
        itemTable[3][9] = 32;
        itemTable[3][11] = 2;
        itemTable[4] = new byte[12];
        itemTable[4][1] = 4;
        itemTable[4][2] = 100;
        itemTable[4][3] = 2;
        itemTable[4][4] = -1;
        itemTable[4][5] = 1;
        itemTable[4][6] = 4;
        itemTable[4][7] = 1;
        itemTable[5] = new byte[12];
        itemTable[5][1] = 5;
        itemTable[5][2] = 100;
        itemTable[5][3] = 4;
        itemTable[5][4] = -1;
        itemTable[5][5] = 1;
        itemTable[5][6] = 5;
        itemTable[5][7] = 1;
        itemTable[6] = new byte[12];
        itemTable[6][1] = 6;
        itemTable[6][3] = 1;
        itemTable[6][4] = 5;
        itemTable[6][5] = 1;
        itemTable[6][6] = 6;
        itemTable[6][9] = 33;
        itemTable[6][11] = 1;
        itemTable[7] = new byte[12];
        itemTable[7][1] = 7;
        itemTable[7][3] = 4;
        itemTable[7][4] = 3;
        itemTable[7][5] = 1;
        itemTable[7][6] = 7;
        // This row has both a column 8 minimum between 1 and 99 (here 9) and a prerequisite, so it
        // needs regionStateCounts[0] of at least 9 and row 32 done.
        itemTable[7][8] = 9;
        itemTable[7][9] = 32;
        itemTable[7][11] = 2;
        itemTable[8] = new byte[12];
        itemTable[8][1] = 8;
        itemTable[8][3] = 2;
        itemTable[8][4] = 3;
        itemTable[8][5] = 1;
        itemTable[8][6] = 8;
        itemTable[8][9] = 32;
        itemTable[8][11] = 1;
        itemTable[9] = new byte[12];
        itemTable[9][1] = 9;
        itemTable[9][3] = 1;
        itemTable[9][4] = 1;
        itemTable[9][5] = 1;
        itemTable[9][6] = 9;
        itemTable[9][7] = 1;
        itemTable[9][11] = 3;
        itemTable[10] = new byte[12];
        itemTable[10][1] = 10;
        itemTable[10][3] = 2;
        itemTable[10][4] = 5;
        itemTable[10][5] = 1;
        itemTable[10][6] = 10;
        itemTable[10][9] = 33;
        itemTable[10][11] = 2;
        itemTable[11] = new byte[12];
        itemTable[11][1] = 11;
        itemTable[11][3] = 1;
        itemTable[11][4] = 1;
        itemTable[11][5] = 1;
        itemTable[11][6] = 11;
        itemTable[11][7] = 1;
        itemTable[11][11] = 3;
        itemTable[12] = new byte[12];
        itemTable[12][1] = 12;
        itemTable[12][3] = 1;
        itemTable[12][4] = 5;
        itemTable[12][5] = 1;
        itemTable[12][6] = 12;
        itemTable[12][9] = 32;
        itemTable[12][11] = 4;
        itemTable[13] = new byte[12];
        itemTable[13][1] = 13;
        itemTable[13][3] = 2;
        itemTable[13][4] = 4;
        itemTable[13][5] = 1;
        itemTable[13][6] = 13;
        itemTable[13][9] = 43;
        itemTable[13][11] = 4;
        itemTable[14] = new byte[12];
        itemTable[14][1] = 14;
        itemTable[14][3] = 1;
        itemTable[14][4] = 4;
        itemTable[14][5] = 1;
        itemTable[14][6] = 14;
        itemTable[14][9] = 33;
        itemTable[14][11] = 5;
        itemTable[15] = new byte[12];
        itemTable[15][1] = 15;
        itemTable[15][3] = 4;
        itemTable[15][4] = 3;
        itemTable[15][5] = 1;
        itemTable[15][6] = 15;
        itemTable[15][8] = 15;
        itemTable[15][11] = 6;
        itemTable[16] = new byte[12];
        itemTable[16][1] = 16;
        itemTable[16][3] = 4;
        itemTable[16][4] = 8;
        itemTable[16][5] = 1;
        itemTable[16][6] = 16;
        itemTable[16][9] = 43;
        itemTable[16][11] = 7;
        itemTable[17] = new byte[12];
        itemTable[17][1] = 17;
        itemTable[17][3] = 4;
        itemTable[17][4] = 7;
        itemTable[17][5] = 1;
        itemTable[17][6] = 17;
        itemTable[17][9] = 33;
        itemTable[17][11] = 5;
        itemTable[18] = new byte[12];
        itemTable[18][1] = 18;
        itemTable[18][3] = 7;
        itemTable[18][4] = 3;
        itemTable[18][5] = 2;
        itemTable[18][6] = 18;
        itemTable[18][7] = 1;
        itemTable[18][11] = 2;
        itemTable[19] = new byte[12];
        itemTable[19][1] = 19;
        itemTable[19][3] = 7;
        itemTable[19][4] = 8;
        itemTable[19][5] = 2;
        itemTable[19][6] = 19;
        itemTable[19][8] = 5;
        itemTable[19][11] = 4;
        itemTable[20] = new byte[12];
        itemTable[20][1] = 20;
        itemTable[20][3] = 7;
        itemTable[20][4] = 7;
        itemTable[20][5] = 2;
        itemTable[20][6] = 20;
        itemTable[20][9] = 33;
        itemTable[20][11] = 5;
        itemTable[21] = new byte[12];
        // Category 1 rows have slot mask 2, so they fit slotType 1 only. Their equip id is column
        // 1 + 32, which findItemSlot maps back by subtracting 32.
        itemTable[21][0] = 1;
        itemTable[21][2] = 100;
        itemTable[21][3] = 7;
        itemTable[21][4] = -1;
        itemTable[21][5] = 2;
        itemTable[21][6] = 21;
        itemTable[21][7] = 1;
        itemTable[22] = new byte[12];
        itemTable[22][0] = 1;
        itemTable[22][1] = 1;
        itemTable[22][3] = 7;
        itemTable[22][4] = 2;
        itemTable[22][5] = 2;
        itemTable[22][6] = 22;
        itemTable[22][7] = 1;
        itemTable[22][8] = 2;
        itemTable[23] = new byte[12];
        itemTable[23][0] = 1;
        itemTable[23][1] = 2;
        itemTable[23][2] = 100;
        itemTable[23][3] = 7;
        itemTable[23][4] = -1;
        itemTable[23][5] = 2;
        itemTable[23][6] = 23;
        itemTable[23][7] = 1;
        itemTable[24] = new byte[12];
        itemTable[24][0] = 1;
        itemTable[24][1] = 3;
        itemTable[24][3] = 7;
        itemTable[24][4] = 5;
        itemTable[24][5] = 2;
        itemTable[24][6] = 24;
        // Rows tagged 100 (24, 25, 43 and 44) are cleared one per won kind 100 mission, in row
        // order, by findSlotWith in buildResultMenu.
        itemTable[24][8] = 100;
        itemTable[25] = new byte[12];
        itemTable[25][0] = 1;
        itemTable[25][1] = 4;
        itemTable[25][3] = 7;
        itemTable[25][4] = 6;
        itemTable[25][5] = 2;
        itemTable[25][6] = 25;
        itemTable[25][8] = 100;
        itemTable[26] = new byte[12];
        itemTable[26][0] = 1;
        itemTable[26][1] = 5;
        itemTable[26][2] = 100;
        itemTable[26][3] = 7;
        itemTable[26][4] = -1;
        itemTable[26][5] = 2;
        itemTable[26][6] = 26;
        itemTable[26][7] = 1;
        itemTable[27] = new byte[12];
        itemTable[27][0] = 1;
        itemTable[27][1] = 6;
        itemTable[27][3] = 7;
        itemTable[27][4] = 12;
        itemTable[27][5] = 2;
        itemTable[27][6] = 27;
        itemTable[27][7] = 1;
        // slotOffset marks the first category 2 row. armorLevel n corresponds to row 28 + n in
        // findItemSlot, tryEquip and assignItems, so rows 28 to 31 match armorLevel 0 to 3.
        slotOffset = 28;
        itemTable[28] = new byte[12];
        itemTable[28][0] = 2;
        itemTable[28][2] = 100;
        itemTable[28][3] = 7;
        itemTable[28][4] = -1;
        itemTable[28][5] = 4;
        itemTable[28][6] = 28;
        itemTable[28][7] = 1;
        itemTable[29] = new byte[12];
        itemTable[29][0] = 2;
        itemTable[29][1] = 1;
        itemTable[29][2] = 100;
        itemTable[29][3] = 7;
        itemTable[29][4] = -1;
        itemTable[29][5] = 4;
        itemTable[29][6] = 29;
        itemTable[29][7] = 1;
        itemTable[30] = new byte[12];
        itemTable[30][0] = 2;
        itemTable[30][1] = 2;
        itemTable[30][3] = 7;
        itemTable[30][4] = 5;
        itemTable[30][5] = 4;
        itemTable[30][6] = 30;
        itemTable[30][8] = 8;
        itemTable[30][11] = 3;
        itemTable[31] = new byte[12];
        itemTable[31][0] = 2;
        itemTable[31][1] = 3;
        itemTable[31][3] = 7;
        itemTable[31][4] = 6;
        itemTable[31][5] = 4;
        itemTable[31][6] = 31;
        itemTable[31][10] = 10;
        itemTable[31][11] = 6;
        itemTable[32] = new byte[12];
        // Category 3 rows leave column 3 at 0, so the unit-mask test in tryEquip, assignItems and
        // screen 16 never passes for them; they are only researched and unlocked.
        itemTable[32][0] = 3;
        itemTable[32][4] = 3;
        itemTable[32][5] = 4;
        itemTable[32][6] = 32;
        itemTable[32][8] = 6;
        itemTable[33] = new byte[12];
        itemTable[33][0] = 3;
        itemTable[33][1] = 1;
        itemTable[33][4] = 7;
        itemTable[33][5] = 4;
        itemTable[33][6] = 33;
        itemTable[33][8] = 13;
        itemTable[34] = new byte[12];
        itemTable[34][0] = 3;
        itemTable[34][1] = 2;
        // A negative rate uses the cheaper cost formula: −3 costs 2 592 000 per point, one tenth
        // of the 25 920 000 that rate 2 costs.
        itemTable[34][4] = -3;
        itemTable[34][5] = 4;
        itemTable[34][6] = 34;
        // Tags 103 to 107 on rows 34 to 38 match column 1 of the enemyStates rows, so update
        // unlocks each of these rows when its enemyStates row is triggered.
        itemTable[34][8] = 103;
        itemTable[35] = new byte[12];
        itemTable[35][0] = 3;
        itemTable[35][1] = 3;
        itemTable[35][4] = -3;
        itemTable[35][5] = 4;
        itemTable[35][6] = 35;
        itemTable[35][8] = 104;
        itemTable[36] = new byte[12];
        itemTable[36][0] = 3;
        itemTable[36][1] = 4;
        itemTable[36][4] = -3;
        itemTable[36][5] = 4;
        itemTable[36][6] = 36;
        itemTable[36][8] = 105;
        itemTable[37] = new byte[12];
        itemTable[37][0] = 3;
        itemTable[37][1] = 5;
        itemTable[37][4] = -3;
        itemTable[37][5] = 4;
        itemTable[37][6] = 37;
        itemTable[37][8] = 106;
        itemTable[38] = new byte[12];
        itemTable[38][0] = 3;
        itemTable[38][1] = 6;
        itemTable[38][4] = -3;
        itemTable[38][5] = 4;
        itemTable[38][6] = 38;
        itemTable[38][8] = 107;
        itemTable[39] = new byte[12];
        itemTable[39][0] = 3;
        itemTable[39][1] = 7;
        itemTable[39][4] = -2;
        itemTable[39][5] = 4;
        itemTable[39][6] = 39;
        itemTable[39][8] = 1;
        itemTable[40] = new byte[12];
        itemTable[40][0] = 3;
        itemTable[40][1] = 8;
        itemTable[40][4] = -10;
        itemTable[40][5] = 4;
        itemTable[40][6] = 40;
        // Tag 101 is cleared when stage 2 begins. Row 40 has no prerequisite or minimum score, so
        // it then unlocks in the same tick.
        itemTable[40][8] = 101;
        itemTable[41] = new byte[12];
        itemTable[41][0] = 3;
        itemTable[41][1] = 9;
        itemTable[41][4] = 2;
        itemTable[41][5] = 4;
        itemTable[41][6] = 41;
        // Row 41 needs row 40 researched and a score of at least 10.
        itemTable[41][9] = 40;
        itemTable[41][10] = 10;
        itemTable[42] = new byte[12];
        itemTable[42][0] = 3;
        itemTable[42][1] = 10;
        itemTable[42][4] = 2;
        itemTable[42][5] = 4;
        itemTable[42][6] = 42;
        itemTable[42][8] = 102;
        itemTable[42][9] = 40;
        itemTable[43] = new byte[12];
        itemTable[43][0] = 3;
        itemTable[43][1] = 11;
        itemTable[43][4] = 6;
        itemTable[43][5] = 4;
        itemTable[43][6] = 43;
        itemTable[43][8] = 100;
        itemTable[44] = new byte[12];
        itemTable[44][0] = 3;
        itemTable[44][1] = 12;
        itemTable[44][4] = 6;
        itemTable[44][5] = 4;
        itemTable[44][6] = 44;
        itemTable[44][8] = 100;
        // Cost of one research point in accumulator units. A positive rate costs 15 × rate × 864
        // 000; for example, rate 2 gives 25 920 000, which is 7.2 game hours at researchSpeed 100. A
        // negative rate costs |rate| × 864 000; for example, −3 gives 2 592 000. Rate 0 gives 0
        // and marks a row that cannot be researched. The product is int and fits for every byte
        // rate (15 × 127 × 864 000 ≈ 1.65e9).
        researchCosts = new long[itemTable.length];
        for(int a = 0; a < researchCosts.length; a++)
            if(itemTable[a][4] != 0)
            {
                if(itemTable[a][4] > 0)
                    researchCosts[a] = 15 * itemTable[a][4] * 864000;
                else
                    researchCosts[a] = -itemTable[a][4] * 864000;
            } else
            {
                researchCosts[a] = 0L;
            }

        // enemyStates rows: column 0 a type code, column 1 the item tag that update clears with
        // findSlotWith, column 2 the trigger and column 3 the done flag. update acts on a row once
        // column 2 is 1 and column 3 is still 0. Only columns 2 and 3 go into a save.
        UfoGameCanvas.instance.enemyStates = new byte[5][4];
        UfoGameCanvas.instance.enemyStates[0] = (new byte[] {
            18, 106, 0, 0
        });
        UfoGameCanvas.instance.enemyStates[1] = (new byte[] {
            19, 105, 0, 0
        });
        UfoGameCanvas.instance.enemyStates[2] = (new byte[] {
            20, 107, 0, 0
        });
        UfoGameCanvas.instance.enemyStates[3] = (new byte[] {
            21, 103, 0, 0
        });
        UfoGameCanvas.instance.enemyStates[4] = (new byte[] {
            22, 104, 0, 0
        });
        // questTable columns as read by update and buildResultMenu: 0 quest id, 1 id of a quest
        // that must be completed first (−1 for none), 2 event kind, 4 item row that must be
        // researched (0 for none), 5 minimum score (0 for none), 6 started flag, 7 completed flag,
        // 8 and 9 the first and second text ids handed to the event. Only columns 6 and 7 are
        // saved.
        questTable = new byte[2][10];
        questTable[0] = (new byte[] {
            0, -1, 108, 10, 40, 0, 0, 0, 13, 14
        });
        // Quest 1 can start only after quest 0 is completed. Quest 0 completes when its kind 111
        // mission is won.
        questTable[1] = (new byte[] {
            1, 0, 109, 0, 0, 0, 0, 0, 15, 6
        });
        // recentIds keeps the last three ids pushed by pushRecent, newest first, so pickEntry and
        // the liberation pick can skip them; −1 marks an empty place.
        recentIds = new byte[3];
        for(int a = 0; a < recentIds.length; a++)
            recentIds[a] = -1;

    }

    /**
     * Puts the campaign back to its starting state: a fixed start moment in calendar and
     * startTime, every title at its initialRegionStates value with no role and no timers, minute
     * steps, stage 1 and no messages. It leaves gameTime, the item table and events alone;
     * initItemTable rebuilds the table, and gameTime takes startTime when the first mission
     * starts.
     */
    private void resetState()
    {
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2054);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 10);
        calendar.set(Calendar.HOUR, 7);
        calendar.set(Calendar.MINUTE, 15);
        // startTime is read back when the first mission starts, and gameTime is set to it there.
        startTime = calendar.getTime().getTime();
        // One row per title: 0 state counted by countRegions (0..2, starting from initialRegionStates), 1
        // role, 2 role finished, 3 set while an event of kind 4 or 5 holds the slot. The timers
        // hold role start and end, −1 when unset.
        regionStates = new byte[UfoGameCanvas.titles.length][4];
        regionTimers = new long[UfoGameCanvas.titles.length][2];
        for(int a = 0; a < UfoGameCanvas.titles.length; a++)
        {
            regionStates[a][0] = initialRegionStates[a];
            regionStates[a][1] = 0;
            regionStates[a][2] = 0;
            regionStates[a][3] = 0;
            regionTimers[a][0] = -1L;
            regionTimers[a][1] = -1L;
        }

        // unitCount −1 is below 13, so the first simulated tick recounts the pool. missingKind −1
        // lets recruits be picked by chance until updateUnitValues finds a kind with no unit.
        timeUnit = 0;
        assignmentsRunning = false;
        unitCount = -1;
        lastClockTick = 0L;
        menuStack = null;
        averageHealth = 0;
        messageCount = 0;
        stage = 1;
        eventCount = 0;
        messages = null;
        messageCodes = null;
        missingKind = -1;
        score = 0;
    }

    /**
     * Writes the whole game to record 'slot'. The layout, which loadGame must read in exactly this
     * order, is: long gameTime, int missionsWon, int soldiersLost, long nextEventTime, long
     * nextSpawnTime, byte activeItem, long accumulator, byte stage, byte eventCount, short score.
     * Then, per title, two timer longs and four state bytes. Then, per quest, columns 6 and 7.
     * Then, per enemyStates row, columns 2 and 3. Then the item table as row count, row width and
     * all cells. Then, per level, columns 2 and 3. Then the event count (or −1) with 8+4+4+4 bytes
     * each. Then the unit count (or −1) with each unit's own data. Changing any field means
     * changing both methods and makes older records unreadable.
     */
    private void saveGame(int  slot)
    {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        DataOutputStream outputstream = new DataOutputStream(bytestream);
        try
        {
            // gameTime must stay the first eight bytes: buildSlotMenu reads only this long to
            // label the slot with the in-game date.
            outputstream.writeLong(gameTime);
            outputstream.writeInt(missionsWon);
            outputstream.writeInt(soldiersLost);
            outputstream.writeLong(nextEventTime);
            outputstream.writeLong(nextSpawnTime);
            outputstream.writeByte(activeItem);
            outputstream.writeLong(accumulator);
            outputstream.writeByte(stage);
            outputstream.writeByte(eventCount);
            outputstream.writeShort(score);
            for(int a = 0; a < UfoGameCanvas.titles.length; a++)
            {
                outputstream.writeLong(regionTimers[a][0]);
                outputstream.writeLong(regionTimers[a][1]);
                outputstream.writeByte(regionStates[a][0]);
                outputstream.writeByte(regionStates[a][1]);
                outputstream.writeByte(regionStates[a][2]);
                outputstream.writeByte(regionStates[a][3]);
            }

            for(int a = 0; a < questTable.length; a++)
            {
                outputstream.writeByte(questTable[a][6]);
                outputstream.writeByte(questTable[a][7]);
            }

            for(int a = 0; a < UfoGameCanvas.instance.enemyStates.length; a++)
            {
                outputstream.writeByte(UfoGameCanvas.instance.enemyStates[a][2]);
                outputstream.writeByte(UfoGameCanvas.instance.enemyStates[a][3]);
            }

            // The row count 45 and the width 12 both fit a byte. loadGame sizes the new table from
            // these two bytes, so a changed table shape still reads back.
            outputstream.writeByte(itemTable.length);
            outputstream.writeByte(itemTable[0].length);
            for(int a = 0; a < itemTable.length; a++)
            {
                for(int b = 0; b < itemTable[a].length; b++)
                    outputstream.writeByte(itemTable[a][b]);

            }

            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
            {
                outputstream.writeByte(UfoGameCanvas.levelIndex[a][2]);
                outputstream.writeByte(UfoGameCanvas.levelIndex[a][3]);
            }

            // An event list written as −1 (no list) and one written as 0 read back the same way,
            // because loadGame only reads entries for a positive count.
            if(events != null)
            {
                outputstream.writeByte(events.size());
                for(int a = 0; a < events.size(); a++)
                {
                    Message m;
                    outputstream.writeLong((m = (Message)events.elementAt(a)).timestamp);
                    outputstream.writeInt(m.xPos);
                    outputstream.writeInt(m.yPos);
                    // Per event: kind, then the second text id, the first text id and the last
                    // byte, which is the order loadGame passes them to the Message constructor.
                    outputstream.writeByte(m.kind);
                    outputstream.writeByte(m.secondTextId);
                    outputstream.writeByte(m.firstTextId);
                    outputstream.writeByte(m.textLang);
                }

            } else
            {
                outputstream.writeByte(-1);
            }
            if(UfoGameCanvas.unitIdPool == null)
            {
                outputstream.writeByte(-1);
            } else
            {
                // Counts only the leading run of non-null entries. The pool is kept packed from
                // index 0 (see the compaction in buildResultMenu), so this equals the number of
                // units.
                int count = 0;
                for(int a = 0; a < UfoGameCanvas.unitIdPool.length && UfoGameCanvas.unitIdPool[a] != null; a++)
                    count++;

                outputstream.writeByte(count);
                for(int a = 0; a < count; a++)
                    UfoGameCanvas.unitIdPool[a].write(outputstream);

            }
        }
        catch(Exception e) { }
        // An exception stops the writing; the bytes already in the buffer are still stored when
        // there are any.
        byte data[] = null;
        if((data = bytestream.toByteArray()).length > 0)
            UfoGameCanvas.saveRecord(slot, data);
    }

    /**
     * Rebuilds a saved game from record 'slot'. It reloads the level table, rebuilds the item
     * table and default state, then overwrites them field by field in saveGame's order, replaces
     * the event list and the unit pool, resumes the last music and opens the command screen (4).
     */
    private void loadGame(int  slot)
    {
        byte data[] = UfoGameCanvas.loadRecord(slot);
        ByteArrayInputStream bytestream = new ByteArrayInputStream(data);
        DataInputStream inputstream = new DataInputStream(bytestream);
        // Defaults are restored before reading, so anything the record does not reach keeps its
        // fresh value.
        UfoGameCanvas.instance.loadLevelIndex(false);
        initItemTable();
        resetState();
        // An exception ends the reading early. Fields not reached keep the defaults set above, and
        // the command screen still opens.
        try
        {
            gameTime = inputstream.readLong();
            missionsWon = inputstream.readInt();
            soldiersLost = inputstream.readInt();
            nextEventTime = inputstream.readLong();
            nextSpawnTime = inputstream.readLong();
            activeItem = inputstream.readByte();
            accumulator = inputstream.readLong();
            stage = inputstream.readByte();
            eventCount = inputstream.readByte();
            score = inputstream.readShort();
            for(int a = 0; a < UfoGameCanvas.titles.length; a++)
            {
                regionTimers[a][0] = inputstream.readLong();
                regionTimers[a][1] = inputstream.readLong();
                regionStates[a][0] = inputstream.readByte();
                regionStates[a][1] = inputstream.readByte();
                regionStates[a][2] = inputstream.readByte();
                regionStates[a][3] = inputstream.readByte();
            }

            for(int a = 0; a < questTable.length; a++)
            {
                questTable[a][6] = inputstream.readByte();
                questTable[a][7] = inputstream.readByte();
            }

            for(int a = 0; a < UfoGameCanvas.instance.enemyStates.length; a++)
            {
                UfoGameCanvas.instance.enemyStates[a][2] = inputstream.readByte();
                UfoGameCanvas.instance.enemyStates[a][3] = inputstream.readByte();
            }

            itemTable = null;
            // Java evaluates array dimensions left to right, so the first byte read is the row
            // count and the second the row width, as saveGame wrote them.
            itemTable = new byte[inputstream.readByte()][inputstream.readByte()];
            for(int a = 0; a < itemTable.length; a++)
            {
                for(int b = 0; b < itemTable[a].length; b++)
                    itemTable[a][b] = inputstream.readByte();

            }

            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
            {
                UfoGameCanvas.levelIndex[a][2] = inputstream.readByte();
                UfoGameCanvas.levelIndex[a][3] = inputstream.readByte();
            }

            // The old list is emptied and replaced, so events of the game in memory do not carry
            // over into the loaded one.
            events.removeAllElements();
            events = null;
            events = new Vector();
            byte count = 0;
            if((count = inputstream.readByte()) > 0)
            {
                for(int a = 0; a < count; a++)
                {
                    // The timestamp comes first in the record but is the fifth constructor
                    // argument, so it is read into a local first. The other reads happen in
                    // argument order, left to right.
                    long timestamp = inputstream.readLong();
                    events.addElement(new Message(this, inputstream.readInt(), inputstream.readInt(), inputstream.readByte(), timestamp, inputstream.readByte(), inputstream.readByte(), inputstream.readByte()));
                }

            }
            UfoGameCanvas.unitIdPool = null;
            // The pool always gets 20 places, and loaded units fill it from index 0. This keeps it
            // packed, as the pool scans expect.
            UfoGameCanvas.unitIdPool = new Unit[20];
            if((count = inputstream.readByte()) > 0)
            {
                for(int a = 0; a < count; a++)
                    UfoGameCanvas.unitIdPool[a] = Unit.read(inputstream);

            }
        }
        catch(Exception e) { }
        SoundManager.stop();
        SoundManager.play(SoundManager.lastSoundId, -1);
        // resetState set lastClockTick to 0, so the update below performs a clock step at once and
        // processes the restored state before the first frame.
        currentMenu = openScreen((byte)4, true);
        update();
    }

    /**
     * Returns from a level. pause opens the pause menu. During a tutorial, trigger 1 records
     * that tutorial's bit in record 7. Otherwise −100, −99 and 1 to 3 build the result screen, and
     * any other trigger asks texts[2][43] with style 7.
     */
    public final void openMenu(boolean  pause, byte  trigger)
    {
        loading = false;
        if(pause)
        {
            // Pausing switches to the start music. Resuming from the pause menu stops it and
            // returns to the battle.
            currentMenu = buildPauseMenu();
            SoundManager.stop();
            SoundManager.play(SoundManager.musicStartId, -1);
        } else
        {
            if(inTutorial)
            {
                if(trigger == 1)
                    markTutorialDone(tutorialIndex);
                returnToMain();
                UfoGameCanvas.instance.clearUnits();
            } else
            {
                switch(trigger)
                {
                default:
                    currentMenu = buildConfirmMenu(texts[2][43], 7);
                    break;

                case -100:
                case -99:
                case 1:
                case 2:
                case 3:
                    SoundManager.stop();
                    SoundManager.play(SoundManager.lastSoundId, -1);
                    currentMenu = buildResultMenu(trigger);
                    break;
                }
            }
        }
        // Every path ends in the menu state, so paint and keys go to this screen until the pause
        // menu resumes the battle.
        UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_MENU;
    }

    /**
     * Gives an enemy the items encoded in enemyItemBits for its type and difficulty. Every caller
     * passes type 18, 19 or 20 and a difficulty of 0 to 4. Bits 1, 2, 4, 8 and 0x80 each add one
     * fixed slot. Of 0x10, 0x20 and 0x40 only the first set one chooses the skill. For example,
     * 144 (0x80|0x10) gives slot 8 and skill 1, and 72 (0x40|0x08) gives slot 17 and skill 3.
     */
    private void applyItemBits(int  difficulty, Unit  unit)
    {
        int levelRow = -1;
        switch(unit.type)
        {
        case 18:
            levelRow = 1;
            break;

        case 19:
            levelRow = 0;
            break;

        case 20:
            levelRow = 2;
            break;

        default:
            break;
        }
        int bits;
        // Each id goes into slot 0, using the id scheme that tryEquip uses for category 0 rows.
        // Bit 1 gives row 3's item, 2 row 6's, 4 row 5's, 8 row 17's and 0x80 row 8's.
        if(((bits = enemyItemBits[levelRow][difficulty]) & 1) > 0)
            unit.setEquipment((byte)3, (byte)0, (byte)0);
        if((bits & 2) > 0)
            unit.setEquipment((byte)6, (byte)0, (byte)0);
        if((bits & 4) > 0)
            unit.setEquipment((byte)5, (byte)0, (byte)0);
        if((bits & 8) > 0)
            unit.setEquipment((byte)17, (byte)0, (byte)0);
        if((bits & 0x80) > 0)
            unit.setEquipment((byte)8, (byte)0, (byte)0);
        if((bits & 0x10) > 0)
        {
            // armorLevel n corresponds to item row slotOffset + n, so values 1 to 3 stand for rows
            // 29 to 31.
            unit.armorLevel = 1;
            return;
        }
        if((bits & 0x20) > 0)
        {
            unit.armorLevel = 2;
            return;
        }
        if((bits & 0x40) > 0)
            unit.armorLevel = 3;
    }

    /**
     * Builds the enemy roster for a mission kind. Kinds up to 50, which include the negative
     * mission kinds, scale with stage and regionStateCounts[0]. Kinds 100, 108 to 111, 124 and 98
     * have their own rules, and any other kind returns null. baseSize usually comes from column 4
     * of the level row.
     */
    private Unit[] createUnits(byte  kind, int  baseSize)
    {
        Unit result[] = null;
        if(kind <= 50)
        {
            // Stage 2, or stage 1 once regionStateCounts[0] reaches 10, uses the large rosters
            // below. Earlier, stage 1 steps up when the count reaches 3 and again at 5.
            if(stage != 1 || regionStateCounts[0] >= 10)
                if(stage == 3)
                {
                    // Stage 3 ignores baseSize as a cap: count is regionStateCounts[0] × baseSize /
                    // titles, but never under 10. For example, 12, 8 and 24 give 4, which is
                    // raised to 10.
                    int count = regionStateCounts[0] * baseSize / UfoGameCanvas.titles.length;
                    result = new Unit[count >= 10 ? count : 10];
                    for(int a = 0; a < result.length; a++)
                    {
                        result[a] = new Unit((byte)18, -1, -1);
                        applyItemBits(4, result[a]);
                    }

                } else
                {
                    // This branch uses the same count as stage 3, but each unit is type 20 or type
                    // 18 by a coin flip, equipped at difficulty 3.
                    int count = regionStateCounts[0] * baseSize / UfoGameCanvas.titles.length;
                    result = new Unit[count >= 10 ? count : 10];
                    for(int a = 0; a < result.length; a++)
                    {
                        // abs(n % 2) is 0 or 1, so each type is taken about half the time.
                        if((Math.abs(random.nextInt() % 2) == 0))
                            result[a] = new Unit((byte)20, -1, -1);
                        else
                            result[a] = new Unit((byte)18, -1, -1);
                        applyItemBits(3, result[a]);
                    }

                }
            else
            if(regionStateCounts[0] < 3)
            {
                int count = 0;
                // Early stage 1: up to regionStateCounts[0] + 3 units, capped by baseSize. The first
                // regionStateCounts[0] are type 19, the rest type 21. For example, 2 and 8 give 2 of type
                // 19 and 3 of type 21.
                result = new Unit[(count = regionStateCounts[0] + 3) <= baseSize ? count : baseSize];
                for(int a = 0; a < result.length; a++)
                {
                    if(regionStateCounts[0] > a)
                    {
                        result[a] = new Unit((byte)19, -1, -1);
                        applyItemBits(0, result[a]);
                        continue;
                    }
                    result[a] = new Unit((byte)21, -1, -1);
                }

            } else
            if(regionStateCounts[0] < 5)
            {
                int count = 0;
                // regionStateCounts[0] + 1 units. Indices up to regionStateCounts[0] / 2 are always type 19; the
                // rest are type 19 or 21 by coin.
                result = new Unit[(count = regionStateCounts[0] + 1) <= baseSize ? count : baseSize];
                for(int a = 0; a < result.length; a++)
                    if(regionStateCounts[0] / 2 >= a || Math.abs(random.nextInt() % 2) == 0)
                    {
                        result[a] = new Unit((byte)19, -1, -1);
                        applyItemBits(1, result[a]);
                    } else
                    {
                        result[a] = new Unit((byte)21, -1, -1);
                    }

            } else
            {
                int count = 0;
                // count is 6 + regionStateCounts[0] / 2 before the cap. Index 0 is type 21; indices up to
                // regionStateCounts[0] − 3 and below count / 2 are type 18, the rest type 19. For
                // example, 8 with base 20 gives 10 units: 1 to 4 type 18, 5 to 9 type 19.
                result = new Unit[(count = 6 + regionStateCounts[0] / 2) <= baseSize ? count : baseSize];
                for(int a = 0; a < result.length; a++)
                    if(a != 0)
                    {
                        if(a <= regionStateCounts[0] - 3 && a < count / 2)
                            result[a] = new Unit((byte)18, -1, -1);
                        else
                            result[a] = new Unit((byte)19, -1, -1);
                        applyItemBits(2, result[a]);
                    } else
                    {
                        result[a] = new Unit((byte)21, -1, -1);
                    }

            }
        } else
        if(kind == 108 || kind == 111)
        {
            // Kinds 108 and 111 fill baseSize places with type 20 at difficulty 3.
            result = new Unit[baseSize];
            for(int a = 0; a < result.length; a++)
            {
                result[a] = new Unit((byte)20, -1, -1);
                applyItemBits(3, result[a]);
            }

        } else
        if(kind == 109)
        {
            // Kind 109 flips a coin for each place: type 21 with no items, or type 19 at
            // difficulty 3.
            result = new Unit[baseSize];
            for(int a = 0; a < result.length; a++)
                if((Math.abs(random.nextInt() % 2) == 0))
                {
                    result[a] = new Unit((byte)21, -1, -1);
                } else
                {
                    result[a] = new Unit((byte)19, -1, -1);
                    applyItemBits(3, result[a]);
                }

        } else
        if(kind == 110)
        {
            // Kind 110 is a single type 23 unit whatever baseSize is.
            result = new Unit[1];
            result[0] = new Unit((byte)23, -1, -1);
        } else
        if(kind == 100)
        {
            // Kind 100 takes the kind 0 roster and doubles it, capped by baseSize. Each base type
            // appears twice in a row, so types [19, 21] with baseSize 8 give [19, 19, 21, 21]. The
            // copies get no items from applyItemBits.
            result = createUnits((byte)0, baseSize);
            int count = 0;
            Unit baseUnits[] = result;
            result = new Unit[count = baseUnits.length * 2 <= baseSize ? baseUnits.length * 2 : baseSize];
            for(int a = 0; a < result.length; a++)
                result[a] = new Unit(baseUnits[a / 2].type, -1, -1);

        } else
        if(kind == 124)
        {
            // A tutorial takes its enemies from the entry chosen in tutorialMenu.
            switch(Menu.getSelectedIndex(tutorialMenu))
            {
            case 0:
                result = new Unit[1];
                result[0] = new Unit((byte)21, -1, -1);
                break;

            case 1:
                result = new Unit[3];
                result[0] = new Unit((byte)18, -1, -1);
                result[1] = new Unit((byte)18, -1, -1);
                result[2] = new Unit((byte)18, -1, -1);
                break;

            case 2:
                result = new Unit[1];
                result[0] = new Unit((byte)19, -1, -1);
                applyItemBits(3, result[0]);
                break;

            default:
                result = new Unit[2];
                result[0] = new Unit((byte)19, -1, -1);
                applyItemBits(3, result[0]);
                result[1] = new Unit((byte)19, -1, -1);
                applyItemBits(3, result[1]);
                break;
            }
        } else
        if(kind == 98)
            return createUnits((byte)0, baseSize);
        // Kind 98 already returned the kind 0 roster above; a kind that matched no branch reaches
        // here with null.
        return result;
    }

    /**
     * Runs once per frame. It always moves the marquee. On screens other than activeMenu it only
     * scrolls the list and repeats held volume keys. On activeMenu it scrolls, sets researchSpeed
     * and the result label and, when advanceClock reports a step, runs one tick in a fixed order:
     * research, roles, timed events, spawns, recruits, region counts, stage change, unlocks, enemy
     * rewards, special events, then any queued message.
     */
    public final void update()
    {
        if(!running)
            return;
        // The marquee moves 2 px every 100 ms and wraps to 0 once it passes scrollMax. A 120 px
        // text returns to the start after 61 steps, about 6.1 s.
        if(scrollDeadline != -1L && scrollDeadline < System.currentTimeMillis())
        {
            scrollDeadline = System.currentTimeMillis() + 100L;
            scrollPos += 2;
            if(scrollPos > scrollMax)
                scrollPos = 0;
        }
        if(currentMenu != activeMenu)
        {
            if(currentMenu == listMenu)
                updateScroll();
            else
            if(currentMenu == soundMenu)
            {
                // heldCommand is 4 or 3 while a volume key is held (set in keyPressed, cleared in
                // keyReleased), so the volume keeps changing by 5 each frame. A step is taken only
                // while the volume is above 0 or below 100.
                if(heldCommand == 4)
                {
                    if(soundChannel == 1)
                    {
                        if(SoundManager.getVolume(true) > 0)
                            SoundManager.decreaseVolume(true, 5);
                    } else
                    if(SoundManager.getVolume(false) > 0)
                        SoundManager.decreaseVolume(false, 5);
                }
                if(heldCommand == 3)
                {
                    if(soundChannel == 1)
                    {
                        if(SoundManager.getVolume(true) < 100)
                            SoundManager.increaseVolume(true, 5);
                    } else
                    if(SoundManager.getVolume(false) < 100)
                        SoundManager.increaseVolume(false, 5);
                }
            }
            return;
        }
        updateScroll();
        // researchSpeed is 100 plus one for each title in state 0 whose role 1 has finished; two
        // such titles give 102.
        researchSpeed = 100L + countAssigned(1);
        // menuDeadline is 2 s after a result screen opens. The label only appears after it passes,
        // which is also when handleKey accepts the key there.
        if(currentMenu.type == 21 && menuDeadline < System.currentTimeMillis())
        {
            if(questMode != 2)
                rightLabel = texts[2][8];
            else
                rightLabel = texts[2][7];
        }
        int a;
        // The clock and the simulation only run on active screens below type 18 while inGame is
        // set. Message, briefing, result and level-list screens (type 18 and up) freeze them.
        if(currentMenu.type < 18 && inGame)
            if(advanceClock())
            {
                // One day step adds 864 000 × researchSpeed, so a single tick can pay for several
                // points. At rate 2 and researchSpeed 100 that is three points, with the remainder
                // carried over. Screen 10 only activates rows with a nonzero rate, so the interval
                // is positive and the loop ends.
                if(activeItem >= 0)
                    while(accumulator > researchCosts[activeItem])
                    {
                        accumulator -= researchCosts[activeItem];
                        itemTable[activeItem][2]++;
                        // On reaching 100, the message names the category word texts[4][column 0],
                        // the item and its description. The loop stops, and any surplus stays in
                        // accumulator for the next item.
                        if(itemTable[activeItem][2] == 100)
                        {
                            addMessage(texts[0][1] + " " + texts[4][itemTable[activeItem][0]] + " " + itemName(activeItem) + "\n" + texts[1][activeItem], 0);
                            activeItem = -1;
                            break;
                        }
                    }
                // Scans units given a timed role on screen 15. When the end time in
                // regionTimers[a][1] has passed, column 2 flips to 1 and a message is queued, once
                // per unit. assignmentsRunning stays true only while some role is still running, so the
                // scan stops when none is left.
                if(assignmentsRunning)
                {
                    boolean stillRunning = false;
                    for(a = 0; a < regionStates.length; a++)
                        if(regionStates[a][1] > 0 && regionStates[a][2] == 0)
                        {
                            if(regionTimers[a][1] <= gameTime)
                            {
                                // texts[2][39 + role] names the role, so roles 1 and 2 use
                                // texts[2][40] and texts[2][41], the two rows of screen 15.
                                addMessage(texts[0][2] + " " + texts[2][39 + regionStates[a][1]] + " " + texts[0][3] + " " + UfoGameCanvas.titles[a], 0);
                                regionStates[a][2] = 1;
                                continue;
                            }
                            stillRunning = true;
                        }

                    assignmentsRunning = stillRunning;
                }
                if(events.size() > 0)
                {
                    // Walks backwards because kinds 3 to 5 remove their own entry; going from the end
                    // keeps the indices of entries not yet visited valid. Events with timestamp −1
                    // never act here.
                    for(a = events.size() - 1; a >= 0; a--)
                    {
                        Message event;
                        if((event = (Message)events.elementAt(a)).timestamp != -1L && gameTime > event.timestamp)
                            switch(event.kind)
                            {
                            // Kind 2 frees its level (column 2 back to 0) and keeps its entry in
                            // the list.
                            case 2:
                                UfoGameCanvas.levelIndex[event.xPos][2] = 0;
                                addMessage(texts[0][5], 0);
                                break;

                            // Kind 3 entries are created 30 game days (2 592 000 000 ms) ahead. On
                            // expiry the level is freed and the entry removed.
                            case 3:
                                UfoGameCanvas.levelIndex[event.xPos][2] = 0;
                                addMessage(texts[0][7], 0);
                                events.removeElementAt(a);
                                break;

                            // Kinds 4 and 5 put the title in yPos back to state 1 and clear its
                            // event flag; kind 5 also drops the title's role.
                            case 4:
                                regionStates[event.yPos][0] = 1;
                                regionStates[event.yPos][3] = 0;
                                addMessage(texts[0][4] + " " + UfoGameCanvas.titles[event.yPos] + ".", 0);
                                events.removeElementAt(a);
                                break;

                            case 5:
                                regionStates[event.yPos][0] = 1;
                                regionStates[event.yPos][1] = 0;
                                regionStates[event.yPos][2] = 0;
                                regionStates[event.yPos][3] = 0;
                                addMessage(texts[0][6] + " " + UfoGameCanvas.titles[event.yPos] + ".", 0);
                                events.removeElementAt(a);
                                break;

                            default:
                                break;
                            }
                    }

                }
                // The first check only schedules a spawn 10 days ahead. After that the next spawn
                // comes 20 + (n % 10) days later, where n % 10 runs from −9 to 9, so 11 to 29
                // days. rnd picks one of seven outcomes, 0 to 6.
                if(gameTime > nextSpawnTime)
                    if(nextSpawnTime == -1L)
                    {
                        nextSpawnTime = gameTime + 864000000L;
                    } else
                    {
                        nextSpawnTime = gameTime + 86400000L * (20 + random.nextInt() % 10);
                        int rnd = Math.abs(random.nextInt() % 7);
                        if(stage > 1)
                        {
                            // From stage 2 on, quests start in table order. A started quest is
                            // skipped, while an unmet score or research requirement stops the
                            // scan, so later quests wait as well.
                            for(int quest = 0; quest < questTable.length; quest++)
                            {
                                if(questTable[quest][6] != 0)
                                    continue;
                                if(questTable[quest][5] > 0 && questTable[quest][5] > score)
                                    break;
                                if(questTable[quest][4] > 0 && itemTable[questTable[quest][4]][2] != 100)
                                    break;
                                // A quest with a prerequisite id proceeds only if the quest with
                                // that id in column 0 has column 7 = 1.
                                boolean proceed = true;
                                if(questTable[quest][1] >= 0)
                                {
                                    for(int b = 0; b < questTable.length; b++)
                                    {
                                        if(questTable[b][0] != questTable[quest][1])
                                            continue;
                                        if(questTable[b][7] != 1)
                                            proceed = false;
                                        break;
                                    }

                                }
                                if(proceed)
                                {
                                    // Starting a quest marks it and queues its event with
                                    // timestamp 0, a kind the timed-event switch ignores. It sends
                                    // an alert tagged with the event kind, and rnd = −1 cancels
                                    // the random outcome of this spawn.
                                    questTable[quest][6] = 1;
                                    int index = pickEntry(questTable[quest][2], true);
                                    events.addElement(new Message(this, index, -1, questTable[quest][2], 0L, questTable[quest][9], questTable[quest][8], (byte)-1));
                                    addMessage(eventText(questTable[quest][9], -1), questTable[quest][2]);
                                    rnd = -1;
                                }
                            }

                        }
                        // Roll 6 is an attack: with no units it is a one-in-three alert screen,
                        // otherwise an attack event. In stage 1 the attack also needs averageHealth
                        // of at least 50.
                        if(rnd == 6)
                        {
                            if(unitCount == 0)
                            {
                                if((Math.abs(random.nextInt() % 9) + 1) % 3 == 0)
                                    currentMenu = buildGameOverMenu();
                            } else
                            {
                                int index;
                                // The attack event has kind −100 and the alert category −100. When
                                // that message comes up, openScreen 18 sets attackQueued from the
                                // category, so dismissing the alert goes straight to squad
                                // selection.
                                if((stage != 1 || averageHealth >= 50) && (index = pickEntry((byte)-100, true)) >= 0)
                                {
                                    events.addElement(new Message(this, index, -1, (byte)-100, 0L, (byte)-1, (byte)-1, (byte)-1));
                                    addMessage(eventText(10, -1), -100);
                                }
                            }
                        } else
                        if(events.size() < 5)
                            switch(rnd)
                            {
                            // Rolls 3 to 5 only fire while fewer than five events are queued;
                            // rolls 0 to 2 do nothing.
                            case 3:
                                int index = -1;
                                if((index = pickEntry((byte)3, true)) >= 0)
                                {
                                    // A kind 3 event expires 30 game days later and then frees its
                                    // level.
                                    events.addElement(new Message(this, index, -1, (byte)3, gameTime + 2592000000L, (byte)4, (byte)5, (byte)-1));
                                    addMessage(eventText(4, -1), 0);
                                }
                                break;

                            case 4:
                                int index1 = -1;
                                if((index1 = pickEntry((byte)4, true)) >= 0)
                                {
                                    // pickEntry(4) left the chosen region in targetRegion, which
                                    // is stored in the event and names it in the message. The
                                    // clock drops back to minute steps.
                                    events.addElement(new Message(this, index1, targetRegion, (byte)4, gameTime + 2592000000L, (byte)16, (byte)17, (byte)targetRegion));
                                    timeUnit = 0;
                                    addMessage(eventText(16, targetRegion), 0);
                                }
                                break;

                            case 5:
                                int index2 = -1;
                                // Kind 5 events only come in stage 2.
                                if(stage == 2 && (index2 = pickEntry((byte)5, true)) >= 0 && (regionStates[targetRegion][1] != 2 || regionStates[targetRegion][2] != 1 || random.nextInt() % 25 >= 0))
                                {
                                    String s = eventText(18, targetRegion);
                                    events.addElement(new Message(this, index2, targetRegion, (byte)5, gameTime + 2592000000L, (byte)18, (byte)19, (byte)targetRegion));
                                    addMessage(s, 0);
                                }
                                break;

                            default:
                                break;
                            }
                    }
                // Recounts the pool's non-null places while fewer than 13 units are known. The
                // recruit below uses unitCount as the next free index.
                if(unitCount < 13)
                {
                    unitCount = 0;
                    for(a = 0; a < UfoGameCanvas.unitIdPool.length; a++)
                        if(UfoGameCanvas.unitIdPool[a] != null)
                            unitCount++;

                }
                int month;
                // A recruit arrives on the first day of calendar months 0, 3, 6 and 9, once
                // gameTime has passed nextEventTime and while fewer than 15 units exist.
                // nextEventTime is then set one day and 1 ms ahead, so a single first day yields
                // at most one recruit.
                if(gameTime > nextEventTime && unitCount < 15 && calendar.get(Calendar.DAY_OF_MONTH) == 1 && ((month = calendar.get(Calendar.MONTH)) == 0 || month == 3 || month == 6 || month == 9))
                {
                    if(stage == 1)
                    {
                        if(regionStateCounts[0] >= 9)
                        {
                            // Picks recruit kind a (unit type 15 + a). A kind missing from the
                            // pool (missingKind, from updateUnitValues) wins. Otherwise abs(n % 28)
                            // gives kind 0 with 9/28, kind 1 with 1/28 (value 9) and kind 2 with
                            // 18/28.
                            if(missingKind != -1)
                                a = missingKind;
                            else
                            if((a = Math.abs(random.nextInt() % 28)) == 9)
                                a = 1;
                            else
                            if(a < 9)
                                a = 0;
                            else
                                a = 2;
                        } else
                        if(regionStateCounts[0] >= 3)
                        {
                            // With 3 to 8 in regionStateCounts[0], kind 1 comes with 1/10 (value
                            // 9) and kind 0 otherwise.
                            if(missingKind != -1)
                                a = missingKind;
                            else
                            if((a = Math.abs(random.nextInt() % 10)) == 9)
                                a = 1;
                            else
                                a = 0;
                        } else
                        {
                            // Below 3 in regionStateCounts[0], every recruit is kind 0.
                            a = 0;
                        }
                    } else
                    if(missingKind != -1)
                        a = missingKind;
                    else
                        a = Math.abs(random.nextInt() % 3);
                    // From stage 2, kinds 0 to 2 are equally likely unless one is missing from the
                    // pool. Kinds 0, 1 and 2 become unit types 15, 16 and 17, which creatureMask
                    // and kindMask map to 1, 2 and 4.
                    Unit u = new Unit((byte)(15 + a), -1, -1);
                    short namePair;
                    boolean overlap;
                    do
                    {
                        // nameCode packs two name indices: the high byte indexes Unit.initials and
                        // the low byte Unit.surnames, so both arrays must stay within 256
                        // entries. For example, initial 3 and surname 17 give 0x0311. The draw
                        // repeats until no other pooled unit has the same pair, so it ends only
                        // while an unused pair exists.
                        namePair = (short)((short)(Math.abs(random.nextInt() % Unit.initials.length) << 8 & 0xff00) + ((short)Math.abs(random.nextInt() % Unit.surnames.length) & 0xff));
                        overlap = false;
                        for(int b = 0; b < UfoGameCanvas.unitIdPool.length && UfoGameCanvas.unitIdPool[b] != null; b++)
                            if(unitCount != b && UfoGameCanvas.unitIdPool[b].nameCode == namePair)
                                overlap = true;

                    } while(overlap);
                    u.nameCode = namePair;
                    // unitCount is below 15 here, so with the pool packed this index is the first
                    // free place.
                    UfoGameCanvas.unitIdPool[unitCount] = u;
                    unitCount++;
                    nextEventTime = gameTime + 86400001L;
                    addMessage(texts[0][8], 0);
                }
                // regionStateCounts and percentages are refreshed before the stage and unlock
                // checks that read them.
                countRegions();
                // Stage 2 begins once regionStateCounts[0] reaches 10. Clearing tag 101 lets the row
                // carrying it unlock through the untagged branch of the loop just below, in this
                // same tick.
                if(stage == 1 && regionStateCounts[0] >= 10)
                {
                    stage = 2;
                    addMessage(texts[0][9], 0);
                    findSlotWith(101);
                }
                // Unlock pass over rows not yet available (column 7 == 0). A row unlocks when the
                // row named in column 9 is available and at 100 (or column 9 is unset) and score
                // has reached column 10 (or it is unset). Column 8 from 1 to 99 is also a minimum
                // for regionStateCounts[0]. Tags 100 to 107 wait until findSlotWith clears them.
                for(a = 0; a < itemTable.length; a++)
                {
                    if(itemTable[a][7] != 0)
                        continue;
                    if(itemTable[a][8] <= 0)
                    {
                        if((itemTable[a][9] <= 0 || itemTable[itemTable[a][9]][7] != 0 && itemTable[itemTable[a][9]][2] == 100) && (itemTable[a][10] <= 0 || itemTable[a][10] <= score))
                        {
                            itemTable[a][7] = 1;
                            addMessage(texts[0][10] + " " + itemName(a) + ".", 0);
                        }
                        continue;
                    }
                    switch(itemTable[a][8])
                    {
                    default:
                        if(itemTable[a][8] > regionStateCounts[0] || itemTable[a][9] > 0 && (itemTable[itemTable[a][9]][7] == 0 || itemTable[itemTable[a][9]][2] != 100) || itemTable[a][10] > 0 && itemTable[a][10] > score)
                            break;
                        itemTable[a][7] = 1;
                        addMessage(texts[0][10] + " " + itemName(a) + ".", 0);
                        break;

                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                        break;
                    }
                }

                // Each triggered enemyStates row (column 2 = 1) whose reward is not yet given
                // clears its item tag, makes that item row available and sets column 3, so this
                // happens once. The message names the item through texts[3].
                for(a = 0; a < UfoGameCanvas.instance.enemyStates.length; a++)
                    if(UfoGameCanvas.instance.enemyStates[a][3] == 0 && UfoGameCanvas.instance.enemyStates[a][2] == 1)
                    {
                        int itemIndex = findSlotWith(UfoGameCanvas.instance.enemyStates[a][1]);
                        UfoGameCanvas.instance.enemyStates[a][3] = 1;
                        itemTable[itemIndex][7] = 1;
                        addMessage(texts[0][11] + " " + texts[3][itemTable[itemIndex][1]] + ", " + texts[0][12], 0);
                    }

                if(stage == 1)
                {
                    int index;
                    // Stage 1 queues at most two special events: the first once regionStateCounts[0]
                    // exceeds 6, the second once it exceeds 12.
                    if(eventCount < 2 && regionStateCounts[0] - 6 * eventCount > 6 && (index = pickEntry((byte)100, true)) >= 0)
                    {
                        eventCount++;
                        addMessage(texts[0][13], 0);
                        // Special events carry timestamp −1, so the timed-event loop leaves them;
                        // they wait in the list until played from screen 14.
                        events.addElement(new Message(this, index, -1, (byte)100, -1L, (byte)11, (byte)12, (byte)-1));
                    }
                } else
                {
                    // From stage 2, eventCount 2 and 3 allow two more special events: the first
                    // once score passes 6, the second once it passes 12.
                    int index;
                    if(eventCount < 4 && score - 6 * (eventCount - 2) > 6 && (index = pickEntry((byte)100, true)) >= 0)
                    {
                        eventCount++;
                        addMessage(texts[0][13], 0);
                        events.addElement(new Message(this, index, -1, (byte)100, -1L, (byte)11, (byte)12, (byte)-1));
                    }
                }
                // Any queued message replaces the current screen with message screen 18, unless
                // that screen is already up.
                if(messageCount > 0 && messages[0].length() > 0 && currentMenu.type != 18)
                    currentMenu = openScreen((byte)18, true);
            } else
            {
                return;
            }
    }

    /**
     * Finds the first item row whose column 8 equals 'name', clears that column and returns the
     * row, or −1 when no row carries it. With the tag cleared, the untagged branch of the unlock
     * pass, or the caller, can make the row available.
     */
    private int findSlotWith(int  name)
    {
        for(int a = 0; a < itemTable.length; a++)
            if(itemTable[a][8] == name)
            {
                itemTable[a][8] = 0;
                return a;
            }

        return -1;
    }

    /**
     * Ids 0 to 15 map to texts[0][14..29]. Ids 16 to 19 put a title into the text, so regionIndex
     * must then be a valid title index; unknown ids give "".
     */
    private String eventText(int  id, int  regionIndex)
    {
        switch(id)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            return texts[0][id + 14];

        case 16:
            return texts[0][30] + " " + UfoGameCanvas.titles[regionIndex] + ", " + texts[0][31];

        case 17:
            return texts[0][32] + " " + UfoGameCanvas.titles[regionIndex];

        case 18:
            return texts[0][33] + " " + UfoGameCanvas.titles[regionIndex] + ", " + texts[0][34];

        case 19:
            return texts[0][35] + " " + UfoGameCanvas.titles[regionIndex];

        // Ids 20 and 21 are the text ids of the kind 111 event that buildResultMenu queues after a
        // won kind 108 mission.
        case 20:
            return texts[0][119];

        case 21:
            return texts[0][120];

        default:
            return "";
        }
    }

    /**
     * Appends one message and its category to the parallel arrays messages and messageCodes,
     * copying both into arrays one place longer. Category 0 is a plain message; −100 marks an
     * attack alert, which openScreen 18 turns into attackQueued; quest alerts carry their event
     * kind.
     */
    private void addMessage(String  text, int  category)
    {
        messageCount++;
        String tmp[] = new String[messageCount];
        int cat[] = new int[messageCount];
        if(messages != null)
        {
            for(int a = 0; a < messages.length; a++)
            {
                tmp[a] = messages[a];
                cat[a] = messageCodes[a];
            }

        }
        tmp[messageCount - 1] = text;
        cat[messageCount - 1] = category;
        messages = tmp;
        messageCodes = cat;
    }

    /**
     * Shifts recentIds one place right, dropping the oldest, and puts value first; for example [5,
     * 2, −1] with 7 becomes [7, 5, 2].
     */
    private void pushRecent(byte  value)
    {
        byte buf[] = new byte[recentIds.length];
        buf[0] = value;
        for(int a = 1; a < recentIds.length; a++)
            buf[a] = recentIds[a - 1];

        recentIds = buf;
    }

    /**
     * Compares value, cast to byte, with each remembered id, since pushRecent stores bytes.
     */
    private boolean hasRecent(int  value)
    {
        for(int a = 0; a < recentIds.length; a++)
            if(recentIds[a] == (byte)value)
                return true;

        return false;
    }

    /**
     * Chooses a level index for an event of the given kind, or −1 when none fits. Kinds 1 to 3
     * take a free level of that kind, and markUsed reserves it (column 2 = 1). Kinds 4 and 5 also
     * pick a unit slot into targetRegion.
     */
    private int pickEntry(byte  kind, boolean  markUsed)
    {
        // candidates holds level indices for kinds 1 to 3 and title indices for kinds 4 and 5.
        int[] candidates = new int[UfoGameCanvas.levelIndex.length];
        int count = 0;
        switch(kind)
        {
        default:
            return -1;

        case 1:
        case 2:
        case 3:
            // A level fits kinds 1 to 3 when column 1 equals the kind and column 2 is 0, meaning
            // free.
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][1] == kind && UfoGameCanvas.levelIndex[a][2] == 0)
                {
                    candidates[count++] = a;
                }

            if(count <= 0)
                return -1;
            int result = candidates[Math.abs(random.nextInt() % count)];
            if(markUsed)
                UfoGameCanvas.levelIndex[result][2] = 1;
            return result;

        case 4:
            // Kind 4 takes a title in state 2 and kind 5 one in state 0. Either way the title must
            // have no event running (column 3 = 0) and must not be in recentIds.
            for(int a = 0; a < regionStates.length; a++)
                if(regionStates[a][0] == 2 && regionStates[a][3] == 0 && !hasRecent(a))
                    candidates[count++] = a;

            if(count <= 0)
                return -1;
            int slot = candidates[Math.abs(random.nextInt() % count)];
            byte level = currentTier();
            int[] matching = new int[UfoGameCanvas.levelIndex.length];
            int matchCount = 0;
            // The level must be category 0 (column 0) and of the current tier, the high nibble of
            // column 5; for example column 5 = 0x12 is tier 1.
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][0] == 0 && (UfoGameCanvas.levelIndex[a][5] & 0xf0) >> 4 == level)
                    matching[matchCount++] = a;

            if(markUsed)
                regionStates[slot][3] = 1;
            targetRegion = slot;
            // Returns the level and leaves the unit slot in targetRegion. The pick is recorded in
            // recentIds.
            byte picked = (byte)matching[Math.abs(random.nextInt() % matchCount)];
            pushRecent(picked);
            return picked;

        case 5:
            for(int a = 0; a < regionStates.length; a++)
                if(regionStates[a][0] == 0 && regionStates[a][3] == 0 && !hasRecent(a))
                    candidates[count++] = a;

            if(count <= 0)
                return -1;
            int s = candidates[Math.abs(random.nextInt() % count)];
            byte lvl = currentTier();
            int[] m = new int[UfoGameCanvas.levelIndex.length];
            int mc = 0;
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][0] == 0 && (UfoGameCanvas.levelIndex[a][5] & 0xf0) >> 4 == lvl)
                    m[mc++] = a;

            if(markUsed)
                regionStates[s][3] = 1;
            targetRegion = s;
            byte r = (byte)m[Math.abs(random.nextInt() % mc)];
            pushRecent(r);
            return r;

        case 108:
            // Kinds 108, 111 and 109 or 110 return the first level whose column 0 is 3, 4 and 5;
            // markUsed changes nothing for them.
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][0] == 3)
                    return a;

            return -1;

        case 111:
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][0] == 4)
                    return a;

            return -1;

        case 109:
        case 110:
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][0] == 5)
                    return a;

            return -1;

        // Each category 2 level (kind 100) or category 1 level (kind −100) is handed out once by
        // setting column 3; buildResultMenu and clearQuests reset it.
        case 100:
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][0] == 2 && UfoGameCanvas.levelIndex[a][3] == 0)
                {
                    UfoGameCanvas.levelIndex[a][3] = 1;
                    return a;
                }

            return -1;

        case -100: 
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                if(UfoGameCanvas.levelIndex[a][0] == 1 && UfoGameCanvas.levelIndex[a][3] == 0)
                {
                    UfoGameCanvas.levelIndex[a][3] = 1;
                    return a;
                }

            return -1;
        }
    }

    /**
     * Tier of level to fight: stage 1 gives 0 below 5 in regionStateCounts[0] and 1 from 5; from 16, or
     * in stage 2, it is 1; stage 3 gives 2.
     */
    private byte currentTier()
    {
        if(stage != 1 || regionStateCounts[0] >= 16)
            return (byte)(stage != 3 ? 1 : 2);
        if(regionStateCounts[0] < 5)
            return 0;
        else
            return 1;
    }

    /**
     * Applies one scroll step per update while scrollDirection is set. 1 moves content up until
     * scrollY reaches listHeight − contentHeight, and 2 moves it down until 0; for example, 300 px
     * of text in a 200 px list bottoms out at −100. Reaching a limit resets the speed, and text
     * that fits never scrolls.
     */
    private void updateScroll()
    {
        if((currentMenu == activeMenu && scrollable || currentMenu == listMenu) && contentHeight > listHeight)
            switch(scrollDirection)
            {
            case 1:
                if(scrollY > listHeight - contentHeight)
                    scrollY -= scrollSpeed;
                else
                {
                    scrollDirection = 0;
                    scrollSpeed = 0;
                }
                break;

            case 2:
                if(scrollY < 0)
                    scrollY += scrollSpeed;
                else
                {
                    scrollDirection = 0;
                    scrollSpeed = 0;
                }
                break;

            default:
                return;
            }
    }

    /**
     * regionStateCounts[s] counts titles whose regionStates column 0 is s, which must be 0, 1 or 2.
     * Percentages are integer shares; for example, 10 of 24 gives 41.
     */
    private void countRegions()
    {
        int len = UfoGameCanvas.titles.length;
        regionStateCounts = new int[3];
        // Each title adds one to the count named by its state, so the three counts add up to the
        // title count.
        for(int i = 0; i < len; i++)
            regionStateCounts[regionStates[i][0]]++;

        percentages[0] = regionStateCounts[0] * 100 / len;
        percentages[1] = regionStateCounts[1] * 100 / len;
        percentages[2] = regionStateCounts[2] * 100 / len;
    }

    /**
     * Heals every pooled unit toward its full health of powerTable × 100, by 1/25920, 1/1080 or
     * 1/45 of it per minute, hour or day step, and at least 1. For example, a full health of 5000
     * heals 1, 4 or 111. It also updates unitCount, missingKind and averageHealth. The pool must be
     * packed, because the scan stops at the first null.
     */
    public static final void updateUnitValues(int  mode)
    {
        int len = UfoGameCanvas.unitIdPool.length;
        int totalHealth = 0;
        int power = 0;
        int types[] = new int[3];
        byte i;
        for(i = 0; i < len; i++)
        {
            Unit unit = null;
            if((unit = UfoGameCanvas.unitIdPool[i]) == null)
                break;
            int kind;
            switch(unit.type)
            {
            case 15:
                kind = 0;
                break;

            case 16:
                kind = 1;
                break;

            default:
                kind = 2;
                break;
            }
            // Full health is the power value for the unit's kind and level times 100.
            int baseHealth = Unit.powerTable[kind][unit.level] * 100;
            if(unit.health < baseHealth)
            {
                int inc = 0;
                switch(mode)
                {
                case 0:
                    inc = baseHealth / 25920;
                    break;

                case 1:
                    inc = baseHealth / 1080;
                    break;

                default:
                    inc = baseHealth / 45;
                    break;
                }
                if(inc == 0)
                    inc = 1;
                unit.health += inc;
                if(unit.health > baseHealth)
                    unit.health = (short)baseHealth;
            }
            types[kind]++;
            totalHealth += unit.health;
            power += Unit.powerTable[kind][unit.level];
        }

        // missingKind becomes the first kind (0 type 15, 1 type 16, 2 any other) with no unit, or −1.
        // Recruits in update() take it first.
        missingKind = -1;
        for(int a = 0; a < types.length; a++)
        {
            if(types[a] != 0)
                continue;
            missingKind = a;
            break;
        }

        // The loop stopped at the first null, so i is the number of units.
        unitCount = i;
        if(unitCount == 0)
        {
            averageHealth = 0;
            return;
        } else
        {
            // Each full health is power × 100, so totalHealth / power is the pool's health as a
            // percentage of full. Two units of power 50 with 2 500 health each give 5 000 / 100 =
            // 50. Stage 1 attacks need this to be 50 or more.
            averageHealth = totalHealth / power;
            return;
        }
    }

    /**
     * Advances the game clock at most once per real second: by one game minute, hour or day for
     * timeUnit 0, 1 or 2. The accumulator grows by 10 × researchSpeed per game second in every mode
     * (600, 36 000 or 864 000 times researchSpeed per step). With researchSpeed 100 it therefore gains one
     * unit per game millisecond. It returns true only when a step happened, and that gates
     * everything update() does afterwards.
     */
    public static final boolean advanceClock()
    {
        if(System.currentTimeMillis() - lastClockTick > 1000L)
        {
            switch(timeUnit)
            {
            case 0:
                gameTime += 60L * 1000L;
                accumulator += 600L * researchSpeed;
                updateUnitValues(0);
                break;

            case 1:
                gameTime += 60 * 60 * 1000L;
                accumulator += 10 * (60 * 60) * researchSpeed;
                updateUnitValues(1);
                break;

            default:
                gameTime += (24 * 60) * 60 * 1000L;
                accumulator += 10 * (24 * 60) * 60 * researchSpeed;
                updateUnitValues(2);
                break;
            }
            // calendar follows gameTime, so the day and month tests for recruits and the header
            // date see the new moment.
            calendar.setTime(new Date(gameTime));
            // The next step is measured from real time now, so steps come at most once per second
            // whatever the frame rate.
            lastClockTick = System.currentTimeMillis();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws either the loading screen, or the background, the clock header on activeMenu, the
     * current menu, the three soft-key labels and the footer text of screens 4 and 6. Each part
     * sets its own clip before drawing.
     */
    public final void paint(Graphics  g)
    {
        if(!running)
            return;
        if(loading)
        {
            // While loading, only the background, the centred texts[0][14] and the canvas progress
            // bar are shown.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(UfoGameCanvas.backgroundImage, 0, 0, 20);
            g.setColor(0xffffff);
            g.setFont(boldFont);
            int w = boldFont.stringWidth(texts[0][14]);
            g.drawString(texts[0][14], (screenWidth - w) / 2, screenHeight / 2, 20);
            UfoGameCanvas.instance.drawProgressBar(g);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(UfoGameCanvas.backgroundImage, 0, 0, 20);
        g.setColor(textColor);
        g.setFont(boldFont);
        if(currentMenu == null)
            return;
        if(currentMenu == activeMenu)
        {
            int a = 7;
            // Header on every activeMenu screen: a frame one line plus 5 px high, a label when the
            // screen is wider than 140 px, then the game date as dd-mm-yyyy and the time as hh:mm.
            // The field that matches timeUnit (day, hour or minute) is drawn in 65280, which is
            // 0x00FF00.
            drawFrame(g, (byte)0, 0, 0, screenWidth, lineHeight + 5);
            g.setClip(0, 0, screenWidth, screenHeight);
            if(screenWidth > 140)
            {
                String label = texts[2][31] + " ";
                g.drawString(label, 7, textPad, 20);
                a = 7 + boldFont.stringWidth(label);
            }
            int date = calendar.get(Calendar.DAY_OF_MONTH);
            if(timeUnit == 2)
                g.setColor(65280);
            String day = date >= 10 ? String.valueOf(date) : "0" + date;
            g.drawString(day, a, textPad, 20);
            a += boldFont.stringWidth(day);
            g.setColor(textColor);
            String fill = "-";
            int month;
            // Calendar months count from 0, hence the + 1. Hours come from Calendar.HOUR, the
            // 12-hour field.
            fill = fill + ((month = calendar.get(Calendar.MONTH) + 1) >= 10 ? String.valueOf(month) : "0" + month);
            fill = fill + "-" + calendar.get(Calendar.YEAR) + " ";
            g.drawString(fill, a, textPad, 20);
            a += boldFont.stringWidth(fill);
            int hpart = calendar.get(Calendar.HOUR);
            if(timeUnit == 1)
                g.setColor(65280);
            String hrStr = hpart >= 10 ? String.valueOf(hpart) : "0" + hpart;
            g.drawString(hrStr, a, textPad, 20);
            a += boldFont.stringWidth(hrStr);
            g.setColor(textColor);
            String col = ":";
            g.drawString(col, a, textPad, 20);
            a += boldFont.stringWidth(col);
            hpart = calendar.get(Calendar.MINUTE);
            if(timeUnit == 0)
                g.setColor(65280);
            String min = hpart >= 10 ? String.valueOf(hpart) : "0" + hpart;
            g.drawString(min, a, textPad, 20);
            a += boldFont.stringWidth(min);
            g.setColor(textColor);
        }
        currentMenu.paint(g);
        g.setFont(boldFont);
        // Soft-key labels are drawn inside the bottom strip of one line plus 2 px.
        g.setClip(0, screenHeight - lineHeight - 2, screenWidth, lineHeight + 2);
        g.setColor(textColor);
        if(currentMenu.showLeftLabel)
            g.drawString(leftLabel, 2, screenHeight - lineHeight - 2, 20);
        // The right label is compared by reference to the literal "", so it must be cleared with that
        // literal to hide it.
        if(currentMenu.showRightLabel && rightLabel != "")
        {
            g.drawString(rightLabel, screenWidth - 2 - boldFont.stringWidth(rightLabel), screenHeight - lineHeight - 2, 20);
        }
        // On the options menu the centre label shows only on the first two rows, where key 2 opens the
        // volume screen.
        if(currentMenu.showCenterLabel && (currentMenu != optionsMenu || Menu.getSelectedIndex(currentMenu) < 2))
            g.drawString(centerLabel, (screenWidth - 2) / 2 - boldFont.stringWidth(centerLabel) / 2, screenHeight - lineHeight - 2, 20);
        // On screen 4 the marquee text is clipped to its gap and drawn scrollPos pixels to the
        // left, so the scrolling in update moves it.
        if(currentMenu == activeMenu && currentMenu.type == 4)
        {
            g.setColor(65280);
            g.setFont(smallFont);
            g.setClip(marqueeX, screenHeight - lineHeight - 2, marqueeWidth, lineHeight);
            g.drawString("* " + texts[0][15], marqueeX - scrollPos, screenHeight - lineHeight - 2, 20);
        } else
        if(currentMenu == activeMenu && currentMenu.type == 6)
        {
            // Screen 6 shows texts[0][84] and texts[0][100] centred in the two rows at the bottom.
            g.setColor(65280);
            g.setFont(smallFont);
            g.setClip(0, screenHeight - 2 * lineHeight - 4, screenWidth, 2 * lineHeight + 4);
            g.drawString(texts[0][84], (screenWidth - 2 - smallFont.stringWidth(texts[0][84])) / 2, screenHeight - 2 * lineHeight - 4, 20);
            g.drawString(texts[0][100], (screenWidth - 2 - smallFont.stringWidth(texts[0][100])) / 2, screenHeight - lineHeight - 2, 20);
        }
    }

    /**
     * Lists save records 1 to 5 and keeps the record id as each row's kind. forLoading means loading
     * from the main menu; otherwise the list saves.
     */
    private Menu buildSlotMenu(boolean  forLoading, boolean  fromCommandScreen)
    {
        slotMenu = new Menu(this, texts[0][16], (byte)0);
        Menu.setStyle(slotMenu, 4);
        fromStart = forLoading;
        fromMenu = fromCommandScreen;
        if(forLoading || fromCommandScreen)
        {
            slotMenu.showRightLabel = true;
            rightLabel = texts[2][2];
        }
        slotMenu.showLeftLabel = true;
        availableCount = 0;
        // Counts slots that hold a real save; one-byte records are the empty placeholders from the
        // first run.
        for(int a = 1; a < 6; a++)
            if(UfoGameCanvas.loadRecord(a) != null && UfoGameCanvas.loadRecord(a).length > 1)
                availableCount++;

        // Loading with no saves at all lists a single row of kind −1 and no left label. Saving
        // always lists all five slots.
        if(availableCount > 0 || !forLoading)
        {
            if(forLoading)
                leftLabel = texts[2][6];
            else
                leftLabel = texts[2][30];
            for(int a = 1; a < 6; a++)
            {
                byte data[] = null;
                if((data = UfoGameCanvas.loadRecord(a)).length > 1)
                {
                    ByteArrayInputStream bytestream = new ByteArrayInputStream(data);
                    DataInputStream inputstream = new DataInputStream(bytestream);
                    try
                    {
                        // Only the leading gameTime is read, and the label is its date.
                        long timestamp = inputstream.readLong();
                        Calendar cal = null;
                        Date d = (cal = Calendar.getInstance()).getTime();
                        d.setTime(timestamp);
                        cal.setTime(d);
                        String ts = "";
                        int date = cal.get(Calendar.DAY_OF_MONTH);
                        ts = ts + (date >= 10 ? String.valueOf(date) : "0" + date);
                        ts = ts + "-";
                        date = cal.get(Calendar.MONTH) + 1;
                        ts = ts + (date >= 10 ? String.valueOf(date) : "0" + date);
                        ts = ts + "-" + cal.get(Calendar.YEAR) + "  ";
                        slotMenu.addItem(ts, -1, a);
                    }
                    catch(Exception e) { }
                } else
                {
                    // Empty slots still carry their record id, so saving into them works.
                    slotMenu.addItem("--- " + texts[2][33] + " ---", 1, a);
                }
            }

        } else
        {
            leftLabel = "";
            slotMenu.addItem(texts[2][34], -1, -1);
        }
        return slotMenu;
    }

    /**
     * Goes back to the main menu and its labels, restarting the start music only when something
     * else is playing.
     */
    private void returnToMain()
    {
        if(SoundManager.currentSoundId != SoundManager.musicStartId)
        {
            SoundManager.stop();
            SoundManager.play(SoundManager.musicStartId, -1);
        }
        currentMenu = mainMenu;
        leftLabel = texts[2][1];
        rightLabel = texts[2][7];
    }

    /**
     * Uses the same nameCode packing as recruits in update(), without the uniqueness loop.
     */
    private Unit makeRandomUnit(byte  kind)
    {
        Unit unit = new Unit(kind, -1, -1);
        unit.nameCode = (short)((short)(Math.abs(random.nextInt() % Unit.initials.length) << 8 & 0xff00) + ((short)Math.abs(random.nextInt() % Unit.surnames.length) & 0xff));
        return unit;
    }

    /**
     * Resets counters, the item table and campaign state, then shows the intro text as list style
     * 6 with the first title and the start date and time. A key with code 2, 4 or 64 there starts
     * the first mission in handleKey.
     */
    private void newGame()
    {
        selectedRegion = 0;
        missionsWon = 0;
        soldiersLost = 0;
        nextEventTime = 0L;
        nextSpawnTime = -1L;
        activeItem = -1;
        accumulator = 0L;
        initItemTable();
        resetState();
        currentMenu = buildListMenu("", texts[2][13] + ":" + UfoGameCanvas.titles[selectedRegion] + "\n" + texts[2][31] + ":" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR) + "\n" + texts[2][32] + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + "\n" + texts[0][0], 6);
    }

    /**
     * Handles one key code for the current menu. keyPressed produces 1, 2 and 4 for its plain
     * actions, 8 and 16 for up and down on the volume screen, 64 for action 6 and 128 for action 1
     * on screen 4. Masks group the codes: 0x43 tests bits 1, 2 and 64, 0x46 bits 2, 4 and 64, 0x24
     * bits 4 and 32, and 0x25 bits 1, 4 and 32.
     */
    private void handleKey(int  keyCode)
    {
        if(currentMenu == mainMenu)
        {
            if((keyCode & 0x43) > 0)
            {
                // Items are told apart by reference: == compares references, so each label must be
                // the same String object from texts that was passed to addItem.
                if(currentMenu.selected.label == texts[2][5])
                {
                    // Record 7 holds one bit per tutorial. Only when all four bits (1, 2, 4, 8 =
                    // 15) are set does a new game start without the texts[0][123] question.
                    if(UfoGameCanvas.loadRecord(7)[0] != 15)
                        currentMenu = buildConfirmMenu(texts[0][123], 6);
                    else
                        newGame();
                } else
                if(currentMenu.selected.label == texts[2][6])
                    currentMenu = buildSlotMenu(true, false);
                else
                if(currentMenu.selected.label == texts[2][22])
                {
                    // The tutorial needs the item table and the tutorial set of levels
                    // (loadLevelIndex(true)) before its menu opens.
                    initItemTable();
                    UfoGameCanvas.instance.loadLevelIndex(true);
                    currentMenu = buildTutorialMenu();
                } else
                if(currentMenu.selected.label == texts[2][25])
                    currentMenu = buildOptionsMenu(false);
                else
                if(currentMenu.selected.label == texts[2][44])
                    currentMenu = buildListMenu(texts[2][44], texts[2][45], 8);
                else
                if(currentMenu.selected.label == texts[2][7])
                    currentMenu = buildConfirmMenu(texts[2][7] + "?", 1);
            } else
            {
                // Any other key on the main menu asks to quit (confirm style 1).
                currentMenu = buildConfirmMenu(texts[2][7] + "?", 1);
            }
        } else
        if(currentMenu == slotMenu)
        {
            if(fromStart)
            {
                if((keyCode & 0x43) > 0)
                {
                    // Loading only proceeds on a slot whose record is longer than one byte.
                    if(availableCount > 0 && UfoGameCanvas.loadRecord(currentMenu.selected.kind).length > 1)
                        loadGame(currentMenu.selected.kind);
                } else
                {
                    returnToMain();
                }
            } else
            if((keyCode & 0x43) > 0)
            {
                // An empty slot is saved at once. An occupied one asks first (style 3), keeping
                // the list's selection and scroll so the list can be rebuilt if the answer is no.
                if(UfoGameCanvas.loadRecord(currentMenu.selected.kind).length < 2)
                {
                    savedScrollOffset = Menu.getScrollOffset(currentMenu);
                    savedSelection = Menu.getSelectedIndex(currentMenu);
                    saveGame(currentMenu.selected.kind);
                    currentMenu = buildListMenu("", texts[2][35], 2);
                } else
                {
                    savedScrollOffset = Menu.getScrollOffset(currentMenu);
                    savedSelection = Menu.getSelectedIndex(currentMenu);
                    overwriteSlot = currentMenu.selected.kind;
                    currentMenu = buildConfirmMenu(texts[2][36], 3);
                }
            } else
            if(fromMenu)
            {
                menuStack = null;
                currentMenu = openScreen((byte)4, true);
            }
        } else
        if(currentMenu == pauseMenu)
        {
            if((keyCode & 0x43) > 0)
            {
                // Resume stops the pause music and hands control back to the battle, asking for a
                // map redraw when the map view is up.
                if(currentMenu.selected.label == texts[2][8])
                {
                    SoundManager.stop();
                    if(UfoGameCanvas.instance.mapView)
                        UfoGameCanvas.instance.mapNeedsRedraw = true;
                    UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_GAME;
                } else
                if(currentMenu.selected.label == texts[2][9])
                {
                    if(inTutorial)
                    {
                        returnToMain();
                        UfoGameCanvas.instance.clearUnits();
                    } else
                    {
                        // Abandoning a mission counts as result 3.
                        currentMenu = buildResultMenu((byte)3);
                    }
                }
            }
        } else
        if(currentMenu == confirmMenu)
        {
            // confirmMenu styles: 1 quit, 2 leave the campaign from screen 4, 3 overwrite a slot,
            // 5 save before leaving, 6 the question asked before a new game while tutorials
            // remain, and 7 the sound question that builds the main menu.
            if(Menu.getStyle(currentMenu) == 1)
            {
                if((keyCode & 0x43) > 0)
                {
                    SoundManager.stop();
                    UfoGameCanvas.instance.running = false;
                } else
                {
                    returnToMain();
                }
            } else
            if(Menu.getStyle(currentMenu) == 2)
            {
                if((keyCode & 0x43) > 0)
                {
                    currentMenu = buildConfirmMenu(texts[2][37], 5);
                } else
                {
                    menuStack = null;
                    currentMenu = openScreen((byte)4, true);
                }
            } else
            if(Menu.getStyle(currentMenu) == 3)
            {
                if((keyCode & 0x43) > 0)
                {
                    saveGame(overwriteSlot);
                    currentMenu = buildListMenu("", texts[2][35], 2);
                } else
                {
                    currentMenu = buildSlotMenu(false, fromMenu);
                    currentMenu.select(savedSelection);
                    Menu.setScrollOffset(currentMenu, savedScrollOffset);
                }
            } else
            if(Menu.getStyle(currentMenu) == 7)
            {
                if((keyCode & 0x43) > 0)
                {
                    // The answer turns music and effects on or off together. mainMenu is built
                    // only here, so it exists once this question has been answered.
                    SoundManager.musicEnabled = true;
                    SoundManager.sfxEnabled = true;
                    SoundManager.play(SoundManager.musicStartId, -1);
                } else
                {
                    SoundManager.musicEnabled = false;
                    SoundManager.sfxEnabled = false;
                }
                mainMenu = new Menu(this, texts[2][0], (byte)0);
                mainMenu.showLeftLabel = true;
                mainMenu.showRightLabel = true;
                Menu.setStyle(mainMenu, 4);
                leftLabel = texts[2][1];
                rightLabel = texts[2][7];
                mainMenu.addItem(texts[2][5], 0);
                mainMenu.addItem(texts[2][22], 0);
                mainMenu.addItem(texts[2][6], 0);
                mainMenu.addItem(texts[2][25], 0);
                mainMenu.addItem(texts[2][44], 0);
                mainMenu.addItem(texts[2][7], 0);
                currentMenu = mainMenu;
            } else
            if(Menu.getStyle(currentMenu) == 5)
            {
                if((keyCode & 0x43) > 0)
                    currentMenu = buildSlotMenu(false, false);
                else
                    returnToMain();
            } else
            if(Menu.getStyle(currentMenu) == 6)
            {
                if((keyCode & 0x43) > 0)
                    newGame();
                else
                    returnToMain();
            }
        } else
        if(currentMenu == soundMenu)
        {
            // Bits 1, 4 and 32 leave the volume screen and save the settings. Codes 8 and 16
            // change the chosen channel by 5, staying within 0 to 100.
            if((keyCode & 0x25) > 0)
            {
                leftLabel = texts[2][19];
                currentMenu = optionsMenu;
                saveSettings();
            } else
            if((keyCode & 8) > 0)
            {
                if(soundChannel == 1)
                {
                    if(SoundManager.getVolume(true) < 100)
                        SoundManager.increaseVolume(true, 5);
                } else
                if(SoundManager.getVolume(false) < 100)
                    SoundManager.increaseVolume(false, 5);
            } else
            if((keyCode & 0x10) > 0)
                if(soundChannel == 1)
                {
                    if(SoundManager.getVolume(true) > 0)
                        SoundManager.decreaseVolume(true, 5);
                } else
                if(SoundManager.getVolume(false) > 0)
                    SoundManager.decreaseVolume(false, 5);
        } else
        if(currentMenu == optionsMenu)
        {
            // Bits 4 and 32 leave the options: to screen 4 when they were opened there, to the
            // main menu otherwise.
            if((keyCode & 0x24) > 0)
            {
                if(optionsFromMenu)
                {
                    menuStack = null;
                    currentMenu = openScreen((byte)4, true);
                } else
                {
                    returnToMain();
                }
            } else
            {
                // Row kinds: 0 and 1 toggle the two SoundManager switches, or open the volume
                // screen for channel 1 or 2 on code 2. Kind 2 toggles musicEnabled, 3 message
                // scrolling, and 4 the HUD without saving. The toggles of kinds 0 to 3 are saved
                // at once.
                switch(currentMenu.selected.kind)
                {
                case 0:
                    if(keyCode == 2)
                    {
                        currentMenu = buildSoundMenu(1);
                        break;
                    }
                    SoundManager.sfxEnabled = !SoundManager.sfxEnabled;
                    break;

                case 1:
                    if(keyCode == 2)
                    {
                        currentMenu = buildSoundMenu(2);
                        break;
                    }
                    SoundManager.musicEnabled = !SoundManager.musicEnabled;
                    // Turning music on resumes the campaign track when the options were opened
                    // from screen 4, and the start music otherwise.
                    if(SoundManager.musicEnabled)
                        SoundManager.play(optionsFromMenu ? SoundManager.lastSoundId : SoundManager.musicStartId, -1);
                    else
                        SoundManager.stop();
                    break;

                case 2:
                    musicEnabled = !musicEnabled;
                    break;

                case 3:
                    UfoGameCanvas.instance.messageScrolling = !UfoGameCanvas.instance.messageScrolling;
                    break;

                case 4:
                    UfoGameCanvas.instance.showHud = !UfoGameCanvas.instance.showHud;
                    return;

                default:
                    return;
                }
                saveSettings();
            }
        } else
        if(currentMenu == listMenu)
        {
            // listMenu styles: 2 after saving, 3 and 5 quest briefings that start a level, 4 back
            // to the main menu, 7 tutorial, 8 plain text, and the remaining style (6) the
            // new-game intro.
            if(Menu.getStyle(currentMenu) == 2)
            {
                if((keyCode & 0x46) > 0)
                {
                    if(fromMenu)
                    {
                        menuStack = null;
                        currentMenu = openScreen((byte)4, true);
                    } else
                    {
                        returnToMain();
                    }
                }
            } else
            if(Menu.getStyle(currentMenu) == 3)
            {
                // Styles 3 and 5 start on any key. They reuse the squad stored in units by the
                // last start from screen 12, and take the level from the current event's kind (110
                // or 111).
                loading = true;
                UfoGameCanvas.progress = 0;
                // repaint and serviceRepaints draw the loading screen before the level load
                // blocks.
                UfoGameCanvas.instance.repaint();
                UfoGameCanvas.instance.serviceRepaints();
                missionKind = currentEvent.kind;
                inTutorial = false;
                liberating = false;
                int index = pickEntry(missionKind, false);
                UfoGameCanvas.instance.loadLevel(false, index, units, createUnits((byte)110, UfoGameCanvas.levelIndex[index][4]), false);
                SoundManager.stop();
                UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_GAME;
                loading = false;
                return;
            } else
            if(Menu.getStyle(currentMenu) == 5)
            {
                loading = true;
                UfoGameCanvas.progress = 0;
                UfoGameCanvas.instance.repaint();
                UfoGameCanvas.instance.serviceRepaints();
                missionKind = currentEvent.kind;
                inTutorial = false;
                liberating = false;
                int index = pickEntry(missionKind, false);
                UfoGameCanvas.instance.loadLevel(false, index, units, createUnits((byte)111, UfoGameCanvas.levelIndex[index][4]), false);
                SoundManager.stop();
                UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_GAME;
                loading = false;
                return;
            } else
            if(Menu.getStyle(currentMenu) == 4)
            {
                returnToMain();
            } else
            if(Menu.getStyle(currentMenu) == 7)
            {
                // Codes 4 and 32 return to the tutorial list.
                if(keyCode == 4 || keyCode == 32)
                {
                    currentMenu = tutorialMenu;
                    leftLabel = texts[2][1];
                    rightLabel = texts[2][2];
                } else
                if((keyCode & 0x43) > 0)
                {
                    Unit units[] = null;
                    UfoGameCanvas.assignUnitIds();
                    // Tutorial 1 gives each unit a fixed slot 1 item: the id is column 1, plus 32
                    // for a category other than 0, and the slot is column 5 − 1. Row 22 gives id
                    // 33, row 23 id 34 and row 18 id 18, all in slot 1.
                    switch(tutorialIndex)
                    {
                    case 0:
                    case 2:
                        units = new Unit[2];
                        units[0] = makeRandomUnit((byte)15);
                        assignItems(units[0]);
                        units[1] = makeRandomUnit((byte)15);
                        assignItems(units[1]);
                        break;

                    case 1:
                        units = new Unit[3];
                        units[0] = makeRandomUnit((byte)15);
                        assignItems(units[0]);
                        units[0].setEquipment((byte)(itemTable[22][1] + (itemTable[22][0] != 0 ? 32 : 0)), (byte)(itemTable[22][5] - 1), (byte)1);
                        units[1] = makeRandomUnit((byte)16);
                        assignItems(units[1]);
                        units[1].setEquipment((byte)(itemTable[23][1] + (itemTable[23][0] != 0 ? 32 : 0)), (byte)(itemTable[23][5] - 1), (byte)1);
                        units[2] = makeRandomUnit((byte)17);
                        assignItems(units[2]);
                        units[2].setEquipment((byte)(itemTable[18][1] + (itemTable[18][0] != 0 ? 32 : 0)), (byte)(itemTable[18][5] - 1), (byte)1);
                        break;

                    default:
                        units = new Unit[2];
                        units[0] = makeRandomUnit((byte)15);
                        assignItems(units[0]);
                        units[1] = makeRandomUnit((byte)16);
                        assignItems(units[1]);
                        break;
                    }
                    missionKind = -1;
                    inTutorial = true;
                    // missionKind −1 and createUnits(124) take the enemies from the tutorial list
                    // selection.
                    UfoGameCanvas.instance.loadLevel(true, 0, units, createUnits((byte)124, 1), false);
                    SoundManager.stop();
                    UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_GAME;
                }
            } else
            if(Menu.getStyle(currentMenu) == 8)
            {
                if((keyCode & 0x46) > 0)
                    returnToMain();
            } else
            if((keyCode & 0x46) > 0)
            {
                loading = true;
                UfoGameCanvas.progress = 0;
                UfoGameCanvas.instance.repaint();
                UfoGameCanvas.instance.serviceRepaints();
                // Starts the first mission: levels, quest flags and events are reset, gameTime
                // starts at startTime, every pooled unit gets the first fitting items, and up to
                // three units are sent (maxSelected 3, all selected). missionKind −99 marks this
                // mission for the result screen.
                UfoGameCanvas.instance.loadLevelIndex(false);
                clearQuests();
                events.removeAllElements();
                gameTime = startTime;
                UfoGameCanvas.assignUnitIds();
                menuStack = null;
                maxSelected = 3;
                setAllSelected(true);
                Unit unit = null;
                for(int a = 0; a < UfoGameCanvas.unitIdPool.length && (unit = UfoGameCanvas.unitIdPool[a]) != null; a++)
                    assignItems(unit);

                // Picks a random category 0 level of the current tier; at least one level must
                // match, because the modulo divides by matchCount.
                byte level = currentTier();
                int[] matching = new int[UfoGameCanvas.levelIndex.length];
                int matchCount = 0;
                for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                    if(UfoGameCanvas.levelIndex[a][0] == 0 && (UfoGameCanvas.levelIndex[a][5] & 0xf0) >> 4 == level)
                        matching[matchCount++] = a;

                int index = matching[Math.abs(random.nextInt() % matchCount)];
                missionKind = -99;
                inTutorial = false;
                liberating = false;
                UfoGameCanvas.instance.loadLevel(false, index, pickSelected(), createUnits((byte)0, UfoGameCanvas.levelIndex[index][4]), false);
                SoundManager.stop();
                UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_GAME;
                loading = false;
            }
        } else
        if(currentMenu == tutorialMenu)
        {
            if(keyCode == 4 || keyCode == 32)
            {
                returnToMain();
            } else
            if((keyCode & 0x43) > 0)
            {
                // The briefing is a style 7 list: the tutorial name, a blank row, its text,
                // another blank row and tutorialTexts[4]. contentHeight is recomputed because rows
                // are added after buildListMenu measured it.
                tutorialIndex = Menu.getSelectedIndex(tutorialMenu);
                buildListMenu("", tutorialNames[tutorialIndex], 7);
                listMenu.addItem("", 0);
                wrapText(tutorialTexts[tutorialIndex], listMenu, false, true);
                listMenu.addItem("", 0);
                wrapText(tutorialTexts[4], listMenu, false, true);
                contentHeight = listMenu.items.size() * (lineHeight + 1) + 2;
                currentMenu = listMenu;
                currentMenu.showLeftLabel = true;
                leftLabel = texts[2][17];
                rightLabel = texts[2][2];
            }
        } else
        if(currentMenu == activeMenu)
        {
            switch(currentMenu.type)
            {
            case 4:
                if((keyCode & 0x43) > 0)
                {
                    int screen;
                    // Rows 0 to 6 open screens 6, 7, 8, 14 and 20, the save list and the options.
                    // Screen 6 needs at least one unit, and screen 14 at least one event, before
                    // it opens.
                    switch(Menu.getSelectedIndex(currentMenu))
                    {
                    case 0:
                        if(unitCount == 0)
                            return;
                        screen = 6;
                        break;

                    case 1:
                        screen = 7;
                        break;

                    case 2:
                        screen = 8;
                        break;

                    case 3:
                        screen = 14;
                        if(events != null && events.size() != 0)
                            break;
                        return;

                    case 4:
                        screen = 20;
                        break;

                    case 5:
                        currentMenu = buildSlotMenu(false, true);
                        return;

                    case 6:
                        currentMenu = buildOptionsMenu(true);
                        return;

                    case 7:
                        screen = 22;
                        break;

                    default:
                        return;
                    }
                    currentMenu = openScreen((byte)screen, true);
                    return;
                }
                // Code 128 (action 1 on this screen) asks whether to leave the campaign, confirm
                // style 2.
                if(keyCode == 128)
                    currentMenu = buildConfirmMenu(texts[2][42], 2);
                break;

            case 6:
                if((keyCode & 0x43) > 0)
                {
                    // The row index is also the pool index, since screen 6 lists the pool in
                    // order.
                    selectedCreature = UfoGameCanvas.unitIdPool[Menu.getSelectedIndex(currentMenu)];
                    selectedUnit = Menu.getSelectedIndex(currentMenu);
                    currentMenu = openScreen((byte)9, true);
                } else
                {
                    // Going back reopens the type in the newest menuStack frame and pops that
                    // frame.
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                }
                break;

            case 7:
                if((keyCode & 0x43) > 0)
                {
                    selectedSlot = currentMenu.selected.kind;
                    currentMenu = openScreen((byte)10, true);
                } else
                {
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                }
                break;

            case 8:
                if((keyCode & 0x43) > 0)
                {
                    selectedRegion = currentMenu.selected.kind;
                    currentMenu = openScreen((byte)11, true);
                } else
                {
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                }
                break;

            case 12:
                // Screen 12 keys: 1 toggles the highlighted unit, 2 starts, 64 opens the unit
                // screen, and 4 goes back only while the right label shows, which openScreen hides
                // for a queued attack, and a frame exists to return to.
                if(keyCode == 1)
                {
                    // showCenterLabel, which allows starting, stays true only while at least one unit
                    // remains selected.
                    currentMenu.showCenterLabel = toggleSelect(Menu.getSelectedIndex(currentMenu));
                } else
                if(keyCode == 2 && currentMenu.showCenterLabel)
                {
                    // Starting needs a selection. The squad comes from pickSelected, and the
                    // enemies from createUnits with the mission kind and column 4 of the level.
                    // When loadLevel refuses, screen 13 shows texts[0][17].
                    loading = true;
                    UfoGameCanvas.progress = 0;
                    UfoGameCanvas.instance.repaint();
                    UfoGameCanvas.instance.serviceRepaints();
                    units = pickSelected();
                    if(UfoGameCanvas.instance.loadLevel(false, targetIndex, units, createUnits(missionKind, UfoGameCanvas.levelIndex[targetIndex][4]), false))
                    {
                        SoundManager.stop();
                        UfoGameCanvas.screenState = UfoGameCanvas.SCREEN_GAME;
                        loading = false;
                    } else
                    {
                        loading = false;
                        currentMenu = openScreen((byte)13, true);
                        wrapText(texts[0][17], currentMenu, true, true);
                    }
                } else
                if(keyCode == 64)
                {
                    selectedUnit = Menu.getSelectedIndex(currentMenu);
                    selectedCreature = UfoGameCanvas.unitIdPool[Menu.getSelectedIndex(currentMenu)];
                    currentMenu = openScreen((byte)9, true);
                } else
                if(keyCode == 4 && currentMenu.showRightLabel && menuStack != null)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                break;

            // Any key on screen 13 returns to the command screen with an empty stack.
            case 13:
                menuStack = null;
                currentMenu = openScreen((byte)4, true);
                break;

            case 16:
                if(keyCode == 4 && currentMenu.showRightLabel)
                {
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                } else
                if(keyCode == 2 && currentMenu.showCenterLabel)
                {
                    // A refused item leaves the list open; an accepted one returns to the unit
                    // screen.
                    if(tryEquip(currentMenu.selected.kind))
                        currentMenu = openScreen((byte)menuStack[0][0], false);
                } else
                if(keyCode == 64 || keyCode == 1)
                {
                    selectedSlot = currentMenu.selected.kind;
                    currentMenu = openScreen((byte)10, true);
                }
                break;

            case 9:
                if((keyCode & 0x43) > 0)
                {
                    selectedCreature = UfoGameCanvas.unitIdPool[selectedUnit];
                    // Rows 4 to 6 of the unit screen give slotType 0 to 2. selectedSlot becomes
                    // the row of what is equipped there, so screen 16 can preselect it.
                    slotType = currentMenu.selected.style - 4;
                    selectedSlot = findItemSlot(slotType);
                    currentMenu = openScreen((byte)16, true);
                } else
                if(keyCode == 4)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                break;

            case 10:
                if(keyCode == 1)
                {
                    // Research can only start on a row with a rate and progress below 100. The
                    // accumulator restarts at 0, and the saved position of screen 7 is zeroed so
                    // it reopens at the top, where the active item is listed first.
                    if(itemTable[selectedSlot][4] != 0 && itemTable[selectedSlot][2] < 100)
                    {
                        activeItem = (byte)selectedSlot;
                        accumulator = 0L;
                        menuStack[0][3] = 0;
                        menuStack[0][2] = 0;
                        menuStack[0][1] = 0;
                        currentMenu = openScreen((byte)menuStack[0][0], false);
                    }
                } else
                if(keyCode == 4)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                break;

            case 11:
                if((keyCode & 0x43) > 0)
                {
                    // A state 0 title without a role opens role assignment. A state 1 title starts
                    // a liberation mission when units exist, which shows as the left label.
                    switch(regionStates[selectedRegion][0])
                    {
                    case 0:
                        if(regionStates[selectedRegion][1] == 0)
                            currentMenu = openScreen((byte)15, true);
                        break;

                    case 1:
                        if(activeMenu.showLeftLabel)
                        {
                            setAllSelected(false);
                            targetIndex = -1;
                            // The liberation level is a category 0 level of the current tier that
                            // is not in recentIds. Levels whose column 1 is 2 allow four units,
                            // others five.
                            byte level = currentTier();
                            int[] matching = new int[UfoGameCanvas.levelIndex.length];
                            int matchCount = 0;
                            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                                if(UfoGameCanvas.levelIndex[a][0] == 0 && (UfoGameCanvas.levelIndex[a][5] & 0xf0) >> 4 == level && !hasRecent(a))
                                    matching[matchCount++] = a;

                            byte pick = (byte)matching[Math.abs(random.nextInt() % matchCount)];
                            pushRecent(pick);
                            targetIndex = pick;
                            liberating = true;
                            inTutorial = false;
                            missionKind = 0;
                            maxSelected = (byte)(UfoGameCanvas.levelIndex[targetIndex][1] != 2 ? 5 : 4);
                            currentMenu = openScreen((byte)12, true);
                        }
                        break;

                    default:
                        break;
                    }
                } else
                if(keyCode == 4)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                break;

            case 14:
                if(keyCode == 4)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                else
                if(currentMenu.selected.kind != -1 && keyCode == 64 || keyCode == 1 || keyCode == 2)
                {
                    // && binds before ||, so codes 1 and 2 always open the briefing, while code 64
                    // needs a row whose kind is not −1.
                    currentEvent = (Message)events.elementAt(Menu.getSelectedIndex(currentMenu));
                    currentMenu = openScreen((byte)19, true);
                }
                break;

            case 15:
                if(keyCode == 4)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                else
                if(keyCode == 64 || keyCode == 1)
                {
                    // Codes 64 and 1 show the description of the highlighted role on screen 17;
                    // code 2 assigns the role.
                    pendingIndex = Menu.getSelectedIndex(currentMenu);
                    currentMenu = openScreen((byte)17, true);
                } else
                if(keyCode == 2)
                {
                    // The role runs for 100 game days (8 640 000 000 ms). update reports its end,
                    // and countAssigned counts it from then on.
                    assignmentsRunning = true;
                    regionStates[selectedRegion][1] = (byte)currentMenu.selected.kind;
                    regionTimers[selectedRegion][0] = gameTime;
                    regionTimers[selectedRegion][1] = gameTime + 8640000000L;
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                }
                break;

            case 17:
            case 20:
                if((keyCode & 0x24) > 0)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                break;

            case 19:
                if(keyCode == 4)
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                else
                if(keyCode == 1)
                {
                    setAllSelected(false);
                    // The event's xPos is its level. maxSelected is 4 on levels whose column 1 is
                    // 2, else 5.
                    targetIndex = (byte)currentEvent.xPos;
                    inTutorial = false;
                    liberating = false;
                    missionKind = currentEvent.kind;
                    maxSelected = (byte)(UfoGameCanvas.levelIndex[targetIndex][1] != 2 ? 5 : 4);
                    currentMenu = openScreen((byte)12, true);
                }
                break;

            case 18:
                if(keyCode == 4)
                {
                    // An attack alert goes straight to squad selection against the first kind −100
                    // event, with the stack cleared so there is no way back.
                    if(attackQueued)
                    {
                        for(int a = 0; a < events.size(); a++)
                        {
                            Message m = null;
                            if((m = (Message)events.elementAt(a)).kind == -100)
                            {
                                currentEvent = m;
                                break;
                            }
                        }

                        menuStack = null;
                        setAllSelected(false);
                        targetIndex = (byte)currentEvent.xPos;
                        inTutorial = false;
                        liberating = false;
                        missionKind = currentEvent.kind;
                        maxSelected = 5;
                        currentMenu = openScreen((byte)12, true);
                    } else
                    if(messageCount > 0 && messages[0].length() > 0)
                        currentMenu = openScreen((byte)18, true);
                    else
                    {
                        // With no message left, the screen below returns, and inGame lets the
                        // clock run again.
                        currentMenu = openScreen((byte)menuStack[0][0], false);
                        inGame = true;
                    }
                }
                break;

            case 21:
                if(keyCode == 4)
                {
                    menuStack = null;
                    // Keys count only after menuDeadline. questMode decides where the result
                    // leads: 1 the command screen, 3 and 5 the briefing that starts the next quest
                    // mission, 4 the closing text (list style 4), anything else the main menu.
                    if(questMode == 1)
                    {
                        if(System.currentTimeMillis() > menuDeadline)
                            currentMenu = openScreen((byte)4, true);
                    } else
                    if(questMode == 3)
                    {
                        if(System.currentTimeMillis() > menuDeadline)
                            currentMenu = buildListMenu(currentEvent.secondText, currentEvent.firstText, 3);
                    } else
                    if(questMode == 5)
                    {
                        if(System.currentTimeMillis() > menuDeadline)
                            currentMenu = buildListMenu(currentEvent.secondText, currentEvent.firstText, 5);
                    } else
                    if(questMode == 4)
                    {
                        if(System.currentTimeMillis() > menuDeadline)
                            currentMenu = buildListMenu(texts[0][36], eventText(9, -1), 4);
                    } else
                    if(System.currentTimeMillis() > menuDeadline)
                        returnToMain();
                }
                break;

            case 22:
                if((keyCode & 0x43) > 0)
                {
                    setAllSelected(false);
                    targetIndex = (byte)currentMenu.selected.kind;
                    inTutorial = false;
                    liberating = false;
                    // Screen 22 starts any level directly with kind 98, which uses the kind 0
                    // roster. buildResultMenu then goes straight back to screen 4.
                    missionKind = 98;
                    maxSelected = 5;
                    currentMenu = openScreen((byte)12, true);
                } else
                {
                    currentMenu = openScreen((byte)menuStack[0][0], false);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Frees every level: column 2 (reserved or finished by an event) and column 3 (handed out as a
     * special event or attack) both go back to 0.
     */
    private void clearQuests()
    {
        for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
        {
            UfoGameCanvas.levelIndex[a][2] = 0;
            UfoGameCanvas.levelIndex[a][3] = 0;
        }

    }

    /**
     * Returns the item row equipped in slotType of selectedCreature. For slots 0 and 1 the id sits
     * in bits 10 to 15 of inventory, and ids 32 and up are category 1; for example 0x8400 gives id
     * 33, category 1 index 1, row 22. Slot 2 maps armorLevel through slotOffset. It returns −1
     * when nothing matches.
     */
    private int findItemSlot(int  slotType)
    {
        if(slotType < 2)
        {
            int category = 0;
            int id = 0;
            id = (selectedCreature.inventory[slotType] & 0xfc00) >> 10;
            if(id < 32)
            {
                category = 0;
            } else
            {
                id -= 32;
                category = 1;
            }
            for(int a = 0; a < itemTable.length; a++)
                if(itemTable[a][0] == category && itemTable[a][1] == id)
                    return a;

        } else
        if(slotType == 2)
            return selectedCreature.armorLevel + slotOffset;
        return -1;
    }

    /**
     * Equips row slotIndex into the current slotType when four tests pass: the row's slot mask
     * fits (slot 0 needs 1, slot 1 needs 2, slot 2 needs 4), the row is fully researched, its unit
     * mask includes selectedCreature's kind, and column 11 is at most the unit's level. For
     * example, row 3 needs level 2. Slots 0 and 1 use setEquipment with findItemSlot's id scheme;
     * slot 2 stores the row offset as armorLevel.
     */
    private boolean tryEquip(int  slotIndex)
    {
        if((itemTable[slotIndex][5] & (slotType == 0 ? 1 : slotType != 1 ? 4 : 2)) > 0 && itemTable[slotIndex][2] == 100 && (itemTable[slotIndex][3] & creatureMask()) > 0 && itemTable[slotIndex][11] <= selectedCreature.level)
        {
            if(slotType < 2)
                selectedCreature.setEquipment((byte)(itemTable[slotIndex][1] + (itemTable[slotIndex][0] != 0 ? 32 : 0)), (byte)slotType, (byte)3);
            else
                selectedCreature.armorLevel = (byte)(slotIndex - slotOffset);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Gives a unit, for each slotType 0 to 2, the first row in table order that fits the slot, is
     * researched, has a nonzero column 1 and allows the unit's kind. At the start, a type 15 unit
     * gets row 1 in slot 0, row 23 in slot 1 and armorLevel 1 (row 29). Rows 18 to 20 pass 2 as
     * the last setEquipment argument; other rows pass 3.
     */
    private void assignItems(Unit  unit)
    {
    	int a;
        for(byte slotType = 0; slotType < 3; slotType++)
            for(a = 0; a < itemTable.length; a++)
                if((itemTable[a][5] & (slotType == 0 ? 1 : slotType != 1 ? 4 : 2)) > 0 && itemTable[a][2] == 100 && itemTable[a][1] != 0 && (itemTable[a][3] & kindMask(unit.type)) > 0)
                {
                    if(slotType != 2)
                        unit.setEquipment((byte)(itemTable[a][1] + (itemTable[a][0] != 0 ? 32 : 0)), slotType, a <= 17 || a >= 21 ? (byte)3 : 2);
                    else
                        unit.armorLevel = (byte)(a - slotOffset);
                    break;
                }

    }

    /**
     * Returns up to maxSelected selected units, sorted by experience with the highest first; ties
     * keep pool order because only a strictly higher value is inserted earlier. Unfilled places
     * stay null. selectionInfo records pool index, experience and health before battle, which
     * buildResultMenu compares afterwards.
     */
    private Unit[] pickSelected()
    {
        selectionInfo = new short[5][3];
        for(int a = 0; a < selectionInfo.length; a++)
            selectionInfo[a][0] = -1;

        int count = 0;
        Vector sortedUnits = null;
        (sortedUnits = new Vector()).removeAllElements();
        for(int a = 0; a < selected.length; a++)
        {
            if(!selected[a] || UfoGameCanvas.unitIdPool[a] == null)
                continue;
            boolean inserted = false;
            for(int b = 0; b < sortedUnits.size(); b++)
                if(UfoGameCanvas.unitIdPool[a].exp > ((Unit)sortedUnits.elementAt(b)).exp)
                {
                    sortedUnits.insertElementAt(UfoGameCanvas.unitIdPool[a], b);
                    inserted = true;
                    break;
                }

            if(!inserted)
                sortedUnits.addElement(UfoGameCanvas.unitIdPool[a]);
            selectionInfo[count][0] = (short)a;
            selectionInfo[count][1] = UfoGameCanvas.unitIdPool[a].exp;
            selectionInfo[count][2] = UfoGameCanvas.unitIdPool[a].health;
            count++;
            // The loop stops once maxSelected units are taken, so pool order decides who goes and
            // experience only decides their order.
            if(sortedUnits.size() == maxSelected)
                break;
        }

        Unit out[] = new Unit[maxSelected];
        for(int a = 0; a < sortedUnits.size(); a++)
        {
            out[a] = (Unit)sortedUnits.elementAt(a);
            out[a].refillSlots();
        }

        sortedUnits.removeAllElements();
        return out;
    }

    /**
     * Replaces selected with a fresh array the size of the pool, with every place set to state.
     */
    private static void setAllSelected(boolean  state)
    {
        selected = new boolean[UfoGameCanvas.unitIdPool.length];
        for(int a = selected.length - 1; a >= 0; a--)
            selected[a] = state;

    }

    /**
     * Toggles the selection of place slotIndex, or only queries with −1, and returns whether any
     * unit remains selected. Deselecting the last selected unit returns false. Selecting past
     * maxSelected changes nothing but returns true. Screen 12 uses the result for its start label.
     */
    private boolean toggleSelect(int  slotIndex)
    {
        int count = 0;
        for(int a = selected.length - 1; a >= 0; a--)
            if(selected[a])
                count++;

        if(slotIndex >= 0)
        {
            if(selected[slotIndex])
            {
                selected[slotIndex] = false;
                if(count >= 2)
                    return true;
                else
                    return false;
            } else
            if(count < maxSelected)
                selected[slotIndex] = true;
            return true;
        } else
        if(count > 0)
            return true;
        return false;
    }

    /**
     * Builds the read-only text screen used for briefings and notices: a disabled menu of wrapped
     * rows, scrolled to the top, with texts[2][8] on the right key. contentHeight is the row count
     * times lineHeight + 1, plus 2; updateScroll compares it with listHeight.
     */
    private Menu buildListMenu(String  title, String  text, int  style)
    {
        listMenu = new Menu(this, title, (byte)0);
        listMenu.showRightLabel = true;
        scrollY = 0;
        listMenu.enabled = false;
        Menu.setStyle(listMenu, style);
        wrapText(text, listMenu, false, true);
        contentHeight = listMenu.items.size() * (lineHeight + 1) + 2;
        rightLabel = texts[2][8];
        return listMenu;
    }

    /**
     * Splits text into menu rows that fit screenWidth − 15 in the chosen font. Trailing newlines
     * are dropped, and an empty or newline-only text gives one "-" row. '\n' and '|' force a
     * break, and a space at the start of a row is skipped. A full row breaks at the next space or
     * punctuation, else at the last space or punctuation in the row, else after a vowel with a
     * hyphen.
     */
    private void wrapText(String  text, Menu  menu, boolean  centered, boolean  bold)
    {
        Font font = null;
        if(bold)
            font = boldFont;
        else
            font = smallFont;
        int index = 0;
        int size = text.length();
        do
        {
            if(size == 0)
            {
                menu.addItem("-", 0);
                break;
            }
            // Strips trailing newlines one at a time; size becomes the length actually processed.
            if(!text.substring(size - 1, size).equals("\n"))
                break;
            size--;
        } while(true);
        String currentLine = "";
        while(true)
        {
            if(index == size)
            {
                if(!currentLine.equals(""))
                    menu.addItem(currentLine, 0, centered, bold);
                return;
            }
            String ch = text.substring(index, index + 1);
            if(currentLine.length() != 0 || !ch.equals(" "))
                currentLine = currentLine + ch;
            index++;
            if(ch.equals("\n") || ch.equals("|"))
            {
                // The break character itself is left off the row.
                menu.addItem(currentLine.substring(0, currentLine.length() - 1), 0, centered, bold);
                currentLine = "";
                continue;
            }
            if(font.stringWidth(currentLine) < screenWidth - 15)
                continue;
            // The line is full: break it after a space or punctuation, or hyphenate after a vowel.
            boolean lineDone = false;
            if(index == size)
            {
                menu.addItem(currentLine, 0, centered, bold);
                return;
            }
            if(index < size)
            {
                String next = text.substring(index, index + 1);
                if(next.equals(" ") || next.equals("\n"))
                {
                    menu.addItem(currentLine, 0, centered, bold);
                    // A following space or newline is consumed, so the next row does not start
                    // with it.
                    index++;
                    lineDone = true;
                } else
                if(next.equals(".") || next.equals(","))
                {
                    currentLine = currentLine + next;
                    index++;
                    menu.addItem(currentLine, 0, centered, bold);
                    lineDone = true;
                }
            }
            if(!lineDone)
            {
                // Looks back from the end of the row for a space or punctuation. index -= a hands
                // the cut characters back for the next row. For example, a full row "the cat sa"
                // followed by "t" keeps "the cat " and rewinds two characters, so the next row
                // starts with "sat".
                for(int a = 0; a < currentLine.length() - 2; a++)
                {
                    String tmp = null;
                    if((tmp = currentLine.substring(currentLine.length() - a - 1, currentLine.length() - a)).equals(" ") || tmp.equals(".") || tmp.equals(","))
                    {
                        index -= a;
                        menu.addItem(currentLine.substring(0, currentLine.length() - a), 0, centered, bold);
                        lineDone = true;
                        break;
                    }
                }

            }
            if(!lineDone)
            {
                // Last resort: walking back up to four characters, a vowel from the test below
                // gets a hyphen after it, and a space or punctuation gives a plain cut. index
                // rewinds by the characters moved to the next row.
                for(int a = 1; a < 5; a++)
                {
                    String tmp = null;
                    if(!(tmp = currentLine.substring(currentLine.length() - a - 1, currentLine.length() - a).toLowerCase()).equals("a") && !tmp.equals("e") && !tmp.equals("i") && !tmp.equals("o") && !tmp.equals("u") && !tmp.equals("y") && !tmp.equals("á") && !tmp.equals("é") && !tmp.equals("í") && !tmp.equals("ó") && !tmp.equals("ú") && !tmp.equals("ý") && !tmp.equals("?") && !tmp.equals("?"))
                    {
                        if(tmp.equals(" ") || tmp.equals(".") || tmp.equals(","))
                            menu.addItem(currentLine.substring(0, currentLine.length() - a), 0, centered, bold);
                        else
                            continue;
                    } else
                    {
                        menu.addItem(currentLine.substring(0, currentLine.length() - a).concat("-"), 0, centered, bold);
                    }
                    index -= a;
                    break;
                }

            }
            currentLine = "";
        }
    }

    /**
     * Maps device actions 0 to 6 and 18 to the codes handleKey uses, or handles them here. On
     * screens that scroll instead of selecting (listMenu, and activeMenu types 10, 11, 18, 19 and
     * 21), actions 3 and 4 start scrolling at speed 1, speed up by one to at most 5 on repeats in
     * the same direction, and stop on the opposite one. Action 18 cycles timeUnit through minute,
     * hour and day steps on active screens.
     */
    public final void keyPressed(int  action)
    {
        if(!running)
            return;
        if(keysEnabled)
        {
            switch(action)
            {
            case 0:
                handleKey(1);
                return;

            case 1:
                if(currentMenu != null && currentMenu == activeMenu && currentMenu.type == 4)
                {
                    handleKey(128);
                    return;
                }
                handleKey(4);
                return;

            case 2:
                handleKey(2);
                return;

            case 3:
                if(currentMenu == null)
                    break;
                if(currentMenu == soundMenu)
                {
                    handleKey(8);
                    // While the key is held on the volume screen, heldCommand keeps update
                    // changing the volume every frame until keyReleased.
                    heldCommand = 3;
                    return;
                }
                if(currentMenu != listMenu && (currentMenu.type <= 9 || currentMenu.type >= 12) && currentMenu.type != 21 && currentMenu.type != 19 && currentMenu.type != 18)
                {
                    currentMenu.selectPrevious();
                    return;
                }
                if(scrollDirection == 1)
                {
                    scrollSpeed = 0;
                    scrollDirection = 0;
                    return;
                }
                if(scrollDirection == 0)
                {
                    scrollSpeed = 1;
                    // Direction 2 raises scrollY toward 0, showing earlier rows; direction 1
                    // lowers it.
                    scrollDirection = 2;
                    return;
                }
                if(scrollSpeed < 5)
                {
                    scrollSpeed++;
                    return;
                }
                break;

            case 4:
                if(currentMenu != null)
                {
                    if(currentMenu == soundMenu)
                    {
                        handleKey(16);
                        heldCommand = 4;
                        return;
                    }
                    if(currentMenu != listMenu && (currentMenu.type <= 9 || currentMenu.type >= 12) && currentMenu.type != 21 && currentMenu.type != 19 && currentMenu.type != 18)
                    {
                        currentMenu.selectNext();
                        return;
                    }
                    if(scrollDirection == 2)
                    {
                        scrollSpeed = 0;
                        scrollDirection = 0;
                        return;
                    }
                    if(scrollDirection == 0)
                    {
                        scrollSpeed = 1;
                        scrollDirection = 1;
                        return;
                    }
                    if(scrollSpeed < 5)
                    {
                        scrollSpeed++;
                        return;
                    }
                }
                break;

            case 5:
                handleKey(4);
                return;

            case 6:
                if(currentMenu == listMenu)
                {
                    handleKey(2);
                    return;
                }
                handleKey(64);
                return;

            case 18:
                if(currentMenu != activeMenu)
                    break;
                // The cycle is minute, hour, day, then minute again; the header highlights the
                // current unit.
                if(timeUnit == 2)
                {
                    timeUnit = 0;
                    return;
                }
                timeUnit++;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Draws one of three frame styles at (x, y): 0 the header bar built from images 76 to 79, 1 a
     * panel built from images 80 to 86 over a filled shape, 2 a striped block with a slanted edge.
     * Even widths are widened by one pixel. The last clip set here stays in place; paint resets it
     * afterwards.
     */
    public static final void drawFrame(Graphics  g, byte  style, int  x, int  y, int  width, int  height)
    {
        if(width % 2 == 0)
            width++;
        switch(style)
        {
        case 0:
            {
                // Frames taller than images[76] are assembled from slices; shorter ones, such as
                // the header, draw the pieces whole.
                if(height > UfoGameCanvas.images[76].getHeight())
                {
                    g.setClip(x, y, UfoGameCanvas.images[76].getWidth(), 2);
                    g.drawImage(UfoGameCanvas.images[76], x, y, 20);
                    // The left edge repeats a 3 px band from rows 2 to 4 of images[76] down the
                    // frame, after the image's top 2 px and before its bottom 15 px. A 30 px frame
                    // takes (30 − 17) / 3 + 1 = 5 bands.
                    for(int a = (height - 17) / 3; a >= 0; a--)
                    {
                        g.setClip(x, y + 2 + a * 3, UfoGameCanvas.images[76].getWidth(), 3);
                        g.drawImage(UfoGameCanvas.images[76], x, y + a * 3, 20);
                    }

                    g.setClip(x, y + (height - 15), UfoGameCanvas.images[76].getWidth(), 15);
                    g.drawImage(UfoGameCanvas.images[76], x, y + height - UfoGameCanvas.images[76].getHeight(), 20);
                    int tiles = (width - UfoGameCanvas.images[76].getWidth() - UfoGameCanvas.images[77].getWidth()) / UfoGameCanvas.images[77].getWidth();
                    for(int a = 0; a < tiles; a++)
                    {
                        g.setClip(x + UfoGameCanvas.images[76].getWidth() + a * UfoGameCanvas.images[77].getWidth(), y, UfoGameCanvas.images[77].getWidth(), 2);
                        g.drawImage(UfoGameCanvas.images[77], x + UfoGameCanvas.images[76].getWidth() + a * UfoGameCanvas.images[77].getWidth(), y, 20);
                        int tileWidth = UfoGameCanvas.images[77].getWidth();
                        int tileHeight = UfoGameCanvas.images[77].getHeight();
                        // Each middle column is filled in steps of tileHeight − 6. Near the right
                        // end the step is shortened, so the fill ends on a diagonal that the
                        // corner pieces below follow.
                        for(int b = 0; b < (height - 3 - 5) / (tileHeight - 6) + ((height - 3 - 5) % (tileHeight - 6) == 0 ? 0 : 1); b++)
                        {
                            int clipHeight = tileHeight - 6;
                            if(b * (tileHeight - 6) + clipHeight > height - 6)
                                clipHeight = height - 6 - b * (tileHeight - 6);
                            if(UfoGameCanvas.images[76].getWidth() + a * tileWidth >= width - (b * (tileHeight - 6) + clipHeight) - 3)
                                clipHeight -= UfoGameCanvas.images[76].getWidth() + a * tileWidth - (width - (b * (tileHeight - 6) + clipHeight) - 3);
                            g.setClip(x + UfoGameCanvas.images[76].getWidth() + a * tileWidth, y + 2 + b * (tileHeight - 6), tileWidth, clipHeight);
                            g.drawImage(UfoGameCanvas.images[77], x + UfoGameCanvas.images[76].getWidth() + a * tileWidth, y + b * (tileHeight - 6), 20);
                        }

                        if(UfoGameCanvas.images[76].getWidth() + a * tileWidth < width - (height - 3))
                        {
                            g.setClip(x + UfoGameCanvas.images[76].getWidth() + a * UfoGameCanvas.images[77].getWidth(), y + height - 6, UfoGameCanvas.images[77].getWidth(), 3);
                            g.drawImage(UfoGameCanvas.images[77], x + UfoGameCanvas.images[76].getWidth() + a * UfoGameCanvas.images[77].getWidth(), y + height - UfoGameCanvas.images[77].getHeight() - 2, 20);
                        }
                    }

                    int cornerWidth = UfoGameCanvas.images[78].getWidth();
                    int cornerHeight = UfoGameCanvas.images[78].getHeight();
                    g.setClip(x + width - cornerWidth, y, cornerWidth, 13);
                    g.drawImage(UfoGameCanvas.images[78], x + width - cornerWidth, y, 20);
                    // The right corner is drawn one pixel row at a time, one pixel further right
                    // for each row up, which forms the slanted edge.
                    for(int a = 0; a < height - 3 - cornerHeight + 1; a++)
                    {
                        g.setClip(x + width - height + a + 3, y + height - 7 - a, cornerWidth, 1);
                        g.drawImage(UfoGameCanvas.images[78], x + width - height + a + 3, y + height - 3 - cornerHeight - a, 20);
                    }

                    g.setClip(x + width - height + 3, y + height - 6, cornerWidth, 3);
                    g.drawImage(UfoGameCanvas.images[78], x + width - height + 3, y + height - 3 - cornerHeight, 20);
                    g.setClip(0, 0, UfoGameCanvas.instance.screenWidth, UfoGameCanvas.instance.screenHeight);
                    g.drawImage(UfoGameCanvas.images[79], x + 43, y + height - 5, 20);
                    g.drawImage(UfoGameCanvas.images[79], x + width - height - 15, y + height - 5, 20);
                    return;
                }
                // Short header: the left piece, enough middle tiles to reach the right piece, the
                // right piece, and two images[79] marks.
                int tiles = (width - UfoGameCanvas.images[76].getWidth() - UfoGameCanvas.images[78].getWidth()) / UfoGameCanvas.images[77].getWidth() + 1;
                g.setClip(x, y, width, UfoGameCanvas.images[76].getHeight());
                g.drawImage(UfoGameCanvas.images[76], x, y, 20);
                for(int a = 0; a < tiles; a++)
                    g.drawImage(UfoGameCanvas.images[77], x + UfoGameCanvas.images[76].getWidth() + a * UfoGameCanvas.images[77].getWidth(), y, 20);

                g.drawImage(UfoGameCanvas.images[78], x + width - UfoGameCanvas.images[78].getWidth(), y, 20);
                g.drawImage(UfoGameCanvas.images[79], x + 43, y + 15, 20);
                g.drawImage(UfoGameCanvas.images[79], x + width - 24, y + 15, 20);
                return;
            }

        case 1:
            {
                g.setClip(x, y, width, height);
                // Style 1 fills the inner area row by row, each row 1 px shorter on the right,
                // before drawing the edge pieces over it.
                g.setColor(6978202);
                for(int a = 0; a < height - 8; a++)
                    g.drawLine(x + 7, y + a + 5, x + width - a - 2, y + a + 5);

                int rows = (height - UfoGameCanvas.images[80].getHeight() - UfoGameCanvas.images[82].getHeight()) / UfoGameCanvas.images[81].getHeight() + 1;
                g.drawImage(UfoGameCanvas.images[80], x, y, 20);
                for(int a = 0; a < rows; a++)
                    g.drawImage(UfoGameCanvas.images[81], x, y + UfoGameCanvas.images[80].getHeight() + a * UfoGameCanvas.images[81].getHeight(), 20);

                g.drawImage(UfoGameCanvas.images[82], x, y + height - UfoGameCanvas.images[82].getHeight(), 20);
                if(height - UfoGameCanvas.images[80].getHeight() - UfoGameCanvas.images[82].getHeight() > UfoGameCanvas.images[83].getHeight() + 10)
                    g.drawImage(UfoGameCanvas.images[83], x, y + height / 2 - UfoGameCanvas.images[83].getHeight() / 2, 20);
                int topTiles = (width - UfoGameCanvas.images[80].getWidth() - UfoGameCanvas.images[85].getWidth()) / UfoGameCanvas.images[84].getWidth() + 1;
                for(int a = 0; a < topTiles; a++)
                    g.drawImage(UfoGameCanvas.images[84], x + UfoGameCanvas.images[80].getWidth() + a * UfoGameCanvas.images[84].getWidth(), y + 4, 20);

                // The bottom tiles span the width less the frame height (plus 5 px, less the
                // corner piece), leaving the slanted corner free.
                int bottomTiles = (width - UfoGameCanvas.images[82].getWidth() + 5 - height) / UfoGameCanvas.images[86].getWidth();
                for(int a = 0; a < bottomTiles; a++)
                    g.drawImage(UfoGameCanvas.images[86], x + UfoGameCanvas.images[82].getWidth() + a * UfoGameCanvas.images[86].getWidth(), y + height - 3, 20);

                g.drawImage(UfoGameCanvas.images[85], x + width - UfoGameCanvas.images[85].getWidth(), y + 4, 20);
                // The slanted right edge is drawn as 1 × 2 px steps, each one pixel left and one
                // down from the last.
                for(int a = 0; a < height - 20; a++)
                {
                    g.setClip(x + width - UfoGameCanvas.images[85].getWidth() + 3 - a, y + UfoGameCanvas.images[85].getHeight() + 3 + a, 1, 2);
                    g.drawImage(UfoGameCanvas.images[86], x + width - UfoGameCanvas.images[85].getWidth() + 3 - a, y + UfoGameCanvas.images[85].getHeight() + 3 + a, 20);
                }

                break;
            }

        case 2:
            g.setClip(x, y, width, height);
            g.setColor(3688551);
            // Style 2 ends each row 1 px further left and shifts odd rows 1 px right, giving a
            // slanted, interlaced block.
            for(int a = 0; a < height; a++)
                g.drawLine(x + (a % 2 != 0 ? 1 : 0), y + a, x + width - a, y + a);

            break;

        default:
            break;
        }
    }

    /**
     * Releasing up or down on the volume screen ends the repeated volume change in update.
     */
    public final void keyReleased(int  action)
    {
        switch(action)
        {
        case 3:
        case 4:
            if(currentMenu != null && currentMenu == soundMenu)
                heldCommand = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Builds the two-row pause menu, resume (texts[2][8]) and abandon (texts[2][9]); handleKey
     * tells the rows apart by those String references.
     */
    private Menu buildPauseMenu()
    {
        pauseMenu = new Menu(this, texts[2][0], (byte)0);
        Menu.setStyle(pauseMenu, 4);
        pauseMenu.showRightLabel = false;
        pauseMenu.showLeftLabel = true;
        pauseMenu.visible = false;
        leftLabel = texts[2][3];
        pauseMenu.addItem(texts[2][8], 0);
        pauseMenu.addItem(texts[2][9], 0);
        return pauseMenu;
    }

    /**
     * Replaces activeMenu with a new screen of the given type. With push, the screen being left is
     * recorded on menuStack. Without push, the newest frame is popped and its selection and scroll
     * are restored. The soft-key labels and music are chosen per screen.
     */
    private Menu openScreen(byte  screen, boolean  push)
    {
        scrollable = true;
        int goBack = 0;
        // Leaving screen 18 is not recorded, so closing a message returns to the screen below it.
        if(push && currentMenu.type != 18)
        {
            int depth = 0;
            if(menuStack != null && menuStack.length > 0)
                depth = menuStack.length;
            if(activeMenu != null)
            {
                // The new frame goes on top at index 0 and holds type, selection, menu scroll
                // offset and scrollY.
                int stack[][] = new int[depth + 1][4];
                stack[0][0] = activeMenu.type;
                stack[0][1] = Menu.getSelectedIndex(activeMenu);
                stack[0][2] = Menu.getScrollOffset(activeMenu);
                stack[0][3] = scrollY;
                for(int a = 0; a < depth; a++)
                    stack[a + 1] = menuStack[a];

                menuStack = stack;
            }
        }
        scrollY = 0;
        activeMenu = new Menu(this, "", screen);
        activeMenu.showRightLabel = true;
        activeMenu.showLeftLabel = true;
        centerLabel = "";
        rightLabel = "";
        leftLabel = "";
        byte music = -1;
        switch(screen)
        {
        case 4:
            inGame = true;
            music = SoundManager.lastSoundId;
            activeMenu.addItem(texts[2][11], 1);
            activeMenu.addItem(texts[2][12], 2);
            activeMenu.addItem(texts[2][13], 3);
            activeMenu.addItem(texts[2][21], 4);
            activeMenu.addItem(texts[2][26], 5);
            activeMenu.addItem(texts[2][30], 6);
            activeMenu.addItem(texts[2][25], 7);
            leftLabel = texts[2][1];
            rightLabel = texts[2][7];
            break;

        // Screen 12 falls through to list the units like screen 6, after hiding the back key for a
        // queued attack and switching to the start music.
        case 12:
            if(attackQueued)
                activeMenu.showRightLabel = false;
            music = SoundManager.musicStartId;
            inGame = false;
            // fall through

        case 6:
            for(int a = 0; a < UfoGameCanvas.unitIdPool.length && UfoGameCanvas.unitIdPool[a] != null; a++)
                activeMenu.addItem(Unit.initials[(UfoGameCanvas.unitIdPool[a].nameCode & 0xff00) >> 8] + "." + Unit.surnames[UfoGameCanvas.unitIdPool[a].nameCode & 0xff] + " (" + UfoGameCanvas.unitIdPool[a].level + ")", -1, a);

            // The centre (start) label shows only while some unit is selected.
            if(screen == 12)
                activeMenu.showCenterLabel = toggleSelect(-1);
            leftLabel = texts[2][1];
            rightLabel = texts[2][2];
            centerLabel = texts[2][17];
            break;

        case 7:
            {
                int shown = 0;
                if(activeItem >= 0)
                {
                    activeMenu.addItem(itemName(activeItem), -1, activeItem);
                    shown++;
                }
                // The active item is listed first. The rest are available rows below 100, skipping
                // rows with column 1 = 0 unless they are category 3. An empty list bounces back at
                // once through goBack.
                for(int a = 1; a < itemTable.length; a++)
                    if(a != activeItem && (itemTable[a][1] != 0 || itemTable[a][0] > 2) && itemTable[a][7] == 1 && itemTable[a][2] < 100)
                    {
                        activeMenu.addItem(itemName(a), -1, a);
                        shown++;
                    }

                if(shown == 0)
                    goBack = 1;
                leftLabel = texts[2][1];
                rightLabel = texts[2][2];
                break;
            }

        case 8:
            music = SoundManager.lastSoundId;
            inGame = true;
            for(int a = 0; a < UfoGameCanvas.titles.length; a++)
                activeMenu.addItem(UfoGameCanvas.titles[a], -1, a);

            leftLabel = texts[2][1];
            rightLabel = texts[2][2];
            break;

        case 9:
            // Only rows 4 to 6, the three equipment slots, can be selected, and row 4 starts
            // highlighted.
            activeMenu.minIndex = 4;
            activeMenu.maxIndex = 6;
            activeMenu.scrolling = false;
            activeMenu.addItem("", 1);
            activeMenu.addItem("", 2);
            activeMenu.addItem(texts[0][52] + ": ", 3);
            activeMenu.addItem("", -1);
            activeMenu.addItem(texts[0][53], 4);
            activeMenu.addItem(texts[0][54], 5);
            activeMenu.addItem(texts[0][55], 6);
            activeMenu.select(4);
            leftLabel = texts[2][19];
            rightLabel = texts[2][2];
            break;

        case 10:
            activeMenu.addItem(texts[0][103] + ": ", 1, false, true);
            activeMenu.addItem(texts[0][104] + ": ", 2, false, true);
            activeMenu.addItem(texts[2][12] + ": ", 3, false, true);
            // Category 0 rows show three extra stats, and categories 1 and 2 one each. Rank and
            // unit-kind requirements appear for categories below 3, and the description only once
            // the row is researched.
            if(itemTable[selectedSlot][0] == 0)
            {
                activeMenu.addItem(texts[0][47] + ": ", 4, false, true);
                activeMenu.addItem(texts[0][48] + ": ", 5, false, true);
                activeMenu.addItem(texts[0][49] + ": ", 7, false, true);
            } else
            if(itemTable[selectedSlot][0] == 1)
                activeMenu.addItem(texts[0][50] + ": ", 5, false, true);
            else
            if(itemTable[selectedSlot][0] == 2)
                activeMenu.addItem(texts[0][51] + ": ", 6, false, true);
            if(itemTable[selectedSlot][0] < 3)
            {
                activeMenu.addItem("", -1);
                activeMenu.addItem(texts[0][121], -1, true, true);
                activeMenu.addItem(Unit.rankNames[itemTable[selectedSlot][11]], -1, false, false);
                activeMenu.addItem("", -1);
                activeMenu.addItem(texts[0][122], -1, true, true);
                if((itemTable[selectedSlot][3] & 1) > 0)
                    activeMenu.addItem(texts[4][4], -1, false, false);
                if((itemTable[selectedSlot][3] & 2) > 0)
                    activeMenu.addItem(texts[4][5], -1, false, false);
                if((itemTable[selectedSlot][3] & 4) > 0)
                    activeMenu.addItem(texts[4][6], -1, false, false);
            }
            activeMenu.addItem("", -1);
            if(itemTable[selectedSlot][2] == 100)
                wrapText(texts[1][selectedSlot], activeMenu, false, false);
            contentHeight = activeMenu.items.size() * (lineHeight + 1);
            // The left (start research) label shows only for a researchable row that is not
            // already being researched.
            if(screen == 10 && itemTable[selectedSlot][4] != 0 && itemTable[selectedSlot][2] < 100 && selectedSlot != activeItem)
                leftLabel = texts[2][10];
            else
                activeMenu.showLeftLabel = false;
            rightLabel = texts[2][2];
            break;

        case 11:
            activeMenu.addItem(texts[2][18], 0, false, true);
            activeMenu.addItem(UfoGameCanvas.titles[selectedRegion], 0, false, false);
            activeMenu.addItem("", 0);
            switch(regionStates[selectedRegion][0])
            {
            case 0:
                activeMenu.addItem(texts[2][23] + ": " + texts[2][39 + regionStates[selectedRegion][1]], 3);
                if(regionStates[selectedRegion][1] != 0)
                    activeMenu.addItem(texts[2][14] + ": ", -1, 4);
                if(regionStates[selectedRegion][1] == 0)
                {
                    leftLabel = texts[2][23];
                    break;
                }
                activeMenu.showLeftLabel = false;
                break;

            // A state 1 title offers a mission when units exist. That also switches to the start
            // music and pauses the clock (inGame false).
            case 1:
                if(unitCount > 0)
                {
                    music = SoundManager.musicStartId;
                    inGame = false;
                    leftLabel = texts[2][17];
                } else
                {
                    activeMenu.showLeftLabel = false;
                }
                wrapText(texts[0][43], activeMenu, false, false);
                break;

            default:
                break;
            }
            contentHeight = activeMenu.items.size() * (lineHeight + 1);
            rightLabel = texts[2][2];
            break;

        case 13:
            music = SoundManager.musicStartId;
            inGame = false;
            rightLabel = texts[2][8];
            break;

        case 14:
            inGame = true;
            music = SoundManager.lastSoundId;
            if(events != null && events.size() != 0)
            {
                for(int a = 0; a < events.size(); a++)
                {
                    Message event = (Message)events.elementAt(a);
                    activeMenu.addItem(event.secondText, -1, event.xPos);
                }

                leftLabel = texts[2][1];
            } else
            {
                activeMenu.showLeftLabel = false;
                activeMenu.addItem(texts[0][56], -1, -1);
            }
            rightLabel = texts[2][2];
            break;

        case 15:
            activeMenu.addItem(texts[2][40], -1, 1);
            activeMenu.addItem(texts[2][41], -1, 2);
            activeMenu.showCenterLabel = true;
            leftLabel = texts[2][20];
            rightLabel = texts[2][2];
            centerLabel = texts[2][24];
            break;

        case 16:
            {
                // slotType comes from the saved selection of the unit screen. With push, frame 0
                // is the unit screen just left. When coming back from screen 10, frame 0 is this
                // screen's own frame, not yet popped, and frame 1 is the unit screen. Rows 4 to 6
                // give slotType 0 to 2.
                slotType = menuStack[push ? 0 : 1][1] - 4;
                int current = findItemSlot(slotType);
                for(int a = 0; a < itemTable.length; a++)
                    if((itemTable[a][5] & (slotType == 0 ? 1 : slotType != 1 ? 4 : 2)) > 0 && itemTable[a][2] == 100 && (itemTable[a][3] & creatureMask()) > 0)
                    {
                        activeMenu.addItem(itemName(a), -1, a);
                        if(a == current)
                        {
                            int size = activeMenu.items.size();
                            activeMenu.select(size - 1);
                            // size is the current item's position counted from 1. At position 12,
                            // with 30 px rows and a 172 px list, 12 × 31 > 172, so the list
                            // scrolls (12 − 5) × 30 = 210 px.
                            if(size * (rowHeight + 1) > listHeight)
                                Menu.scrollBy(activeMenu, (size - listHeight / rowHeight) * rowHeight);
                        }
                    }

                activeMenu.showCenterLabel = true;
                leftLabel = texts[2][20];
                rightLabel = texts[2][2];
                centerLabel = texts[2][1];
                break;
            }

        case 17:
            activeMenu.showLeftLabel = false;
            rightLabel = texts[2][2];
            if(pendingIndex == 0)
            {
                wrapText(texts[0][61], activeMenu, false, false);
                break;
            }
            wrapText(texts[0][62], activeMenu, false, false);
            break;

        case 18:
            inGame = false;
            activeMenu.showLeftLabel = false;
            rightLabel = texts[2][8];
            // The first message is shown and removed. Its category −100 marks an attack for the
            // key handler.
            attackQueued = messageCodes[0] == -100;
            wrapText(messages[0], activeMenu, true, true);
            messageCount--;
            if(messageCount > 0)
            {
                int codes[] = new int[messageCount];
                String rest[] = new String[messageCount];
                for(int a = 0; a < messageCount; a++)
                {
                    rest[a] = messages[a + 1];
                    codes[a] = messageCodes[a + 1];
                }

                messages = rest;
                messageCodes = codes;
            } else
            {
                messages = null;
                messageCodes = null;
            }
            contentHeight = activeMenu.items.size() * (lineHeight + 1);
            // Short text is centred and not scrollable: 3 rows of 13 px in a 172 px list start at
            // (172 − 39) / 2 = 66.
            if(contentHeight < listHeight)
            {
                scrollable = false;
                scrollY = (listHeight - contentHeight) / 2;
            }
            break;

        case 19:
            music = SoundManager.musicStartId;
            inGame = false;
            // A level whose column 0 is above 0 also shows titles[column 0].
            if(UfoGameCanvas.levelIndex[currentEvent.xPos][0] > 0)
                activeMenu.addItem(texts[2][18] + ": " + UfoGameCanvas.titles[UfoGameCanvas.levelIndex[currentEvent.xPos][0]], 0);
            activeMenu.addItem(texts[0][57] + ": " + levelTierName(currentEvent.xPos), 2);
            leftLabel = texts[2][17];
            wrapText("\n" + currentEvent.firstText, activeMenu, false, false);
            contentHeight = activeMenu.items.size() * (lineHeight + 1);
            rightLabel = texts[2][2];
            break;

        case 20:
            inGame = false;
            activeMenu.addItem(texts[0][37], -1, 0);
            activeMenu.addItem(texts[0][39], -1, 1);
            activeMenu.addItem(texts[0][40], -1, 2);
            activeMenu.addItem(texts[0][41], -1, 3);
            activeMenu.addItem(texts[0][42], -1, 4);
            rightLabel = texts[2][2];
            break;

        case 22:
            music = SoundManager.lastSoundId;
            // One row per level, with the level index as its kind.
            for(int a = 0; a < UfoGameCanvas.levelIndex.length; a++)
                activeMenu.addItem("MMPK " + a, -1, a);

            leftLabel = texts[2][17];
            rightLabel = texts[2][2];
            break;

        default:
            break;
        }
        // music −1 keeps whatever is playing; a different track restarts playback.
        if(SoundManager.currentSoundId != music && music != -1)
        {
            SoundManager.stop();
            SoundManager.play(music, -1);
        }
        if(!push && menuStack != null && menuStack.length > 0)
        {
            // Popping restores the selection when it can, else the menu scroll offset, and always
            // scrollY. A bounced screen (goBack) skips the selection.
            boolean restored = false;
            if(menuStack[0][1] >= 0 && goBack == 0)
                restored = activeMenu.select(menuStack[0][1]);
            if(!restored)
                Menu.setScrollOffset(activeMenu, menuStack[0][2]);
            scrollY = menuStack[0][3];
            int stack[][] = new int[menuStack.length - 1][4];
            for(int a = 0; a < stack.length; a++)
                stack[a] = menuStack[a + 1];

            menuStack = stack;
        }
        // goBack reopens the screen just left and pops its frame, so an empty research list is
        // never shown.
        if(goBack != 0)
            currentMenu = openScreen((byte)menuStack[0][0], false);
        Menu.setStyle(activeMenu, 4);
        return activeMenu;
    }

    /**
     * Names the tier in the high nibble of level column 5: tiers 0 and 1 have their own texts, and
     * every higher value shares texts[0][60].
     */
    private String levelTierName(int  levelId)
    {
        byte tier;
        switch(tier = (byte)((UfoGameCanvas.levelIndex[levelId][5] & 0xf0) >> 4))
        {
        case 0:
            return texts[0][58];

        case 1:
            return texts[0][59];

        default:
            return texts[0][60];
        }
    }

    /**
     * Counts titles in state 0 whose role equals 'role' and has finished; update uses role 1 to
     * speed up research.
     */
    private int countAssigned(int  role)
    {
        int count = 0;
        for(int a = 0; a < regionStates.length; a++)
            if(regionStates[a][0] == 0 && role == regionStates[a][1] && regionStates[a][2] == 1)
                count++;

        return count;
    }

    /**
     * Looks the name up by category: 0 in Unit.weaponNames, 1 in Unit.itemNames, 2 in texts[5] and
     * anything else in texts[3], each indexed by column 1.
     */
    private String itemName(int  slotIndex)
    {
        if(itemTable[slotIndex][0] == 0)
            return Unit.weaponNames[itemTable[slotIndex][1]];
        if(itemTable[slotIndex][0] == 1)
            return Unit.itemNames[itemTable[slotIndex][1]];
        if(itemTable[slotIndex][0] == 2)
            return texts[5][itemTable[slotIndex][1]];
        return texts[3][itemTable[slotIndex][1]];
    }

    /**
     * Unit-mask bit for selectedCreature: type 15 gives 1, 16 gives 2, any other type 4, matching
     * column 3 of the item rows.
     */
    private int creatureMask()
    {
        switch(selectedCreature.type)
        {
        case 15:
            return 1;

        case 16:
            return 2;

        default:
            return 4;
        }
    }

    /**
     * Same mapping as creatureMask, for a given type.
     */
    private int kindMask(int  kind)
    {
        switch(kind)
        {
        case 15:
            return 1;

        case 16:
            return 2;

        default:
            return 4;
        }
    }

    /**
     * Shows texts[0][91] on a result-type screen (21) with questMode 2, so the key leads to the
     * main menu once menuDeadline has passed.
     */
    private Menu buildGameOverMenu()
    {
        scrollable = true;
        activeMenu = new Menu(this, "", (byte)21);
        scrollY = 0;
        activeMenu.showRightLabel = true;
        questMode = 2;
        wrapText(texts[0][91], activeMenu, false, false);
        return activeMenu;
    }

    /**
     * Builds the result screen for the level just played from result and missionKind, shows
     * squad results, and removes dead units from the pool. Keys are ignored until menuDeadline, 2
     * s later.
     */
    private Menu buildResultMenu(byte  result)
    {
        scrollable = true;
        if(SoundManager.currentSoundId != SoundManager.lastSoundId)
        {
            SoundManager.stop();
            SoundManager.play(SoundManager.lastSoundId, -1);
        }
        activeMenu = new Menu(this, "", (byte)21);
        scrollY = 0;
        activeMenu.showRightLabel = true;
        questMode = 1;
        int resultTextId = 65;
        // Result 1 counts a won mission, plus a point of score in stage 2, and shows texts[0][63].
        // Result 2 shows texts[0][64], and other results keep texts[0][65].
        switch(result)
        {
        case 1:
            missionsWon++;
            if(stage == 2)
                score++;
            resultTextId = 63;
            break;

        case 2:
            resultTextId = 64;
            break;

        default:
            break;
        }
        wrapText(texts[0][resultTextId], activeMenu, true, true);
        activeMenu.addItem("", -1);
        activeMenu.addItem(texts[0][66] + ": ", -1, 5);
        if(liberating)
        {
            switch(result)
            {
            case 1:
                wrapText(texts[0][67] + " " + UfoGameCanvas.titles[selectedRegion] + ", " + texts[0][68], activeMenu, false, false);
                // A won liberation frees the title (state 0).
                regionStates[selectedRegion][0] = 0;
                break;

            case 2:
            case 3:
                wrapText(texts[0][69] + " " + UfoGameCanvas.titles[selectedRegion] + ". " + texts[0][70], activeMenu, false, false);
                break;

            default:
                break;
            }
        } else
        {
            switch(result)
            {
            case 1:
                {
                    // A win removes the current event unless the case clears removeEvent. Levels
                    // of attacks and special events get column 3 = 0 so pickEntry can offer them
                    // again, while won kind 1 to 3 levels get column 2 = 2.
                    boolean removeEvent = true;
                    switch(missionKind)
                    {
                    case -100:
                        UfoGameCanvas.levelIndex[currentEvent.xPos][3] = 0;
                        wrapText(texts[0][78], activeMenu, false, false);
                        break;

                    case -99:
                        wrapText(texts[0][77], activeMenu, false, false);
                        removeEvent = false;
                        // The first mission (−99) frees title 2 and has no event to remove.
                        regionStates[2][0] = 0;
                        break;

                    case 1:
                        UfoGameCanvas.levelIndex[currentEvent.xPos][2] = 2;
                        wrapText(texts[0][72], activeMenu, false, false);
                        break;

                    case 2:
                        UfoGameCanvas.levelIndex[currentEvent.xPos][2] = 2;
                        wrapText(texts[0][75], activeMenu, false, false);
                        // A won kind 2 mission adds one to unitCount.
                        unitCount++;
                        break;

                    case 3:
                        UfoGameCanvas.levelIndex[currentEvent.xPos][2] = 2;
                        wrapText(texts[0][76], activeMenu, false, false);
                        break;

                    case 4:
                        selectedRegion = currentEvent.yPos;
                        wrapText(texts[0][73] + " " + UfoGameCanvas.titles[selectedRegion] + " " + texts[0][74], activeMenu, false, false);
                        regionStates[selectedRegion][0] = 0;
                        break;

                    case 5:
                        selectedRegion = currentEvent.yPos;
                        wrapText(texts[0][71] + " " + UfoGameCanvas.titles[selectedRegion], activeMenu, false, false);
                        break;

                    case 100:
                        {
                            // Each won kind 100 mission unlocks the first item row still tagged
                            // 100.
                            int itemIndex = findSlotWith(100);
                            itemTable[itemIndex][7] = 1;
                            UfoGameCanvas.levelIndex[currentEvent.xPos][3] = 0;
                            wrapText(texts[0][79] + " " + (itemTable[itemIndex][0] != 1 ? texts[3][itemTable[itemIndex][1]] : Unit.itemNames[itemTable[itemIndex][1]]) + ". " + texts[0][80], activeMenu, false, false);
                            break;
                        }

                    case 108:
                        {
                            removeEvent = false;
                            events.removeElement(currentEvent);
                            // Winning kind 108 swaps the event for a kind 111 one with text ids 21
                            // and 20. questMode 5 makes the result key open its briefing, which
                            // starts that mission.
                            Message nextEvent = new Message(this, pickEntry((byte)111, false), -1, (byte)111, 0L, (byte)21, (byte)20, (byte)-1);
                            currentEvent = nextEvent;
                            events.addElement(nextEvent);
                            questMode = 5;
                            break;
                        }

                    case 109:
                        {
                            removeEvent = false;
                            events.removeElement(currentEvent);
                            // Winning kind 109 swaps in a kind 110 event, and questMode 3 leads to
                            // its briefing.
                            Message m = new Message(this, pickEntry((byte)110, false), -1, (byte)110, 0L, (byte)8, (byte)7, (byte)-1);
                            currentEvent = m;
                            events.addElement(m);
                            questMode = 3;
                            break;
                        }

                    case 110:
                        questMode = 4;
                        break;

                    case 111:
                        // Winning kind 111 completes quest 0, which quest 1 needs, and moves to
                        // stage 3.
                        questTable[0][7] = 1;
                        wrapText(texts[0][81], activeMenu, false, false);
                        stage = 3;
                        break;

                    default:
                        break;
                    }
                    if(removeEvent)
                        events.removeElement(currentEvent);
                    break;
                }

            case 2:
                switch(missionKind)
                {
                case -100:
                    questMode = 2;
                    wrapText(texts[0][91], activeMenu, false, false);
                    break;

                case -99:
                    questMode = 2;
                    wrapText(texts[0][90], activeMenu, false, false);
                    break;

                case 1:
                    wrapText(texts[0][84], activeMenu, false, false);
                    break;

                case 2:
                    // A failed kind 2 mission with no target unit left frees the level and drops
                    // the event.
                    if(UfoGameCanvas.instance.targetUnit == null)
                    {
                        wrapText(texts[0][87], activeMenu, false, false);
                        UfoGameCanvas.levelIndex[currentEvent.xPos][2] = 0;
                        events.removeElement(currentEvent);
                    } else
                    {
                        wrapText(texts[0][88], activeMenu, false, false);
                    }
                    break;

                case 3:
                    wrapText(texts[0][89], activeMenu, false, false);
                    break;

                case 4:
                    selectedRegion = currentEvent.yPos;
                    wrapText(texts[0][85] + UfoGameCanvas.titles[selectedRegion] + ". " + texts[0][86], activeMenu, false, false);
                    break;

                case 5:
                    selectedRegion = currentEvent.yPos;
                    wrapText(texts[0][82] + " " + UfoGameCanvas.titles[selectedRegion] + ". " + texts[0][83], activeMenu, false, false);
                    break;

                case 100:
                    wrapText(texts[0][92], activeMenu, false, false);
                    break;

                case 108: 
                case 111: 
                    wrapText(texts[0][93], activeMenu, false, false);
                    break;

                case 109: 
                    wrapText(texts[0][94], activeMenu, false, false);
                    break;

                case 110: 
                    wrapText(texts[0][95], activeMenu, false, false);
                    // Losing kind 110 replaces its event with a new kind 109 event made from
                    // questTable row 1.
                    events.removeElement(currentEvent);
                    events.addElement(new Message(this, pickEntry((byte)109, false), -1, questTable[1][2], 0L, questTable[1][9], questTable[1][8], (byte)-1));
                    break;

                default:
                    break;
                }
                break;

            case 3:
                switch(missionKind)
                {
                case -100:
                    questMode = 2;
                    wrapText(texts[0][45], activeMenu, false, false);
                    break;

                case -99:
                    questMode = 2;
                    wrapText(texts[0][44], activeMenu, false, false);
                    break;

                case 1:
                    wrapText(texts[0][97], activeMenu, false, false);
                    break;

                case 2:
                    if(UfoGameCanvas.instance.targetUnit == null)
                    {
                        wrapText(texts[0][100], activeMenu, false, false);
                        UfoGameCanvas.levelIndex[currentEvent.xPos][2] = 0;
                        events.removeElement(currentEvent);
                    } else
                    {
                        wrapText(texts[0][101], activeMenu, false, false);
                    }
                    break;

                case 3:
                    wrapText(texts[0][102], activeMenu, false, false);
                    break;

                case 4:
                    selectedRegion = currentEvent.yPos;
                    wrapText(texts[0][98] + " " + UfoGameCanvas.titles[selectedRegion] + ", " + texts[0][99], activeMenu, false, false);
                    break;

                case 5:
                    selectedRegion = UfoGameCanvas.levelIndex[currentEvent.xPos][0];
                    wrapText(texts[0][96], activeMenu, false, false);
                    break;

                case 100:
                    wrapText(texts[0][105], activeMenu, false, false);
                    break;

                case 108: 
                case 111: 
                    wrapText(texts[0][106], activeMenu, false, false);
                    break;

                case 109: 
                    wrapText(texts[0][107], activeMenu, false, false);
                    break;

                case 110: 
                    wrapText(texts[0][108], activeMenu, false, false);
                    events.removeElement(currentEvent);
                    events.addElement(new Message(this, pickEntry((byte)109, false), -1, questTable[1][2], 0L, questTable[1][9], questTable[1][8], (byte)-1));
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
        activeMenu.addItem("", -1);
        // The squad report is skipped after a won kind 109 mission.
        if(result != 1 || missionKind != 109)
        {
            wrapText(texts[0][109], activeMenu, true, true);
            int deadCount = 0;
            for(int a = 0; a < selectionInfo.length; a++)
            {
                int powerIndex = 0;
                if(selectionInfo[a][0] >= 0)
                {
                    Unit unit = null;
                    unit = UfoGameCanvas.unitIdPool[selectionInfo[a][0]];
                    switch(unit.type)
                    {
                    case 15:
                        powerIndex = 0;
                        break;

                    case 16:
                        powerIndex = 1;
                        break;

                    default:
                        powerIndex = 2;
                        break;
                    }
                    activeMenu.addItem("", -1);
                    wrapText(Unit.initials[(unit.nameCode & 0xff00) >> 8] + ". " + Unit.surnames[unit.nameCode & 0xff] + " - " + Unit.rankNames[unit.level], activeMenu, false, false);
                    // Health is shown in hundreds and as a percentage of full: health 3 500 with
                    // power 50 shows 35 and 70%.
                    if(unit.health > 0)
                        wrapText((unit.health / 100) + texts[0][110] + " " + (unit.health / Unit.powerTable[powerIndex][unit.level]) + "%", activeMenu, false, false);
                    else
                        wrapText(texts[0][111], activeMenu, false, false);
                    if(unit.health > 0)
                    {
                        // The experience gained is the difference from the value pickSelected
                        // recorded before the battle.
                        wrapText(texts[0][112] + ": +" + (unit.exp - selectionInfo[a][1]), activeMenu, false, false);
                        if(unit.levelUp())
                            wrapText(texts[0][113], activeMenu, false, true);
                    }
                    if(unit.health <= 0)
                        deadCount++;
                }
            }

            // Dead units are removed by rebuilding a packed pool of the survivors in their old
            // order; soldiersLost and unitCount change by the number of deaths.
            if(deadCount > 0)
            {
                soldiersLost += deadCount;
                Unit newBuf[] = new Unit[UfoGameCanvas.unitIdPool.length];
                int index = 0;
                for(int a = 0; a < UfoGameCanvas.unitIdPool.length && UfoGameCanvas.unitIdPool[a] != null; a++)
                {
                    boolean ignore = false;
                    for(int b = 0; b < selectionInfo.length; b++)
                    {
                        if(a != selectionInfo[b][0])
                            continue;
                        if(UfoGameCanvas.unitIdPool[a].health <= 0)
                            ignore = true;
                        break;
                    }

                    if(!ignore)
                        newBuf[index++] = UfoGameCanvas.unitIdPool[a];
                }

                unitCount -= deadCount;
                UfoGameCanvas.unitIdPool = newBuf;
            }
        }
        contentHeight = activeMenu.items.size() * (lineHeight + 1);
        Menu.setStyle(activeMenu, 4);
        rightLabel = "";
        menuDeadline = System.currentTimeMillis() + 2000L;
        if(result == 3)
            UfoGameCanvas.instance.clearUnits();
        // Direct level starts from screen 22 skip the report and return to the command screen.
        if(missionKind == 98)
        {
            menuStack = null;
            return openScreen((byte)4, true);
        }
        return activeMenu;
    }

    /**
     * Builds the options list with rows of kind 0, 1, 3 and 4. fromMenu records whether it was
     * opened from screen 4, which decides where back leads and which music resumes.
     */
    private Menu buildOptionsMenu(boolean  fromMenu)
    {
        optionsFromMenu = fromMenu;
        optionsMenu = new Menu(this, texts[2][25], (byte)0);
        optionsMenu.showLeftLabel = true;
        optionsMenu.showRightLabel = true;
        optionsMenu.showCenterLabel = true;
        Menu.setStyle(optionsMenu, 4);
        leftLabel = texts[2][19];
        rightLabel = texts[2][2];
        centerLabel = texts[0][88];
        optionsMenu.addItem(texts[2][27], 0, 0);
        optionsMenu.addItem(texts[2][38], 0, 1);
        optionsMenu.addItem(texts[2][29], 0, 3);
        optionsMenu.addItem(texts[0][72], 0, 4);
        return optionsMenu;
    }

    /**
     * Opens the one-row volume screen for channel 1 (getVolume(true)) or channel 2
     * (getVolume(false)). heldCommand is reset so that no earlier key repeat carries over.
     */
    private Menu buildSoundMenu(int  channel)
    {
        heldCommand = 0;
        soundChannel = channel;
        soundMenu = new Menu(this, texts[0][87], (byte)0);
        soundMenu.showLeftLabel = true;
        soundMenu.showRightLabel = true;
        Menu.setStyle(soundMenu, 4);
        soundMenu.addItem(texts[0][87], 0, 0);
        leftLabel = texts[2][30];
        rightLabel = texts[2][2];
        return soundMenu;
    }

    /**
     * Lists the four tutorials with kinds 0 to 3. The selected index later becomes tutorialIndex
     * and drives createUnits(124).
     */
    private Menu buildTutorialMenu()
    {
        tutorialMenu = new Menu(this, texts[2][22], (byte)0);
        tutorialMenu.showLeftLabel = true;
        tutorialMenu.showRightLabel = true;
        Menu.setStyle(tutorialMenu, 4);
        leftLabel = texts[2][1];
        rightLabel = texts[2][2];
        tutorialMenu.type = 0;
        for(int a = 0; a < 4; a++)
            tutorialMenu.addItem(tutorialNames[a], a);

        return tutorialMenu;
    }

    /**
     * Shows a wrapped, centred question with the two answer labels; the style tells handleKey
     * which question it was.
     */
    private Menu buildConfirmMenu(String  question, int  style)
    {
        confirmMenu = new Menu(this, "", (byte)0);
        wrapText(question, confirmMenu, true, false);
        confirmMenu.showLeftLabel = true;
        confirmMenu.showRightLabel = true;
        leftLabel = texts[2][3];
        rightLabel = texts[2][4];
        Menu.setStyle(confirmMenu, style);
        return confirmMenu;
    }

    /**
     * Names the item being researched, or gives texts[2][16] when none is active or the active row
     * is 0.
     */
    private String currentTitle()
    {
        if(activeItem >= 1)
            return itemName(activeItem);
        else
            return texts[2][16];
    }

    /**
     * Lets other classes build event texts, with the same id and title-index rules as eventText.
     */
    public static final String getText(GameScreen  screen, int  id, int  slotIndex)
    {
        return screen.eventText(id, slotIndex);
    }

    /**
     * The accessors from here on hand out fields directly; arrays, vectors and menus are the live
     * objects, so changes made through them reach this screen's state.
     */
    public static final byte getRowHeight()
    {
        return rowHeight;
    }

    public static final long getScrollTime()
    {
        return labelScrollTime;
    }

    public static final boolean isScrollForward()
    {
        return labelScrollForward;
    }

    public static final int incrementLabelScrollX()
    {
        return ++labelScrollX;
    }

    /**
     * The setters return the value they store.
     */
    public static final boolean setLabelScrollForward(boolean  enabled)
    {
        labelScrollForward = enabled;
        return enabled;
    }

    public static final long setScrollTime(long  offset)
    {
        labelScrollTime = offset;
        return offset;
    }

    public static final int decrementLabelScrollX()
    {
        return --labelScrollX;
    }

    public static final int getLabelScrollX()
    {
        return labelScrollX;
    }

    public static final int getTextColor(GameScreen  screen)
    {
        return screen.textColor;
    }

    public static final int getHighlightColor(GameScreen  screen)
    {
        return screen.highlightColor;
    }

    public static final int getScreenWidth(GameScreen  screen)
    {
        return screen.screenWidth;
    }

    public static final byte[][] getRegionStates(GameScreen  screen)
    {
        return screen.regionStates;
    }

    public static final long getGameTime()
    {
        return gameTime;
    }

    public static final long[][] getRegionTimers(GameScreen  screen)
    {
        return screen.regionTimers;
    }

    public static final Menu getListMenu(GameScreen  screen)
    {
        return screen.listMenu;
    }

    public static final Menu getConfirmMenu(GameScreen  screen)
    {
        return screen.confirmMenu;
    }

    public static final byte getLineHeight(GameScreen  screen)
    {
        return screen.lineHeight;
    }

    public static final int getPadding(GameScreen  screen)
    {
        return screen.textPad;
    }

    /**
     * countRegions replaces this array on every call, so a reference held across ticks goes stale.
     */
    public static final int[] getRegionStateCounts(GameScreen  screen)
    {
        return screen.regionStateCounts;
    }

    /**
     * Returns minRowHeight, which is 28.
     */
    public static final byte getFontHeightPad(GameScreen  screen)
    {
        return screen.minRowHeight;
    }

    public static final Menu getCurrentMenu(GameScreen  screen)
    {
        return screen.currentMenu;
    }

    public static final boolean[] getSelected()
    {
        return selected;
    }

    public static final int getScreenHeight(GameScreen  screen)
    {
        return screen.screenHeight;
    }

    public static final byte[][] getItemTable()
    {
        return itemTable;
    }

    public static final Unit getSelectedCreature()
    {
        return selectedCreature;
    }

    public static final byte getActiveItem()
    {
        return activeItem;
    }

    public static final long getStartTime(GameScreen  screen)
    {
        return screen.startTime;
    }

    public static final int getAssignedCount(GameScreen  screen, int  role)
    {
        return screen.countAssigned(role);
    }

    public static final Menu getOptionsMenu(GameScreen  screen)
    {
        return screen.optionsMenu;
    }

    public static final Menu getSoundMenu(GameScreen  screen)
    {
        return screen.soundMenu;
    }

    public static final int getSoundChannel(GameScreen  screen)
    {
        return screen.soundChannel;
    }

    public static final int getUnitCount()
    {
        return unitCount;
    }

    public static final int getAverageHealth()
    {
        return averageHealth;
    }

    public static final String getCurrentTitle(GameScreen  screen)
    {
        return screen.currentTitle();
    }

    public static final Vector getEvents(GameScreen  screen)
    {
        return screen.events;
    }

    public static final byte setScrollDirection(byte  action)
    {
        scrollDirection = action;
        return action;
    }

    public static final int setScrollSpeed(int  count)
    {
        scrollSpeed = count;
        return count;
    }

    public static final Menu getMainMenu(GameScreen  screen)
    {
        return screen.mainMenu;
    }

    public static final Menu getSlotMenu(GameScreen  screen)
    {
        return screen.slotMenu;
    }

    public static final Menu getTutorialMenu(GameScreen  screen)
    {
        return screen.tutorialMenu;
    }

    public static final int setLabelScrollX(int  level)
    {
        labelScrollX = level;
        return level;
    }

    public static final int getListTop(GameScreen  screen)
    {
        return screen.listTop;
    }

    public static final int getListHeight(GameScreen  screen)
    {
        return screen.listHeight;
    }

    public static final int getScrollY(GameScreen  screen)
    {
        return screen.scrollY;
    }

    public static final int getListBottom(GameScreen  screen)
    {
        return screen.listBottom;
    }

    public static final Menu getActiveMenu(GameScreen  screen)
    {
        return screen.activeMenu;
    }

    /**
     * 0 none, 1 scrolls content up toward its end, 2 back toward the top; scrollSpeed is pixels
     * per update, 1 to 5.
     */
    private static byte scrollDirection = 0;
    private static int scrollSpeed;
    /**
     * True while some timed role may still be running; update's scan clears it.
     */
    private static boolean assignmentsRunning;
    private static boolean inTutorial = false;
    private static boolean liberating = false;
    /**
     * Share of titles in states 0, 1 and 2, in whole percent, set by countRegions.
     */
    private static int percentages[];
    private int regionStateCounts[] = new int[3];
    /**
     * One flag per pool place for the squad screen, rebuilt by setAllSelected.
     */
    private static boolean selected[];
    public static int selectedUnit;
    public static int selectedSlot;
    public static int selectedRegion;
    /**
     * Unit shown on the unit and equipment screens, taken from the pool.
     */
    private static Unit selectedCreature;
    public static Random random;
    private Message currentEvent;
    private Vector events;
    private byte recentIds[];
    public String texts[][];
    private String tutorialNames[];
    private String tutorialTexts[];
    /**
     * Per squad member: pool index (−1 when unused), experience and health before the battle.
     */
    private short selectionInfo[][];
    /**
     * 0, 1 or 2 for the three equipment slots; slot 2 works through armorLevel.
     */
    private static int slotType;
    private byte maxSelected;
    /**
     * Level to play after squad selection.
     */
    private static byte targetIndex;
    /**
     * Kind of the mission being played, read by buildResultMenu: −99 first mission, −100 attack,
     * −1 tutorial, 0 liberation, 98 direct start, or an event kind.
     */
    private static byte missionKind;
    /**
     * Title chosen by the last pickEntry for kind 4 or 5.
     */
    private int targetRegion;
    /**
     * Accumulator cost of one research point, one entry per item row.
     */
    private static long researchCosts[];
    private static byte slotOffset;
    private static int savedScrollOffset;
    private static int savedSelection;
    private static int overwriteSlot;
    private static boolean fromStart;
    private static boolean fromMenu;
    private static byte availableCount;
    private static boolean attackQueued;
    /**
     * Where the result screen leads: 1 command screen, 2 main menu, 3 and 5 quest briefings, 4
     * closing text.
     */
    private static byte questMode;
    /**
     * Starting state of each title, copied by resetState; it needs an entry for each of
     * UfoGameCanvas.titles.
     */
    private byte initialRegionStates[] = {
        1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 
        1, 2, 1, 1, 1, 2, 1, 1, 2, 1, 
        1, 1, 2, 2
    };
    /**
     * Squad from the last start on screen 12, reused by the quest briefings of styles 3 and 5.
     */
    private Unit units[];
    public static Font boldFont;
    public static Font smallFont;
    public static boolean musicEnabled = true;
    public static boolean inGame = false;
    public static boolean loading = false;
    /**
     * False while short content is centred on screen 18, which stops updateScroll there.
     */
    public static boolean scrollable;
    private Menu pauseMenu;
    private Menu mainMenu;
    private Menu slotMenu;
    private Menu activeMenu;
    private Menu currentMenu;
    private Menu listMenu;
    private Menu confirmMenu;
    private Menu tutorialMenu;
    private Menu optionsMenu;
    private Menu soundMenu;
    public static boolean running;
    private boolean keysEnabled;
    /**
     * 100 plus the titles whose role 1 has finished; it multiplies the growth of accumulator.
     */
    private static long researchSpeed;
    private long startTime;
    private String leftLabel;
    private String rightLabel;
    private String centerLabel;
    private int textColor;
    private int screenWidth;
    private int screenHeight;
    private byte lineHeight;
    private int textPad;
    private int pendingIndex;
    private int soundChannel;
    private int listTop;
    private int listBottom;
    private int listHeight;
    private int contentHeight;
    private int scrollY;
    private byte minRowHeight;
    private static byte rowHeight;
    private int highlightColor;
    /**
     * 4 or 3 while a volume key is held on the volume screen, 0 otherwise.
     */
    private int heldCommand;
    /**
     * Real time before which the result screen ignores its key and hides its right label.
     */
    private static long menuDeadline;
    private static int labelScrollX = 0;
    private static int tutorialIndex;
    private static boolean labelScrollForward = true;
    private boolean optionsFromMenu;
    private static long labelScrollTime = 0L;
    /**
     * Clock step: 0 one minute, 1 one hour, 2 one day.
     */
    private static byte timeUnit;
    private static int unitCount;
    public static int missionsWon = 0;
    public static int soldiersLost = 0;
    private static Calendar calendar;
    private static long lastClockTick;
    /**
     * Screens to return to, newest at index 0; each frame holds type, selection, scroll offset and
     * scrollY.
     */
    private int menuStack[][];
    public int enemyItemBits[][];
    private static int averageHealth;
    private byte messageCount;
    /**
     * Queued messages and their categories, parallel arrays of length messageCount, or null when
     * empty.
     */
    private String messages[];
    private int messageCodes[];
    private byte questTable[][];
    /**
     * Game time in milliseconds, stepped forward by advanceClock.
     */
    private static long gameTime;
    private byte regionStates[][];
    private long regionTimers[][];
    private static byte itemTable[][];
    /**
     * Item row being researched, −1 when none.
     */
    private static byte activeItem = -1;
    /**
     * Research progress in cost units; it grows in advanceClock and is spent in update.
     */
    private static long accumulator = 0L;
    private long nextEventTime;
    private long nextSpawnTime;
    /**
     * Campaign stage 1 to 3: 2 from ten titles in state 0, 3 after the kind 111 quest mission.
     */
    private byte stage;
    /**
     * Special events queued so far: at most two in stage 1 and four in all.
     */
    private byte eventCount;
    private short score;
    /**
     * First unit kind absent from the pool, or −1; recruits take it first.
     */
    private static int missingKind;
    private int marqueeX;
    private int marqueeWidth;
    private int scrollMax;
    private int scrollPos;
    private long scrollDeadline;

    /**
     * Creates the shared percentages array and the Random behind every random choice in this
     * class.
     */
    static 
    {
        percentages = new int[3];
        random = new Random();
        // Pairs of character codes; the table is built but never used.
        int table[][] = new int[6 * 5][];
        table[0] = (new int[] {
            193, 193
        });
        table[1] = (new int[] {
            200, 268
        });
        table[2] = (new int[] {
            207, 270
        });
        table[3] = (new int[] {
            201, 201
        });
        table[4] = (new int[] {
            204, 282
        });
        table[5] = (new int[] {
            205, 205
        });
        table[6] = (new int[] {
            210, 327
        });
        table[7] = (new int[] {
            211, 211
        });
        table[8] = (new int[] {
            216, 344
        });
        table[9] = (new int[] {
            138, 352 
        });
        table[10] = (new int[] {
            157, 357 
        });
        table[11] = (new int[] {
            218, 218
        });
        table[12] = (new int[] {
            217, 366 
        });
        table[13] = (new int[] {
            221, 221
        });
        table[14] = (new int[] {
            142, 381 
        });
        table[15] = (new int[] {
            225, 225
        });
        table[16] = (new int[] {
            232, 269
        });
        table[17] = (new int[] {
            239, 271
        });
        table[18] = (new int[] {
            233, 233
        });
        table[19] = (new int[] {
            236, 283
        });
        table[20] = (new int[] {
            237, 237
        });
        table[21] = (new int[] {
            242, 328
        });
        table[22] = (new int[] {
            243, 243
        });
        table[23] = (new int[] {
            248, 345
        });
        table[24] = (new int[] {
            154, 353
        });
        table[25] = (new int[] {
            157, 357
        });
        table[26] = (new int[] {
            250, 250
        });
        table[27] = (new int[] {
            249, 367
        });
        table[28] = (new int[] {
            253, 253
        });
        table[29] = (new int[] {
            158, 382
        });
    }
}
