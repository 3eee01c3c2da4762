import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game itself: the layouts, the board and its deal, play, the end of a level and what a
// continue needs
public final class GameData
{
	/**
	 * Level numbers run 1 to 30; levelUnlocked and levelSeen index level n at n - 1.
	 */
	public static int currentLevel = 1;
	// The seconds the current level has been played
	public static int score;
	// 0: a single level started from the level select, 1: the campaign
	public static int playMode;
	public static boolean newGame;
	// levelUnlocked[i]: level i + 1 can be played from the level select;
	// levelSeen[i]: level i + 1 done in the campaign
	public static boolean[] levelUnlocked = new boolean[30];
	public static boolean[] levelSeen = new boolean[30];

	public static SpriteLayer layer;
	// The board's layer count
	public static int layerCount;
	public static int viewMode;
	public static boolean panelReady;
	public static boolean viewReady;
	// 1 while a level is being played
	public static int playState;

	// The play state a continue needs besides the board and the history:
	// the board of currentLevel is dealt (changeScreen(17) clears it until the next updateGame)
	public static boolean levelStarted;
	// the tile under the cursor
	public static int cursorTile;
	// the selected tile, -1 for none
	public static int selectedTile;
	// the tiles left on the board
	public static int tilesLeft;
	// the milliseconds of play not yet counted in score
	public static int pendingMillis;
	// Per tile, its face, plus 64 once it is removed
	public static byte[] tileStates;
	// The move history: a row per removed pair, its two tiles (the rest of the row is unused)
	public static int moveCount;
	public static int[][] moves;

	// The game left at the last exit, as GameCanvas.loadGame reads it
	public static int savedLevel;
	public static int savedTime;
	public static int savedMode;
	public static boolean savedStarted;
	public static int savedCursorTile;
	public static int savedSelectedTile;
	public static int savedTilesLeft;
	public static int savedMillis;
	public static byte[] savedTileStates;
	public static int savedMoveCount;
	public static int[][] savedMoves;
	public static boolean loadOk;

	public static boolean muteFlag;
	public static boolean hasProfile;

	// The layout: x, y and layer of each tile, in half-tile units
	private static final int[] tiles = new int[3 * 144];
	private static int tileCount;
	private static int viewWidth;
	private static int viewHeight;
	private static int panelImage;
	private static boolean panelCursor;
	private static boolean panelDisplay;
	private static long lastTime;
	private static final Random random = new Random();

