import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	
	// Map dimensions
	int columns;
	int rows;
	int tileWidth;
	int tileHeight;
	int tilesPerRow;
	int tilesPerColumn;

	// Map data
	byte[] tiles;

	// View
	int offsetX;
	int offsetY;

	// View dimensions
	int viewWidth;
	int viewHeight;

	// Other
	boolean dirty;

	// Constructor
	public TileMap( int columns, int rows, Image tileset, int tileWidth, int tileHeight, byte[] tiles, int viewWidth, int viewHeight ) {

		// Cache references to data
		this.tileset   = tileset;
		this.columns   = columns;
		this.rows      = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		// Create data if none is supplied
		if( tiles == null ) tiles = new byte[rows * this.columns];

		this.tiles = tiles;

		// Assumes no gutter or padding
		tilesPerRow = tileset.getWidth() / tileWidth;
		tilesPerColumn = tileset.getHeight() / tileHeight;

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	short[] shortBuffer;
	Image tileset;

	// Tile values are offset from 1 (ie. 0 is empty)
	public void setTile( int x, int y, int tile ) {
		tiles[ y * columns + x ] = (byte)tile;
	}

	public void setOffset( int x, int y ) {
		this.offsetX = x;
		this.offsetY = y;
	}

	// Draw tilemap, clipping each tile out of the tileset image
	public void drawMap( Graphics g ) {

		try {
			// Setup
			int w = this.viewWidth;
			int h = this.viewHeight;
			int x = offsetX;
			int y = offsetY;
			// Offsets move the map, so a negative offset scrolls right: offsetX -40 with 16-pixel
			// tiles gives column 2, and Java's signed % gives curX -8, half a tile off-screen.
			int curCol = -x / tileWidth;
			int startRow = -y / tileHeight;
			int row = startRow;
			int curX = x % tileWidth;
			int curY = y % tileHeight;

			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

			// Draw until reach bottom of viewport or bottom of map
			// Checks for: end of viewport (curY < h), end of map (row < rows)
			while( curY < h && row < rows ) {

				if( row >= 0 ) {

					int col = curCol;
					int curX2 = curX;

					// Draw until reach right of viewport or end of map
					while( curX2 < w && col < columns ) {

						// Positive offsets give negative columns, which are skipped, not read.
						if( col >= 0 ) {

							// Masking reads the byte as 0 to 255, so tile values above 127 survive
							// the signed cast in setTile.
							int tile = tiles[ row * columns + col ] & 0xff;
							tile -= 1; // because tiles offset from 1 (0 is empty) whereas image tile strip offset from 0

							if( tile != -1 ) {

								// Clipping to one cell lets drawImage shift the whole tileset so
								// only the wanted tile shows.
								g.setClip(curX2, curY, tileWidth, tileHeight);
								g.drawImage( tileset, // image
														 curX2 - (tile % tilesPerRow) * tileWidth,
														 curY - (tile / tilesPerRow) * tileHeight,
														 Graphics.LEFT | Graphics.TOP );
							}
						}

						curX2 += tileWidth;
						col++;
					}

				}

				curY += tileHeight;
				row++;
			}

			// Restores the caller's clip changed per tile above.
			g.setClip(cx, cy, cw, ch);
		} catch( Exception e ) { }
	}

}
