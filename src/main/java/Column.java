import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Here is described a single column of the map. Each column contains info about the stack of blocks which is displayed
 * on tile.<br/>
 * <br/>
 * First item of the blocks attribute determines, which type of item is base type and it's not considered as overlayed
 * block! See attribute documentation for more details.
 */
public final class Column {

    /**
     * list of blocks which are stacked on each other in the column.<br/>
     * <br/>
     * The first item is the base tile type. Each item keeps the tile type in its low 7 bits; the high bit selects the
     * second, taller set of tile images.
     */
    public byte[] blocks;
    private final TileMap owner;

    /**
     *
     * @param owner map
     * @param in input stream
     */
    public Column(TileMap owner, DataInputStream in) {
        this.owner = owner;
        this.blocks = new byte[1];
        try {
            this.readFrom(in);
        } catch (Exception e) {
        }
    }

    /**
     * @param in input stream
     * @throws IOException
     */
    public final void readFrom(DataInputStream in) throws IOException {
        // The first byte counts the entries, base included. A count of zero or less reads nothing
        // and leaves the base at 0. A read error ends the constructor quietly and keeps what was
        // read so far.
        int count = in.readByte();
        for (int x = 0; x < count; x++) {
            if (x == 0) {
                this.setBase(in.readByte());
            } else {
                this.pushBlock(in.readByte());
            }
        }

        // Loading progress advances by one per entry, plus one for the count byte.
        UfoGameCanvas.progress += count + 1;
        UfoGameCanvas.instance.requestRepaint();
    }

    /**
     *
     * @param blockType new block type
     */
    public final void pushBlock(int blockType) {
        // Each push grows the array by exactly one entry.
        byte[] grown = new byte[this.blocks.length + 1];

        for (int idx = 0; idx < this.blocks.length; ++idx) {
            grown[idx] = this.blocks[idx];
        }

        grown[grown.length - 1] = (byte) blockType;
        this.blocks = null;
        this.blocks = grown;
    }

    public final void trimToBase() {
        byte[] base = new byte[1];
        base[0] = this.blocks[0];
        this.blocks = null;
        this.blocks = base;
    }

    /**
     * Set base tile type for current column.
     *
     * @param type base tile type
     */
    public final void setBase(int type) {
        this.blocks[0] = (byte) type;
    }

    /**
     * Returns the type of the stacked block at the given index, or -1 if there is none.
     */
    public final byte getBlock(int i) {
        // Index 0 is the first stacked block, blocks[1]. The high bit is masked off.
        if (this.blocks.length <= i + 1) {
            return -1;
        } else {
            return (byte) (this.blocks[i + 1] & 127);
        }
    }

    /**
     * Method to determine real 3D height of the stack of blocks.
     */
    public final int getHeight() {
        if (this.blocks.length == 1) {
            return 0;
        } else {
            // Example: a base with two stacked blocks gives 54 * 3 - 1 = 161.
            return 54 * this.blocks.length - 1;
        }
    }