	/* Takes the level's layout from /l: a block of lines a layout, blocks parted by an empty line;
	 * each character a place on a grid of whole tiles, its digit the number of tiles stacked there.
	 */
	public static void prepareLevel(final int level)
	{
		int count = 0;
		try
		{
			// Any failure while reading, a missing resource included, is caught below, and the
			// tiles read before it are kept.
			final InputStream in = GameData.class.getResourceAsStream("/l");
			// Blocks count from 1, so level n is the nth block.
			int block = 1;
			int col = 0;
			int row = 0;
			int c;
			while ((c = in.read()) != -1)
			{
				// A line break after characters ends a row. One on an empty row ends the block,
				// counting once for a run of empty lines or for empty lines at the start.
				if (c != '\n')
				{
					// Only the wanted block adds tiles, but every character takes a column. A
					// character below '1' adds no tile.
					for (int z = 0; block == level && z < c - '0'; z++)
					{
						// A grid place becomes half-tile units: column 3, row 1 gives x 6, y 2. z
						// is the stack height from 0.
						tiles[count++] = col * 2;
						tiles[count++] = row * 2;
						tiles[count++] = z;
					}
					col++;
				}
				else if (col > 0)
				{
					row++;
					col = 0;
				}
				else if (row > 0)
				{
					block++;
					row = 0;
				}
			}
			in.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		// Three ints a tile. Past 144 tiles the store throws after count went on to 433, which
		// still gives 144 here.
		tileCount = count / 3;
	}

	public static void setViewSize(final int width, final int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	// Builds the layer of the prepared layout, centred in the view, and deals it
	public static void resetGame()
	{
		final int columns = GameConstants.faceColumns[0];
		int maxX = 0;
		int maxY = 0;
		layerCount = 0;
		// layerCount is one more than the highest z, since z counts from 0.
		for (int i = 0; i < tileCount * 3; i += 3)
		{
			maxX = Math.max(maxX, tiles[i]);
			maxY = Math.max(maxY, tiles[i + 1]);
			layerCount = Math.max(layerCount, tiles[i + 2] + 1);
		}

		// A tile is a cell of the face sheet; each layer lies 3 pixels up and left of the one under it
		layer = new SpriteLayer(tileCount, viewWidth, viewHeight);
		final Image faces = GameCanvas.getImage(10);
		layer.configure(maxX + 1, maxY + 1, layerCount, faces.getWidth() / columns, faces.getHeight() / GameConstants.faceRows, 6);
		for (int i = 0; i < tileCount; i++)
		{
			layer.addSprite(0, new int[] {tiles[i * 3], tiles[i * 3 + 1], tiles[i * 3 + 2]}, columns);
		}
		layer.groupByLayer();
		layer.relayout(0, true);

		deal();
	}

	/* Deals the faces in pairs onto tiles that are free together while the board is taken apart,
	 * so that taking the pairs away in that order clears it; a deal that gets stuck starts again.
	 * Two pairs in turn share a face, so a face can lie on four tiles.
	 */
	private static void deal()
	{
		final Sprite[] s = layer.sprites;
		final int[] free = new int[s.length];
		int left;
		do
		{
			left = s.length;
			enableAll();
			int count;
			// Tiles taken away are marked disabled, so isFree sees the board as taken apart. Fewer
			// than two free tiles with tiles left means the deal is stuck, and the outer loop
			// deals again from the start.
			while (left > 0 && (count = freeTiles(free)) >= 2)
			{
				final int a = free[random.nextInt(count)];
				int b;
				do
				{
					// count is at least 2 here, so a different free tile is always found.
					b = free[random.nextInt(count)];
				}
				while (b == a);

				// The face follows the pair order: tiles taken so far divided by 4, so pairs 0 and
				// 1 get face 0 and pairs 2 and 3 face 1. With 12 tiles and 8 left the face is 1.
				// Past the last face it wraps to 0.
				s[a].frame = (s.length - left) / 4 % (GameConstants.faceColumns[0] * GameConstants.faceRows);
				s[b].frame = s[a].frame;
				s[a].enabled = false;
				s[b].enabled = false;
				left -= 2;
			}
		}
		while (left > 0);
		// The deal only marks tiles, so putting them all back leaves the full board with its
		// faces.
		enableAll();
	}

	private static void enableAll()
	{
		for (int i = 0; i < layer.sprites.length; i++)
		{
			layer.sprites[i].enabled = true;
		}
	}

	// A tile is free when no tile of a higher layer lies on it and its left or its right side is open
	private static boolean isFree(final int tile)
	{
		final Sprite[] s = layer.sprites;
		final int[] c = s[tile].coords;
		boolean left = false;
		boolean right = false;
		for (int i = 0; i < s.length; i++)
		{
			final int[] d = s[i].coords;
			final int dx = d[0] - c[0];
			// Removed tiles count as gone, which lets the deal free the tiles under them. Tiles a
			// whole row apart (2 half units) never touch.
			if (i == tile || !s[i].enabled || Math.abs(d[1] - c[1]) >= 2)
			{
				continue;
			}
			// A higher tile covers this one when it overlaps by any part, even half a tile across.
			if (d[2] > c[2] && Math.abs(dx) < 2)
			{
				return false;
			}
			// On the same layer only a neighbour exactly one tile across closes a side. One offset
			// by half a tile closes neither.
			if (d[2] == c[2])
			{
				left |= dx == -2;
				right |= dx == 2;
			}
		}
		return !left || !right;
	}

	// Puts the free tiles on the board in out; returns their count
	private static int freeTiles(final int[] out)
	{
		int count = 0;
		for (int i = 0; i < layer.sprites.length; i++)
		{
			if (layer.sprites[i].enabled && isFree(i))
			{
				out[count++] = i;
			}
		}
		return count;
	}

	private static boolean hasMove()
	{
		final int[] free = new int[layer.sprites.length];
		final int count = freeTiles(free);
		for (int i = 0; i < count; i++)
		{
			for (int j = i + 1; j < count; j++)
			{
				if (layer.sprites[free[i]].frame == layer.sprites[free[j]].frame)
				{
					return true;
				}
			}
		}
		return false;
	}

	// What the view shows: the image behind the board, the cursor and the game's display
	public static void showPanel(final int image, final boolean cursor, final boolean display)
	{
		panelImage = image;
		panelCursor = cursor;
		panelDisplay = display;
	}

	// 17: start currentLevel on the next updateGame, from the loaded game when there is one;
	// 16: back to the game in progress. The clock goes on from the next frame.
	public static void changeScreen(final int screen)
	{
		if (screen == 17)
		{
			levelStarted = false;
			playState = 0;
		}
		// With lastTime 0 the next frame starts the clock afresh, so time off the game screen is
		// not counted. pendingMillis is kept.
		lastTime = 0L;
	}

	private static void startLevel()
	{
		prepareLevel(currentLevel);
		// The board is laid out for a fixed 240 by 320 view.
		setViewSize(240, 320);
		resetGame();
		showPanel(GameCanvas.backgroundImage, true, true);

		final Sprite[] s = layer.sprites;
		tileStates = new byte[s.length];
		// There is room for one history row per pair the board can lose.
		moves = new int[s.length / 2][];
		if (loadOk)
		{
			// A loaded game is used once; later starts deal afresh.
			loadOk = false;
			score = savedTime;
			playMode = savedMode;
			for (int i = 0; i < s.length; i++)
			{
				// The low six bits are the face and 64 marks a removed tile, so faces must stay
				// below 64.
				s[i].frame = savedTileStates[i] & 63;
				s[i].enabled = savedTileStates[i] < 64;
			}
			for (int i = 0; i < savedMoveCount; i++)
			{
				// The saved rows themselves go into the history, not copies.
				moves[i] = savedMoves[i];
			}
			moveCount = savedMoveCount;
			levelStarted = savedStarted;
			cursorTile = savedCursorTile;
			selectedTile = savedSelectedTile;
			tilesLeft = savedTilesLeft;
			pendingMillis = savedMillis;
		}
		else
		{
			score = 0;
			pendingMillis = 0;
			moveCount = 0;
			tilesLeft = s.length;
			selectedTile = -1;
			cursorTile = 0;
			// The cursor goes to the free tile nearest tile 0, which is tile 0 itself when it is
			// free.
			moveCursor(0, 0);
			levelStarted = true;
		}
		// Every tile goes through place, so the layer and tileStates match the enabled flags,
		// whether the board was dealt or loaded.
		for (int i = 0; i < s.length; i++)
		{
			place(i, s[i].enabled);
		}
		playState = 1;
	}

	// Puts a tile on the board or takes it away, and keeps its save byte
	private static void place(final int tile, final boolean on)
	{
		if (on)
		{
			layer.enableSprite(tile);
		}
		else
		{
			layer.disableSprite(tile);
		}
		tileStates[tile] = (byte) (layer.sprites[tile].frame + (on ? 0 : 64));
	}

	public static void updateGame()
	{
		if (!levelStarted)
		{
			startLevel();
		}

		final long now = System.currentTimeMillis();
		// No time is counted on the first frame after a start or a screen change. Milliseconds
		// carry over: 700 pending plus 450 elapsed adds 1 second and keeps 150.
		if (lastTime != 0L)
		{
			pendingMillis += (int) (now - lastTime);
			score += pendingMillis / 1000;
			pendingMillis %= 1000;
		}
		lastTime = now;

		layer.drawLayers(GameCanvas.targetGraphics, GameCanvas.getImage(10), GameCanvas.getImage(panelImage), GameCanvas.getImage(9), 0, layerCount, true);
		if (panelCursor)
		{
			// The selection gets two rings inside the tile, the cursor two just outside it (insets
			// -2 and -1).
			markTile(selectedTile, 0xB36B01, 0, 2);
			markTile(cursorTile, 0xFFFFFF, -2, 0);
		}
		if (panelDisplay)
		{
			GameCanvas.drawTextAt(0, 31, 4, 4, 0);
			GameCanvas.drawNumber(0, currentLevel, 8 + GameCanvas.textWidth(0, 31), 4, 0);
			// The time ends 4 pixels from the right of the 240-wide view, with its label just left
			// of it.
			final int x = 236 - timeWidth();
			GameCanvas.drawTextAt(0, 30, x - 4, 4, 2);
			drawTime(x, 4, score);

			GameCanvas.drawTextAt(0, 25, 4, 318, 8);
			GameCanvas.drawTextAt(0, 26, 236, 318, 10);
			GameCanvas.drawTextAt(0, 27, 116, 318, 10);
			GameCanvas.drawNumber(0, tilesLeft, 124, 318, 8);
		}
	}

	// Draws a frame round a tile on the board, from the given inset to the next
	private static void markTile(final int tile, final int color, final int from, final int to)
	{
		if (tile < 0 || !layer.sprites[tile].enabled)
		{
			return;
		}
		final Sprite s = layer.sprites[tile];
		final Graphics g = GameCanvas.targetGraphics;
		g.setColor(color);
		for (int i = from; i < to; i++)
		{
			// coords[0] is in half tiles, hence half a tile width per unit.
			g.drawRect(layer.originX + s.coords[0] * (s.width / 2) - s.margin / 2 + i, layer.originY + s.y + i, s.width - 1 - i * 2, s.height - 1 - i * 2);
		}
	}

	// Digits are 12 pixels wide, as GameCanvas lays them out
	private static int timeWidth()
	{
		// Six digits and two separators, for hours, minutes and seconds.
		return 6 * 12 + 2 * GameCanvas.textWidth(0, 29);
	}

	// Draws seconds as hours, minutes and seconds of two digits each, as GameCanvas.drawTimer does
	private static void drawTime(int x, final int y, final int time)
	{
		// 3725 seconds gives 01, 02, 05. Hours above 99 print three digits and run past timeWidth.
		final int[] parts = {time / 3600, time / 60 % 60, time % 60};
		for (int i = 0; i < 3; i++)
		{
			if (parts[i] < 10)
			{
				// Values under 10 get a leading 0.
				GameCanvas.drawNumber(0, 0, x, y, 0);
				x += 12;
			}
			GameCanvas.drawNumber(0, parts[i], x, y, 0);
			x += 12 * ("" + parts[i]).length();
			if (i < 2)
			{
				GameCanvas.drawTextAt(0, 29, x, y, 0);
				x += GameCanvas.textWidth(0, 29);
			}
		}
	}

	// The end-of-level dialogs show the time the level took, under their text
	public static void drawLevelTime(final int x, final int y, final boolean centred)
	{
		// Centring uses half the 240-pixel view.
		drawTime(centred ? x + 120 - timeWidth() / 2 : x, y, score);
	}

	public static void drawCampaignTime(final int x, final int y, final boolean centred)
	{
		drawLevelTime(x, y, centred);
	}

	public static void gameKey(final int key)
	{
		if (playState != 1)
		{
			return;
		}
		// The left soft key takes back the last removed pair
		if (key == -6)
		{
			if (moveCount > 0)
			{
				// The history is a stack: the last pair goes back on, and the cursor sits on its
				// second tile.
				final int[] row = moves[--moveCount];
				tilesLeft += 2;
				place(row[0], true);
				place(row[1], true);
				selectedTile = -1;
				cursorTile = row[1];
			}
			return;
		}

		switch (GameCanvas.instance.getGameAction(key))
		{
			case Canvas.UP:
				moveCursor(0, -1);
				return;
			case Canvas.DOWN:
				moveCursor(0, 1);
				return;
			case Canvas.LEFT:
				moveCursor(-1, 0);
				return;
			case Canvas.RIGHT:
				moveCursor(1, 0);
				return;
			case Canvas.FIRE:
				pick();
				return;
			default:
				return;
		}
	}

	// Moves the cursor to the nearest free tile that way, or to the nearest free tile at all when
	// no way is given; sideways distance counts twice
	private static void moveCursor(final int dx, final int dy)
	{
		final Sprite[] s = layer.sprites;
		final int[] c = s[cursorTile].coords;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < s.length; i++)
		{
			final int x = s[i].coords[0] - c[0];
			final int y = s[i].coords[1] - c[1];
			// Along a direction the sideways offset counts again. Going right, a tile 2 across and
			// 2 down scores 2+2+2 = 6, against 4 for a tile 4 straight across.
			final int distance = Math.abs(x) + Math.abs(y) + Math.abs(dx * y) + Math.abs(dy * x);
			// Only tiles strictly ahead count. With no direction any tile counts, the cursor's own
			// at distance 0. Ties keep the lowest index, and with none found the cursor stays.
			if (s[i].enabled && (dx == 0 && dy == 0 || x * dx + y * dy > 0) && distance < best && isFree(i))
			{
				best = distance;
				cursorTile = i;
			}
		}
	}

	// Select: picks the free tile under the cursor; a second one of the same face takes both away,
	// one of another face is picked instead, the picked one again is dropped
	private static void pick()
	{
		final Sprite[] s = layer.sprites;
		// Select does nothing on a removed or closed tile.
		if (!s[cursorTile].enabled || !isFree(cursorTile))
		{
			return;
		}
		if (selectedTile == cursorTile)
		{
			selectedTile = -1;
		}
		else if (selectedTile >= 0 && s[selectedTile].frame == s[cursorTile].frame)
		{
			// Only the first two fields of the row are used.
			moves[moveCount++] = new int[] {selectedTile, cursorTile, 0, 0, 0, 0, 0, 0};
			tilesLeft -= 2;
			place(selectedTile, false);
			place(cursorTile, false);
			selectedTile = -1;
			GameControl.playSound(1);
			// Both tiles left the board, so the cursor moves to the nearest free tile.
			moveCursor(0, 0);
		}
		else
		{
			selectedTile = cursorTile;
		}
	}

	// Ends the level when the board is cleared or no two free tiles share a face
	public static void checkLevelEnd()
	{
		if (playState != 1)
		{
			return;
		}
		if (tilesLeft == 0)
		{
			GameControl.playSound(2);
			if (playMode == 0)
			{
				// levelUnlocked[currentLevel] is the next level; level 30 has none.
				if (currentLevel < 30)
				{
					levelUnlocked[currentLevel] = true;
				}
				final int best = GameCanvas.bestTimes[currentLevel - 1];
				// A best time of 0 means none is recorded yet.
				GameCanvas.newBestTime = best == 0 || score < best;
				GameCanvas.levelDone = !GameCanvas.newBestTime;
			}
			else
			{
				levelSeen[currentLevel - 1] = true;
				if (currentLevel < 30)
				{
					levelUnlocked[currentLevel] = true;
					currentLevel++;
					GameCanvas.nextLevel = true;
				}
				else
				{
					GameCanvas.levelDone = true;
				}
			}
		}
		else if (!hasMove())
		{
			GameCanvas.noMoves = true;
		}
		else
		{
			return;
		}
		// playState 0 stops keys and further checks until the next level starts.
		playState = 0;
		GameCanvas.nextState = 209;
	}
}
