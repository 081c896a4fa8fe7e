/*
 * Holds an isometric map of Column stacks read from a stream and draws it two ways: a 1:4 overview
 * and the full-size view in which tiles and units are painted back to front. Tiles live in
 * tiles[row][col], and every renderer walks diagonals y = row + col, so a tile's horizontal
 * position is rows + 2*col - y. setViewPosition, the renderers and the animated height change all
 * share the viewport fields; load must run first because it sets cols, rows and the pixel bounds.
 * The class also maps screen pixels to tiles through a per-pixel shape table, and builds wall line
 * segments from solid tiles and some objects.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
	public static final int[] tileColors = {
		0xb000, 0xb000, 0x809080, 0x909020, 0x606060, 0xb0b0b0,
		0xb0b0b0, 0xc0c0c0, 0xa0a0a0, 0xb0b040, 0xb0b040,
		0x2020c0, 0x2020c0, 0x2020c0,	0xff00ff, 0x900090};
		
    /**
     * Off-screen buffer the size of the viewport at construction. renderFull fills it with the
     * overview and renderVisible with the full-size tile layer; paint and drawObjects blit it
     * while the HUD is shown.
     */
    private Image mapImage;
    /**
     * Indexed [row][col]; null until load runs readTiles.
     */
    private Column[][] tiles;
	
    public int cols;				// rozmery mapy v dlazdiciach
    public int rows;
    
    /**
     * Added to viewX/viewY when translating into world coordinates; not assigned in this class, so
     * they stay 0 unless set from outside.
     */
    public int originX; 			// pixel offset
    public int originY;
    /**
     * Pixel size of the full-size map, set in load; setViewPosition clamps the right and bottom
     * edges to it. For cols=10 and rows=6, maxX=256 and maxY=128.
     */
    public int maxX;
    public int maxY;
    
    public int viewX;				// viewport
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    
	/**
	 * Recomputed in load and on every step of the height animation, so culling follows the current
	 * viewport size.
	 */
	private int visCols;			// pocet viditelnych stlpcov a riadkov dlazdic
	private int visRows;
	
    /**
     * Top-left corner of the overview window, in overview pixels.
     */
    private int scrollX;			// posun prehladovej mapy
    private int scrollY;
    /**
     * Set in load to half of maxX and maxY.
     */
    private int maxScrollX;			// row+col * 16 / 2
    private int maxScrollY;			// row+col * 8 / 2
    
    /**
     * Cursor position in tile coordinates (column, row), changed only through selectTile.
     */
    public int selectedX;
    public int selectedY;
    /**
     * Set in load to rows*16; isOnScreen adds it to isoToScreen's x, which starts rows*16 to the
     * left of the map's left corner.
     */
    public static int pixelOffset = -1;
	public int backgroundColor;

	/**
	 * drawObjects resets both, then splits each drawBlocks result at 50: a result of 123 adds 23
	 * to drawLoad and 2 to drawLoadHigh.
	 */
	public int drawLoadHigh;		// obciazenie pri kresleni dlazdic
	public int drawLoad;
    
    /**
     * Indices into unitLists that drawObjects visits on every tile in pass 1, in this order.
     */
    private static final byte[] objectTypes = {4, 1, 2};
	/**
	 * Guards renderFull and renderVisible against running again while a render is under way. A
	 * renderFull call made during one sets redrawPending, and paint then redoes the overview.
	 */
	private boolean rendering;
	private boolean redrawPending;
    
    /**
     * updateAnimation acts only on phases 1 (shrinking) and 3 (growing), and ends them in 2 and 0.
     */
    private byte scrollPhase;
    /**
     * Target height for the animation; scrollTime holds the next tick time and is -1 while idle.
     */
    private int scrollTarget;
    private long scrollTime;
    public boolean scrolling;
    
	// tvar dlazdice podla relativnej pozicie v pixeloch [y][x]
    private byte[ ][ ] tileShapeTable = { 
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,} ,//0
                        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,},//1
                        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,} ,//2
                        {0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1,} ,//3
                        {0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1,} ,//4
                        {0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1,} ,//5
                        {0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1,} ,//6
                        {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,} ,//7
                        {3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4,} ,//8
                        {3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4,} ,//9
                        {3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4,} ,//10
                        {3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4,} ,//11
                        {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,} ,//12
                        {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,} ,//13
                        {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,} ,//14
                        {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,} //15
			};
		
	/**
	 * Each entry is {x1, y1, x2, y2} with x1 <= x2, added by addSegment. It stays null until the
	 * first segment is added.
	 */
	public short[][] segments;			// usecky stien
	private static Random random = new Random();
	
    /** Vytvorime pamatovy priestor pre Image */
    public TileMap(int width, int height) 
	{
		// The map starts unloaded with cols = rows = -1. mapImage keeps this size even when the
		// height animation later changes viewHeight.
		viewWidth = width;
		viewHeight = height;
		mapImage = Image.createImage(width, height);
		cols = rows = -1;
		selectedX = selectedY = 0;
		backgroundColor = 0x404040;
		drawLoad = drawLoadHigh = 0;
		rendering = redrawPending = false;
		scrolling = false;
		scrollPhase = -1;
		scrollTime = scrollTarget = -1;
		segments = null;
	}

	/** Nacitame celu tile mapu do pamati */
	public final void load(DataInputStream input)
	{
		try 
		{
			// Sets cols and rows and reads every Column, so the bounds below depend on it.
			readTiles(input);
		
			// Example: cols=10, rows=6 gives maxX=256 and maxY=128.
			maxX = (cols + rows) * 16;	// pre pixel
			maxY = (cols + rows) * 8;
		  
			maxScrollX  = (rows + cols)*16/2;  // pre tile
			maxScrollY = (rows + cols)*8/2;
		}
		catch(IOException e){System.out.println("chyba pri nacitani mapy!");}
		
		// The +1 covers a partly visible tile. With viewWidth=176 and viewHeight=160 this gives 12
		// columns and 21 rows.
		visCols = viewWidth / 16 + 1;
		visRows = viewHeight / 8 + 1;
		pixelOffset = rows * 16;
	}
	
	/** nastavit poziciu viewportu vo vnutri mapy */
	public final boolean setViewPosition(int x, int y)
	{
		// Returns true only when the clamped position differs from the old one, and only then
		// refreshes a view. Only the right and bottom edges are clamped, so x and y below 0 are
		// stored as given.
		int oldX = viewX, oldY = viewY;
		viewX = x;
		viewY = y;
		
		if (x + viewWidth > maxX)
			viewX = maxX - viewWidth;

		if (y + viewHeight > maxY)
			viewY = maxY - viewHeight;
	
		boolean change = oldX != viewX || oldY != viewY;
	
		if (change)
		{
			// In overview mode only the overview window is moved; otherwise the full-size buffer
			// is redrawn.
			if (UfoGameCanvas.instance.mapView)
				scrollToView(false);
			else
				renderVisible();
		}
	
		return change;
	}
	
	/** prehladova mapa je v mierke 1:4 */
	public final void scrollToView(boolean center)
	{
		// The viewport position scaled 1:4. The window moves only when the scaled viewport
		// rectangle leaves it. Example with viewWidth=176 and scrollX=0: viewX=720 gives 180, and
		// 180+44 > 176, so scrollX becomes 180. Then viewX=600 gives 150 < 180, so scrollX becomes
		// 150-176+44 = 18.
		int newScrollX = viewX / 4;
		int newScrollY = viewY / 4;
		int scrollX = this.scrollX;
		int scrollY = this.scrollY;
		
		// Shifts the target so the scaled viewport sits in the middle of the window; for viewWidth
		// 176 the shift is (176-44)/2 = 66.
		if (center)
		{
			// center horizontal
			newScrollX -= (viewWidth -  viewWidth / 4) / 2;
			
			// center vertical
			newScrollY -= (viewHeight -  viewHeight / 4) / 2;
		}
		
		// horizontal
		if (newScrollX + viewWidth / 4 > this.scrollX + viewWidth)
		{
			// Places the scaled viewport at the window's left edge, clamped so the window ends at
			// maxScrollX.
			scrollX = newScrollX;
			if (scrollX + viewWidth > maxScrollX)
				scrollX = maxScrollX - viewWidth;
		}
		else if (newScrollX < this.scrollX)
		{
			// Places the scaled viewport's right edge at the window's right edge, clamped at 0.
			scrollX = newScrollX - viewWidth + viewWidth / 4;
			if (scrollX < 0)
				scrollX = 0;
		}
		
		// vertical
		if (newScrollY + viewHeight / 4 > this.scrollY + viewHeight)
		{
			scrollY = newScrollY;
			if (scrollY + viewHeight > maxScrollY)
				scrollY = maxScrollY - viewHeight;
		}
		else if (newScrollY < this.scrollY)
		{
			scrollY = newScrollY - viewHeight + viewHeight / 4;
			if (scrollY < 0)
				scrollY = 0;
		}
		
		// The costly renderFull runs only when the window actually moved.
		if (this.scrollX != scrollX || this.scrollY != scrollY)
		{
			this.scrollX = scrollX;
			this.scrollY = scrollY;
			renderFull();
		}
	}

    /**
     * Maps world pixels to screen pixels. Pair it with translateFromWorld, which undoes the shift
     * and resets the clip to the whole screen.
     */
    public final void translateToWorld(Graphics g) 
	{
        g.translate(originX - viewX, originY - viewY);
    }
	
    public final void translateFromWorld(Graphics g) 
	{
        g.translate(-(originX - viewX), -(originY - viewY));
		g.setClip(0, 0, UfoGameCanvas.instance.screenWidth, UfoGameCanvas.instance.screenHeight);
    }
	
	/** Prekresli celu prehladovu mapu do obrazka */
	public final void renderFull()
	{
		// Skipped while the HUD is hidden, because paint then draws the overview tiles directly. A
		// call made during a render is remembered in redrawPending.
		if (!UfoGameCanvas.instance.showHud || rendering)
		{
			if (rendering)
				redrawPending = true;
			return;
		}

		rendering = true;

		Graphics g = mapImage.getGraphics();

		// hudY is a top band of one font line plus 1, reserved while a message scrolls; rect is a
		// 30-pixel bottom band reserved in command mode.
		int hudY = UfoGameCanvas.instance.messageScrolling ? g.getFont().getHeight() + 1 : 0;
		byte rect = (byte)(UfoGameCanvas.instance.inCommandMode ? 30 : 0);

		g.setClip(0, 0, viewWidth, viewHeight);
		g.setColor(0);	
		g.fillRect(0, 0, viewWidth, viewHeight);
		
		// After this shift, overview point (scrollX, scrollY) lands at image y = hudY, and the
		// clip below removes both HUD bands.
		g.translate(-scrollX, -scrollY + hudY);
		g.setClip(scrollX, scrollY, viewWidth, viewHeight - hudY - rect);
		
		
		// Diagonal walk from back to front. colStart and colEnd keep row y-x in 0..rows-1 and col
		// x in 0..cols-1. For rows=3, cols=4 and y=4, x runs 2..3, which visits tiles[2][2] and
		// tiles[1][3].
		for( int y = 0; y < rows + cols; y++ ) // tiles
		{ 
			int colStart = ( y < rows )?0:( y - rows + 1);
			int colEnd = ( y < cols )? y : cols -1;
			for( int x = colStart; x <= colEnd; x++ ) // tiles
			{
				// Each overview cell is 8 pixels wide centred on tileX*4 and 2 pixels per
				// diagonal, so tiles outside the window or the HUD bands are skipped before any
				// drawing.
				int tileX = rows + 2 * x - y;
				Column tile = tiles[y - x][x];
				
				if ((tileX + 1) * 4 < scrollX || (tileX - 1) * 4 >= scrollX + viewWidth ||
					(y + 1) * 2 < scrollY - hudY || y * 2 >= scrollY + viewHeight - hudY - rect)
					continue;
				
				// Block 0 of each of the four neighbours, or -1 past the map edge, passed in the
				// order north, south, west, east.
				byte north = (y - x >= 1) ? tiles[y - x - 1][x].blocks[0] : -1;
				byte south = (y - x + 1 < rows) ? tiles[y - x + 1][x].blocks[0] : -1;
				byte west = (x >= 1) ? tiles[y - x][x-1].blocks[0] : -1;
				byte east = (x + 1 < cols) ? tiles[y - x][x + 1].blocks[0] : -1;
				tile.drawColumn(g, (rows + 2 * x - y - 1) * 4, (y) * 2, 8, new byte[]{north, south, west, east});
			}
		}	
		
		// Undoes the shift so later users of mapImage's Graphics start from the origin.
		g.translate(scrollX, scrollY - hudY);
		g.setClip(0, 0, viewWidth, viewHeight);

		rendering = false;
	}
	
	public final void paint(Graphics g)
	{
		// Same bands as renderFull. The overview is drawn straight to g after the whole screen is
		// cleared to black.
		int hudY = UfoGameCanvas.instance.messageScrolling ? g.getFont().getHeight() + 1 : 0;
		byte rect = (byte)(UfoGameCanvas.instance.inCommandMode ? 30 : 0);
		int[] x;
		short[] path;
		
		g.setColor(0);	
		g.setClip(0, 0, UfoGameCanvas.instance.screenWidth, UfoGameCanvas.instance.screenHeight);
		g.fillRect(0, 0, UfoGameCanvas.instance.screenWidth, UfoGameCanvas.instance.screenHeight);
		
		g.translate(-scrollX, -scrollY + hudY);
		g.setClip(scrollX, scrollY, viewWidth, viewHeight - hudY - rect);
		
		if (!UfoGameCanvas.instance.showHud)
		{
			for( int y = 0; y < rows + cols; y++ ) // tiles
			{ 
				int colStart = ( y < rows )?0:( y - rows + 1);
				int colEnd = ( y < cols )? y : cols -1;
				for( int z = colStart; z <= colEnd; z++ ) // tiles
				{
					int tileX = rows + 2 * z - y;
					Column tile = tiles[y - z][z];
					
					if ((tileX + 1) * 4 < scrollX || (tileX - 1) * 4 >= scrollX + viewWidth ||
						(y + 1) * 2 < scrollY - hudY || y * 2 >= scrollY + viewHeight - hudY - rect)
						continue;
					
					byte north = (y - z >= 1) ? tiles[y - z - 1][z].blocks[0] : -1;
					byte south = (y - z + 1 < rows) ? tiles[y - z + 1][z].blocks[0] : -1;
					byte west = (z >= 1) ? tiles[y - z][z-1].blocks[0] : -1;
					byte east = (z + 1 < cols) ? tiles[y - z][z + 1].blocks[0] : -1;
					tile.drawColumn(g, (rows + 2 * z - y - 1) * 4, (y) * 2, 8, new byte[]{north, south, west, east});
				}
			}
		}
		else
		{
			// A renderFull call that was refused earlier because of the reentry guard is carried
			// out here, before the blit.
			if (redrawPending)
			{
				redrawPending = false;
				renderFull();
			}
			// Under the current translation this position is screen (0, 0) shifted down by hudY.
			g.drawImage(mapImage, scrollX, scrollY - hudY, Graphics.TOP | Graphics.LEFT);		
		}

		// jednotky zo zoznamu 1 s farbou a cestou
		if (UfoGameCanvas.instance.unitLists[1] != null)
		{
			Unit unit = null;
			for (int i = 0; i < UfoGameCanvas.instance.unitLists[1].length; i++)
			{
				unit = UfoGameCanvas.instance.unitLists[1][i];
				// posX/16*4 takes the position in whole 16-unit steps and scales each by 4; adding
				// rows*4 keeps the map's left corner at x >= 0.
				x = isoToScreen(unit.posX/16*4, unit.posY/16*4);
				g.setColor(Unit.squadColors[unit.colorIndex]);
				g.fillRect(rows*4 + x[0] - 3, x[1], 4, 4);
				// Outline red for enemies and green otherwise, around a box filled with the squad
				// colour.
				g.setColor(unit.isEnemy ? 0xff0000 : 0x00ff00);
				g.drawRect(rows*4 + x[0] - 3, x[1], 4, 4);
				
				// Marks the first point of the unit's path, if it has one.
				if ((path = unit.getPathStart()) != null)
					UfoGameCanvas.instance.drawTileMarker(g, path[0], path[1], Unit.squadColors[unit.colorIndex], true, 8, false);
			}
		}
		// cervene body jednotiek zo zoznamu 2
		if (UfoGameCanvas.instance.unitLists[2] != null)
		{
			Unit item = null;
			g.setColor(0xff0000);
			for (int i = 0; i < UfoGameCanvas.instance.unitLists[2].length; i++)
			{
				item = UfoGameCanvas.instance.unitLists[2][i];
				
				// Entries of list 2 appear only if visible, or if enemy scan or toggles[0] is on.
				if (item.isVisible || UfoGameCanvas.instance.enemyScanActive || UfoGameCanvas.toggles[0])
				{
					x = isoToScreen(item.posX/16*4, item.posY/16*4);
					g.fillRect(rows*4 + x[0] - 3, x[1], 4, 4);
				}
			}
		}
		
		// zlty obdlznik viewportu
		g.setColor(0xffff00);
		// The full-size viewport drawn at 1:4 scale.
		g.drawRect(viewX / 4, viewY / 4, viewWidth / 4 - 1, viewHeight / 4 - 1);
		
		// zlty/sivy/zeleny cursor
		if (UfoGameCanvas.instance.inCommandMode && UfoGameCanvas.instance.commandTargetSet || UfoGameCanvas.instance.cameraMode == 1 || UfoGameCanvas.instance.cameraMode == 3)
		{
			int color = 0xffff00;
			
			// Grey for a blocked cursor takes priority over green for a targeted enemy; otherwise
			// the cursor is yellow.
			if (UfoGameCanvas.instance.cursorBlocked)
			{
				color = 0xb0b0b0;
			}
			else if (UfoGameCanvas.instance.targetEnemy != null)
			{
				color = 0x00ff00;
			}
			UfoGameCanvas.instance.drawTileMarker(g, selectedX, selectedY, color, false, 8, false);
		}
		// Undoes the translation; the clip set above is left in place.
		g.translate(scrollX, scrollY - hudY);
	}

	/** Prekresli viditelnu cast mapy do obrazka */
	public final void renderVisible()
	{
		// Draws the full-size tile layer into mapImage for drawObjects to blit. Unlike renderFull,
		// a call made during a render is dropped, not deferred.
		if (!UfoGameCanvas.instance.showHud || rendering)
			return;

		rendering = true;

		Graphics g = mapImage.getGraphics();
		// left is in 16-pixel steps of tileX and top in 8-pixel diagonals, each one step before
		// the viewport and clamped at 0.
		int left = (viewX - 16)/16 >= 0 ? (viewX - 16)/16 : 0;
		int top = (viewY - 8)/8 >= 0 ? (viewY - 8)/8 : 0;
		// Despite its name, right is the last diagonal row: top + visRows + 1, capped at
		// rows+cols-1. The loops below run 7 diagonals past it, still capped by rows+cols.
		int right = top + visRows + 1 <= rows + cols - 1 ? top + visRows + 1 : rows + cols - 1;
				
		int tileX = 0;
		Column tile = null;
		g.setColor(0x404040);
		g.fillRect(0, 0, viewWidth, viewHeight);
		// Draws in world coordinates so the image's (0, 0) matches (viewX, viewY).
		g.translate(originX - viewX, originY - viewY);

		for (int y = top; y < right + 7 && y < rows + cols; y++)
		{
			int colStart = y >= rows ? y - rows + 1 : 0;
			int colEnd = y >= cols ? cols - 1 : y;
			
			for (int x = colStart; x <= colEnd; x++)
			{
				tileX = rows + 2 * x - y;
				tile = tiles[y - x][x];

				// Keeps columns whose tileX is within left..left+visCols+1.
				if (tileX < left || tileX > left + visCols + 1)
				{
					continue;
				}
				else
					tile.drawBlocks(g, tileX*16 - 16, y*8, 0);
			}
		}

		g.translate(-(originX - viewX), -(originY - viewY));
		g.setClip(0, 0, viewWidth, viewHeight);
			

		rendering = false;
	}
	
	/** Vykresli dlazdice a objekty vo viewporte */
	public final void drawObjects(Graphics g, boolean drawRoutes)
	{
		// g must already be translated into world coordinates, because the clip is the viewport in
		// world pixels.
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		
		Column tile = null;
		Unit[] array;
		Unit door = null;
		int tileX = 0;
		int left = (viewX - 16)/16 >= 0 ? (viewX - 16)/16 : 0;
		int top = (viewY - 8)/8 >= 0 ? (viewY - 8)/8 : 0;
		int load = 0;
		// Reset on every call, so the load values describe the last frame only.
		drawLoadHigh = 0;
		drawLoad = 0;
		int right = top + visRows + 1 <= rows + cols - 1 ? top + visRows + 1 : rows + cols - 1;

		// Pass 0 lays down tiles, from mapImage when the HUD is shown. Pass 1 redraws blocks with
		// pass 1 and then, tile by tile in depth order, the objects on that tile, so nearer tiles
		// cover them.
		for (int pass = 0; pass < 2; pass++)
		{
			if (UfoGameCanvas.instance.showHud && pass == 0)
				g.drawImage(mapImage, viewX, viewY, Graphics.LEFT | Graphics.TOP);
			else
				for (int y = top; y < right + 7 && y < rows + cols; y++)
				{
					int colStart = y >= rows ? y - rows + 1 : 0;
					int colEnd = y >= cols ? cols - 1 : y;

					for (int x = colStart; x <= colEnd; x++)
					{
						tileX = rows + 2 * x - y;
						tile = tiles[y - x][x];

						if (tileX < left || tileX > left + visCols + 1)
						{
							continue;
						}
						// drawBlocks returns a load figure; see drawLoad.
						load = tile.drawBlocks(g, (tileX - 1)*16, y*8, pass);

						drawLoad += load % 50;
						drawLoadHigh += load / 50;

						if (pass == 1)
						{
							// Read as (occupancy set and cell occupied) or drawRoutes.
							if (UfoGameCanvas.instance.occupancy != null && UfoGameCanvas.instance.occupancy[y - x][x] != -1 || drawRoutes)
							{
								int occupiedArray = 0;
								int occupiedIndex = 0;

								if (UfoGameCanvas.instance.occupancy[y - x][x] != -1)
								{					
									// horne bity su cislo zoznamu, dolne index v nom
									occupiedArray = (UfoGameCanvas.instance.occupancy[y - x][x] & 0xfc00) >> 10;
									occupiedIndex = UfoGameCanvas.instance.occupancy[y - x][x] & 0x3ff;
									// An entry from list 0 is kept in door and drawn after lists
									// 4, 1 and 2. While door is non-null, other occupancy entries
									// are not drawn here.
									if (occupiedArray == 0)
										door = UfoGameCanvas.instance.unitLists[occupiedArray][occupiedIndex];
									
									try
									{
										// List number 5 refers to the objects array rather than
										// unitLists.
										if (occupiedArray == 5)
											Unit.drawObject(g, UfoGameCanvas.instance.objects[occupiedIndex], x, y - x);
										else if (door ==null)
											UfoGameCanvas.instance.unitLists[occupiedArray][occupiedIndex].drawPath(g, drawRoutes, x, y - x, (byte)0);
									}
									catch(Exception e)
									{
										System.out.println("chyba pri kresleni objektu: objArray: " + occupiedArray + ", objIndex: " + occupiedIndex);
										e.printStackTrace();
									}
								}
							}
							for (int o = 0; o < objectTypes.length; o++)
							{
								array = UfoGameCanvas.instance.unitLists[objectTypes[o]];
		
								if (pass == 1 && array != null)
								{
									int offset = 0;
									for (int i = 0; i < array.length; i++)
									{
										// Each time drawPath returns true, offset moves along 0,
										// -1, 1, -2, 2 and then stays at 2, so several units on a
										// tile are spread out. The sequence restarts for each
										// list.
										if (array[i].drawPath(g, drawRoutes, x, y - x, (byte)offset))
										{
											switch( offset )
											{
												case -2: offset = 2; break;
												case -1: offset = 1; break;
												case  0: offset = -1; break;
												case  1: offset = -2; break;
												default: break;
											}
										}
									}
								}
							}

							// targetUnit is drawn only when missionType is 2.
							if (UfoGameCanvas.instance.targetUnit != null && UfoGameCanvas.instance.missionType ==2)
								UfoGameCanvas.instance.targetUnit.drawPath(g, drawRoutes, x, y - x, (byte)0);

							if (door != null)
								try
								{
									door.drawPath(g, drawRoutes, x, y - x, (byte)0);
								}
								catch(Exception e)
								{
									System.out.println("chyba pri kresleni dveri!!!");
									e.printStackTrace();
								}
							// Every unit in list 3 is drawn on every tile with offset -1.
							if (UfoGameCanvas.instance.unitLists[3] != null)
								for (int i = 0; i < UfoGameCanvas.instance.unitLists[3].length; i++)
									UfoGameCanvas.instance.unitLists[3][i].drawPath(g, drawRoutes, x, y - x, (byte)-1);
						}
					}
				}
		}
	}
	
	/**
	 * Animacia zmeny vysky viewportu
	 */
    public final void updateAnimation( long now ) 
	{
        // now is the current time. The height moves 4 pixels every 30 ms. When the
        // gap is not a multiple of 4 it can pass the target for one tick before being set to it.
        // Example: 100 toward 98 goes to 96, then 98.
        if (scrollTime != -1L && scrollTime <= now)
		{
			// Ticks are at least 30 ms apart, and each call makes at most one 4-pixel step however
			// late it is.
			scrollTime = now + 30L;
			
			switch (scrollPhase)
			{
				// zmensovanie vysky
				case 1:
					if (viewHeight > scrollTarget)
					{
						viewHeight -= 4;

						// Keeps culling in step with the changing height; mapImage is not resized.
						visCols = viewWidth / 16 + 1;
						visRows = viewHeight / 8 + 1;
					}
					else
					{
						viewHeight = scrollTarget;
						scrollTime = -1L;
						// Shrinking done: the target height is set, the timer is stopped, and
						// scrolling is cleared.
						scrollPhase = 2;
						scrolling = false;
					}
					break;
					
				// zvacsovanie vysky
				case 3:
					if (viewHeight < scrollTarget)
					{
						viewHeight += 4;
						
						visCols = viewWidth / 16 + 1;
						visRows = viewHeight / 8 + 1;
					}
					else
					{
						viewHeight = scrollTarget;
						scrollTime = -1L;
						// Growing done; the phase returns to 0.
						scrollPhase = 0;
						scrolling = false;
					}
					break;
					
				default:
					
					break;

			}
		}
	}

    /** metoda pushBlock v Column */
	public final void pushBlock(int x, int y, int id)
	{
		// x is the column and y the row. Calls outside the map are ignored.
		if (x >= 0 && y >= 0 && x < cols && y < rows)
			tiles[y][x].pushBlock(id);
	}
	
	/**
	 * Out-of-range coordinates are ignored; otherwise Column.trimToBase runs on that tile.
	 */
	public final void resetTile(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < cols && y < rows)
			tiles[y][x].trimToBase();
	}
	
	/**
	 * Returns -1 outside the map.
	 */
	public final byte getBlock(int x, int y, int index)
	{
		if (x >= 0 && y >= 0 && x < cols && y < rows)
			return tiles[y][x].getBlock(index);
		return -1;
	}
	
	/**
	 * Returns -1 outside the map.
	 */
	public final int getTileHeight(int x, int y) 
	{
		if(x < 0 || x >= cols || y < 0 || y >= rows)
			return -1;
		return tiles[y][x].getHeight();
	}
	
	/**
	 * Outside the map the answer is false; inside, a tile is empty only at height 0.
	 */
	public final boolean isEmptyTile(int x, int y) 
	{
		if (x < 0 || x >= cols || y < 0 || y >= rows) 
			return false;
		if (tiles[y][x].getHeight() == 0)
			return true;
		return false;
	}
		
	public final boolean isOnScreen(int x, int y) 
	{
		// Shifts by pixelOffset so the map's left corner is x = 0, then tests the half-open
		// viewport rectangle.
		int[] screen = isoToScreen(x, y);
		screen[0] += pixelOffset;
		if (screen[0] >= viewX && screen[0] < viewX + viewWidth &&
			screen[1] >= viewY && screen[1] < viewY + viewHeight)
			return true;
		return false;
    }
	
	/**
	 * Intersects the rectangle with the viewport in world pixels. A rectangle wholly outside gets
	 * a width or height of 0 or less.
	 */
	public final void setClipRect(Graphics g, int x, int y, int width, int height)
	{
		// = viewport v pixeloch
		if (x < viewX)
		{
			width = x + width - viewX;
			x = viewX;
		}
		if (x + width >= viewX + viewWidth)
			width = viewX + viewWidth - x;
		if (y < viewY)
		{
			height = y + height - viewY;
			y = viewY;
		}
		if (y + height >= viewY + viewHeight)
			height = viewY + viewHeight - y;
		
		g.setClip(x, y, width, height);
	}
	
	/**
	 * Pixel coordinates go through screenToTile and tile coordinates through a bounds check; a
	 * point off the map leaves the selection unchanged.
	 */
	public final void selectTile(int x, int y, boolean inPixels) 
	{
		if (inPixels)
		{
			int[] temp = screenToTile(x, y);
			if (temp == null) 
				return;
			else 
			{
				selectedX = temp[0];
				selectedY = temp[1];
			}
		} 
		else 
		{
			if (x < 0 || x >= cols || y < 0 || y >= rows) 
				return;
			else
			{
				selectedX = x;
				selectedY = y;
			} 
		}
	}
	
	public static final int randomBelow(int max) 
	{
		// For a positive max the result is in 0..max-1; max 0 returns 0.
		if( max == 0 ) return max;
		return  Math.abs(random.nextInt()) % max;
	}	
	public static final int randomSigned(int max) 
	{
		// Java's % keeps the sign of the dividend, so the result is in -(max-1)..max-1; max 0
		// throws ArithmeticException.
		return random.nextInt() % max ;
	}

	public static final int[] isoToScreen( int x, int y ) 
	{
		// Returns a new array each call: (32, 16) gives (16, 24).
		int[] aiRet = new int[2];
		aiRet[0] = x - y;
		aiRet[1] = ( x + y ) / 2;
		return aiRet;
	} // isoToScreen
	
	/** vrati stred dlazdice pod bodom (x,y) */
	public final int[] tileCenter(int x, int y)
	{
		// Makes x relative to the map's left corner (rows*16) and shifts y by half a tile.
		// Negative x is moved a further 32 before the truncating division, so it lands in cells
		// left of zero.
		y -= 8;
		if ((x -= rows*16) < 0)		// relativny offset (0,0)
			x -= 32;
			
		// Centre of the 32x16 cell holding the point. tileShapeTable, indexed by |y%16| and
		// |x%32|, tells whether the point is in that cell's diamond (2) or in one of the four
		// corners owned by neighbouring tiles.
		int worldX = (x / 32)*32 + 16;
		int worldY = (y / 16)*16 + 8;
		byte tileTypeX = (byte)Math.abs(x%32);
		byte tileTypeY = (byte)Math.abs(y%16);
		switch (tileShapeTable[tileTypeY][tileTypeX])
		{
			// Corner cases 0, 1, 3 and 4 are upper-left, upper-right, lower-left and lower-right
			// for x >= 0, mirrored for negative x. Each moves the centre 16 pixels across and 8 up
			// or down. The result stays in the shifted coordinates that screenToTile expects.
			case 0:
				worldY -= 8;
				worldX += x >=0 ? -16 : 16;
				break;
			case 1:
				worldY -= 8;
				worldX += x >=0 ? 16 : -16;
				break;
			case 3:
				worldY += 8;
				worldX += x >=0 ? -16 : 16;
				break;
			case 4:
				worldY += 8;
				worldX += x >=0 ? 16 : -16;
				break;
			default:break;
		}
		return new int[]{worldX, worldY};
	}
	
	public final int[] screenToTile(int x, int y) 
	{
		int[] aiRet = tileCenter(x, y);		// vrati (x,y) stredu trafenej dlazdice
		
		// Inverts the isometric projection. Screen point (rows*16+16, 16) gives centre (16, 8), so
		// tileX = (16+16)/32 = 1 and tileY = (16-16)/32 = 0, which is column 1, row 0.
		int tileX = ( aiRet[0] + 2*aiRet[1])/32;
		int tileY = (2*aiRet[1] - aiRet[0])/32;
		
		if (tileX < 0 || tileX >= cols || tileY < 0 || tileY >= rows)
			return null;
		else
			return new int[]{tileX, tileY};	// vrati trafenu dlazdicu
	}

	public static final void skipTileData(DataInputStream input) throws IOException
	{
		// Reads width then height, and then, for each cell in row order, a length byte and that
		// many bytes.
		int width = input.readShort();
		int height = input.readShort();
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++)
			{
				int size = input.readByte();
				input.skipBytes(size);
			}
	}

	/** nacitame terenne tile zo streamu */
	private void readTiles(DataInputStream input) throws IOException
	{
		// Columns are read before rows, then each Column reads its own data from the stream in
		// row-major order.
		cols = input.readShort();
		rows = input.readShort();
		// Adds 4 to the shared load progress counter.
		UfoGameCanvas.progress += 4;
		tiles = new Column[rows][cols];
		
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
			{
				tiles[row][col] = new Column(this, input);
			}
	} 
	
	public final void addObjectSegments()
	{
		if (UfoGameCanvas.instance.objects == null)
			return;
		
		for (int i = 0; i < UfoGameCanvas.instance.objects.length; i++)
		{
			short[] object = UfoGameCanvas.instance.objects[i];
			
			// For objects of the listed types, two segments are added through the object's middle:
			// one horizontal and one vertical. unitInfo[type][1] and [2] give width and height in
			// 16-pixel tiles. An object at (2, 3) that is 2 wide and 1 high gives (32, 56)-(63,
			// 56) and (48, 48)-(48, 63).
			if (object[0] == 6 || object[0] == 7 || object[0] == 1 || object[0] == 3 || object[0] == 11)
			{
				int pixelX = object[1] * 16;
				int pixelY = object[2] * 16 + (Unit.unitInfo[object[0]][2] * 16) / 2; 				// midy
				
				addSegment(pixelX, pixelY, pixelX + Unit.unitInfo[object[0]][1]*16 - 1, pixelY);
				
				pixelX = object[1] * 16 + (Unit.unitInfo[object[0]][1] * 16) / 2;						// midx
				pixelY = object[2] * 16;
				
				addSegment(pixelX, pixelY, pixelX, pixelY + Unit.unitInfo[object[0]][2]*16 - 1);
			}
		}
	}
	
	public final void buildWallSegments()
	{
		// Bit 0 marks solid cells: height above 0 and block 0 not equal to 127. Bit 7 marks cells
		// already used by traceWall.
		byte[][] mark = new byte[rows][cols];
		
		for (int z = 0; z < rows; z++)
			for (int x = 0; x < cols; x++)
				mark[z][x] = (byte)(tiles[z][x].getHeight() > 0 && tiles[z][x].getBlock(0) != (byte)127 ? 1 : 0);
		
		Unit item = null;
		if (UfoGameCanvas.instance.unitLists[0] != null)
			for (int i = 0; i < UfoGameCanvas.instance.unitLists[0].length; i++)
			{
				item = UfoGameCanvas.instance.unitLists[0][i];
				// For list 0 entries, posX, posY, pixelWidth and pixelHeight are used as tile
				// indices here, so those cells count as solid.
				for (int z = 0; z < item.pixelHeight; z++)
					for (int x = 0; x < item.pixelWidth; x++)
						mark[item.posY + z][item.posX + x] = 1;
			}
	
		
		for (int z = 0; z < rows; z++)
			for (int x = 0; x < cols; x++)
			{
				// (byte)128 is -128, so this & tests bit 7. Segments are appended to any already
				// in segments.
				if ((mark[z][x] & (byte)1) > 0 && (mark[z][x] & (byte)128) == 0)
				{
					// 129 is solid plus used.
					mark[z][x] = (byte)129;
					traceWall(mark, x, z);
				}
			}
		System.gc();
	}
	
	/**
	 * Runs right along the row and down along the column from the starting tile, marking each tile
	 * used. The first tile past each run is marked as well, so later traces do not start there.
	 */
	private void traceWall(byte[][] mark, int x, int z)
	{
		int minX = x, maxX = x, minY = z, maxY = z;
		int tempX = x + 1;
		int col = x;
		int tempZ = z + 1;
		int row = z;
		
		while (tempX < cols && (mark[row][tempX] & (byte)1) > 0 && (mark[row][tempX] & (byte)128) == 0)
		{
			mark[row][tempX] |= (byte)128;
			maxX = tempX++;
		}

		if (tempX < cols)		// override the last mark
			mark[row][tempX] |= (byte)128;
		
		while (tempZ < rows && (mark[tempZ][col] & (byte)1) > 0 && (mark[tempZ][col] & (byte)128) == 0)
		{
			mark[tempZ][col] |= (byte)128;
			maxY = tempZ++;
		}
		if (tempZ < rows)	// override the last mark
			mark[tempZ][col] |= (byte)128;
		
		// predlzit segment o susedne dlazdice
		if (minX > 0 && (mark[row][minX - 1] & (byte)1) > 0)
			minX--;
		
		if (maxX < cols - 1 && (mark[row][maxX + 1] & (byte)1) > 0)
			maxX++;
		
		if (minY > 0 && (mark[minY - 1][col] & (byte)1) > 0)
			minY--;
		
		if (maxY < rows - 1 && (mark[maxY + 1][col] & (byte)1) > 0) 
			maxY++;
		
		// A lone tile gives a horizontal segment across its full width at its centre line.
		if (maxX == minX && maxY == minY)					// 1-dlazdicovy segment
		{
			addSegment(minX*16, z*16 + 8, (maxX + 1)*16, z*16 + 8);
			return;
		}
		
		// From the centre of minX to the centre of maxX: tiles 2..4 in row 1 give (40, 24)-(72,
		// 24).
		if (maxX != minX)									// horizontal segment
			addSegment(minX*16 + 8, z*16 + 8, (maxX + 1)*16 - 8, z*16 + 8);
		
		if (maxY != minY)									// vertical segment
			addSegment(col*16 + 8, minY*16 + 8, col*16 + 8, (maxY + 1)*16 - 8);
	}

	// pretlacit pole	
	private void addSegment(int x1, int y1, int x2, int y2)
	{
		// Each call copies the array into one a slot longer and clears the old references.
		// Coordinates are cast to short.
		short[][] dup = new short[segments != null ? segments.length + 1 : 1][];
		if (segments != null)
		{
			for (int i = 0; i < segments.length; i++)
			{
				dup[i] = segments[i];
				segments[i] = null;
			}
		}
		dup[dup.length - 1] = new short[4];
		// Stores the end with the smaller x first, so (72, 24, 40, 24) becomes (40, 24, 72, 24);
		// when the x values are equal the given order is kept.
		dup[dup.length - 1][0] = (short)(x2 >= x1 ? x1 : x2);	// vzdy vo x1 dame mensi x
		dup[dup.length - 1][1] = (short)(x2 >= x1 ? y1 : y2); 
		dup[dup.length - 1][2] = (short)(x2 >= x1 ? x2 : x1);
		dup[dup.length - 1][3] = (short)(x2 >= x1 ? y2 : y1);
		segments = null;
		segments = dup;
	}
	
}// TileMap