    /**
     * Draws a pyramid onto the top of tile.
     */
    public final void drawColumn(Graphics g, int x, int y, int size, byte[] neighbours) {
        int centerX = x + size / 2;
        byte colorIndex;
        // A bare base uses its own type as the color. A stack uses the second-to-last color, or
        // the last one when the first stacked block is 127.
        if (this.blocks.length <= 1) {
            colorIndex = this.blocks[0];
        } else if (this.blocks[1] != 127) {
            colorIndex = (byte) (TileMap.tileColors.length - 2);
        } else {
            colorIndex = (byte) (TileMap.tileColors.length - 1);
        }

        // Neighbour entries of -1 are skipped. The scan stops at the first value seen at least
        // twice, so 3,3,5,5,5 gives 3. Without a match, color 1 stays.
        if (this.blocks.length == 1 && this.blocks[0] == 0) {
            // Take the most frequent color of the neighbours
            colorIndex = 1;
            byte bestCount = 0;

            for (int idx = 0; idx < neighbours.length; ++idx) {
                if (neighbours[idx] != -1) {
                    byte count = 0;

                    for (int other = 0; other < neighbours.length; ++other) {
                        if (neighbours[idx] == neighbours[other]) {
                            ++count;
                        }
                    }
                    if (count > bestCount) {
                        bestCount = count;
                        colorIndex = neighbours[idx];
                    }
                }

                if (bestCount >= 2) {
                    break;
                }
            }
        }

        // A color index out of range draws in black.
        try {
            g.setColor(TileMap.tileColors[colorIndex]);
        } catch (Exception ex) {
            g.setColor(0);
        }

        // Draws a diamond size/2 rows tall. The top half widens downward from y, and the bottom
        // half mirrors it. For size 16 the rows are 4, 8, 12 and 16 pixels wide.
        for (int row = size / 4 - 1; row >= 0; --row) {
            g.drawLine(centerX - (row + 1) * 2, y + row, centerX + (row + 1) * 2, y + row);
            g.drawLine(centerX - (row + 1) * 2, y + size / 2 - row - 1, centerX + (row + 1) * 2, y + size / 2 - row - 1);
        }

    }

    /**
     * Draws blocks of tile onto the map.<br/>
     * <br/>
     * If method is called with startIndex = 1, then method fixes the size, at which the tile have to be drawn.
     */
    public final int drawBlocks(Graphics g, int x, int y, int startIndex) {
        int drawn = 0;
        int viewBottom = this.owner.viewY + this.owner.viewHeight;

        byte tileIndex = 0;
        try {
            // Start index 0 draws only the base. Any other start draws from that level to the top.
            for (int level = startIndex; level < (startIndex != 0 ? this.blocks.length : 1); ++level) {
                int tileY = 0;
                tileIndex = this.blocks[level];
                int imageOffset;
                int tileHeight;
                // The high bit picks the tall image set at offset 14, 70 pixels tall, instead of
                // the 16-pixel set. Type 0 has no image, hence the minus one. Example: byte 0x83
                // is tall type 3, image 16.
                if ((this.blocks[level] & 128) == 0) {
                    imageOffset = 0;
                    tileHeight = 16;
                } else {
                    imageOffset = 14;
                    tileHeight = 70;
                }

                int imageIndex = imageOffset + ((this.blocks[level] & 127) - 1);
                if (level != 0) {
                    // Each level rises 54 pixels.
                    tileY = level * 54;
                }
                tileY = y - tileY;
                // Types 0 and 127 are never drawn, and neither are tiles outside the view
                // vertically.
                if ((this.blocks[level] & 127) != 0 && (this.blocks[level] & 127) != 127
                        && this.owner.viewY <= tileY + tileHeight && viewBottom >= tileY) {
                    // The return value counts 50 for the base and 1 for each stacked block drawn.
                    drawn += level != 0 ? 1 : 50;
                    if (startIndex == 1) {
                        this.owner.setClipRect(g, x, tileY, 32, tileHeight);
                        // Anchor 20 is TOP | LEFT.
                        g.drawImage(UfoGameCanvas.images[imageIndex], x, tileY, 20);
                    } else {
                        this.owner.setClipRect(g, x, tileY, UfoGameCanvas.images[imageIndex].getWidth(), UfoGameCanvas.images[imageIndex].getHeight());
                        g.drawImage(UfoGameCanvas.images[imageIndex], x, tileY, 20);
                    }
                }
            }
        } catch (Exception e) {
            // Any drawing error, such as an image index out of range, is logged and stops the game
            // loop.
            System.out.println("chyba pri kresleni tilu!");
            System.out.println("  tile type: " + (tileIndex & 128));
            System.out.println("       tile: " + (tileIndex & 127));
            UfoGameCanvas.instance.running = false;
        }
        return drawn;
    }
}
