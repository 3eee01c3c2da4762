/*
 * Drives the whole application on one full-screen canvas: it rebuilds packed images, fonts, texts
 * and sprite frames from a data resource, runs the splash and sound prompt, menus, level select,
 * name entry and exit screens, and hands game play to GameData. The constructor starts a worker
 * thread whose run loads everything and then keeps forcing repaints; each paint calls tick, which
 * runs one deferred command, applies one pending state change, or paints the current state. Key
 * presses are mapped to game actions and dispatched by curState, mostly by setting nextState or
 * calling runCommand. All state is static and shared, and every draw helper writes through
 * targetGraphics, which points at the screen, the 240x320 back buffer or an offscreen preview
 * image.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
	// Record store names
	private static final String RMS_REVISIT = "MJ3D_SV_3721150";
	/**
	 * Holds sound and vibration flags, the best name and time of each of the 30 levels, the typed
	 * initials and the unlock and seen flags, in the order saveProgress writes them.
	 */
	private static final String RMS_SETTINGS = "MJ3D_ST_3721150";

	// PNG signature, chunk types and the closing IEND CRC used to rebuild packed images
	private static final int PNG_HEADER_0 = 0x89504E47;
	private static final int PNG_HEADER_1 = 0x0D0A1A0A;
	private static final int PNG_CHUNK_META = 0x49484452;
	private static final int PNG_CHUNK_PALETTE = 0x504C5445;
	private static final int PNG_CHUNK_TRANSPARENCY = 0x74524E53;
	private static final int PNG_CHUNK_IMAGE = 0x49444154;
	private static final int PNG_CHUNK_END = 0x49454E44;
	private static final int PNG_END_CRC = 0xAE426082;

	/**
	 * Default for timeoutMs: each splash step pushes nextDeadline to now plus this period, and
	 * tickFrame and waitForSplash only move on once it has passed.
	 */
	private static final long TIME_CHECKING_PERIOD_MS = 3000L;

	public static Graphics screenGraphics;
	/**
	 * Where every private draw helper paints; switched by setScreenTarget, setBufferTarget and
	 * setOffscreenTarget, so a helper called after the wrong switch draws to the wrong surface.
	 */
	public static Graphics targetGraphics;
	/**
	 * Persistent menu background: panels and list rows are drawn here once and blitted to the
	 * screen by drawBuffer on each paint, so only moving parts are redrawn per frame.
	 */
	public static final Image backBuffer = Image.createImage(240, 320);
	public static final Graphics bufferGraphics = backBuffer.getGraphics();
	public static Graphics offscreenGraphics;

	/**
	 * Sprite part tables filled by loadFrames, all indexed by part id: source image number, source
	 * rectangle, and the transform passed to drawRegion.
	 */
	public static byte[] partImage;
	public static byte[] partSrcX;
	public static byte[] partSrcY;
	public static byte[] partW;
	public static byte[] partH;
	public static short[] partFlags;
	/**
	 * Per frame id, the index in frameParts where that frame's list of parts begins.
	 */
	public static short[] frameStart;
	public static byte[] partOffX;
	public static byte[] partOffY;
	/**
	 * Concatenated part lists, each ended by a negative id; partOffX and partOffY run parallel to
	 * it and give each entry's offset from the frame origin.
	 */
	public static short[] frameParts;
	/**
	 * Indexed by resource number; slot n holds the image read from resource /i followed by n, or
	 * null when not loaded or dropped by unloadImage.
	 */
	public static Image[] imageCache = new Image[100];
	/**
	 * Shift per alignment style used by negShift: style 0 shifts by 31, which turns any
	 * non-negative size into 0, style 1 halves it and style 2 keeps it whole.
	 */
	private static final int[] shiftFlags = {31, 1, 0};

	/**
	 * Text id t occupies textData from textOffsets[t] up to, but not including, textOffsets[t +
	 * 1]; each byte is a glyph index or a negative control code.
	 */
	public static short[] textOffsets;
	public static byte[] textData;

	/**
	 * Font tables with one slot, index 0, filled once by loadGlyphs: per glyph source x, y and
	 * width, plus the font's height, default advance, spacing and glyph sheet.
	 */
	private static final short[][] glyphSrcX = new short[1][];
	private static final short[][] glyphSrcY = new short[1][];
	private static final byte[][] glyphSrcW = new byte[1][];
	private static final byte[] glyphOffset = new byte[1];
	private static final byte[] glyphAdvance = new byte[1];
	private static final byte[] glyphSpacing = new byte[1];
	private static final Image[] glyphImages = new Image[1];

	private static final int[] tokenNums = {20, 17, 24, 0, 6, 3, 10, 0, 36, 33, 40};

	public static byte[] appIdent;
	public static String siteUrl;
	/**
	 * Time after which tickFrame or waitForSplash lets the splash move on; paintSplash pushes it
	 * forward on most repaints.
	 */
	public static long nextDeadline;
	public static long timeoutMs = TIME_CHECKING_PERIOD_MS;
	/**
	 * Splash step read and advanced by paintSplash, tickFrame and waitForSplash; it starts at 8,
	 * which only paints white, until loadStartScreens sets 0.
	 */
	private static int loadPhase = 8;
	public static int frameCounter = 0;

	/**
	 * While set, runGame skips updates and the only key that matters in the game is the right soft
	 * key, which clears it.
	 */
	public static boolean busy;
	/**
	 * Set on entering state 101 and cleared by the start menu, dialogs and command 204; saveGame
	 * writes nothing while it is clear, and command 205 uses it to choose between reentering the
	 * current game and loading the saved one.
	 */
	public static boolean canSave;
	/**
	 * Level preview images for the level select slide: curFrame is the newest preview and
	 * prevFrame the one it slides in over.
	 */
	public static Image prevFrame;
	public static Image curFrame;
	public static boolean needsSnapshot;
	public static boolean sliding;
	public static boolean resetTimer;
	public static long startTime;
	public static int hours;
	public static int minutes;
	public static int seconds;

	public static int menuCount;
	public static int[][] menuItems;

	public static int menuTop;
	public static int menuY;
	public static int menuBottom;
	public static int menuRow;
	public static int menuYHint;
	public static int centerX;
	public static int menuRowHeight;
	public static int listHeight;
	public static int menuOrgY;
	public static int optionsX;
	public static int footY;

	/**
	 * Dialog flags read by updateMenu in this order of priority: new best time, level done, next
	 * level, no moves; with none set the reset-times dialog is shown.
	 */
	public static boolean newBestTime = false;
	public static boolean levelDone = false;
	public static boolean nextLevel = false;
	public static boolean noMoves = false;
	/**
	 * Background number saved with the game; entering states 125 to 127 cycles it through 12, 13
	 * and 14.
	 */
	public static int backgroundImage;
	public static boolean levelEndCheck;

	// Per menu kind (menuSpec[0]): how its rows are listed, and their anchor, font, step and offset
	public static final byte[] listModes = {1, 1, 2, 2, 1, 2};
	public static final byte[] rowAnchors = {1, 0, 0, 1, 1, 1};
	public static final byte[] rowFonts = {0, 0, 0, 0, 0, 0};
	public static final byte[] rowSteps = {14, 14, 14, 14, 14, 14};
	public static final byte[] rowOffsets = {0, 0, 0, 0, 0, 0};

	/**
	 * List layout values set by updateMenu and reused by row, scroll and slot drawing; several of
	 * them take other meanings in name entry and level select, as noted there.
	 */
	public static boolean scrollable;
	public static boolean scrolling;
	public static int listMode;
	public static int rowStep;
	public static int rowOffset;
	public static int itemHeight;
	public static int gapSize;
	public static int panelHeight;
	public static int scrollX;
	public static int rowAnchor;
	public static int listTop;
	public static int rowFont;

	// Menu layout: [0] kind, [1] title, [2] left key, [3] right key, [4] selection, [5] back action,
	// then the item texts followed by their actions
	public static short[] menuSpec;
	/**
	 * Bit n set means row n is not drawn and the selection skips it; cleared at every state change
	 * by advanceState and rebuilt per state.
	 */
	public static int hiddenMask;
	public static int itemCount;
	/**
	 * Index of the first visible row; in name entry it is the cursor position in the character
	 * grid instead.
	 */
	public static int scrollPos;
	/**
	 * Rows that fit on screen; in the sliding menus 120 and 121 it holds the previous selection so
	 * paintMain can slide it out.
	 */
	public static int visibleCount;
	/**
	 * Selection forced on the next updateMenu call, then reset to -1 so it applies only once.
	 */
	public static int pendingSel = -1;
	private static long nextRepeat;
	/**
	 * Start time of the current slide; setting it to 0 makes the elapsed time huge, so lerp ends
	 * the slide at once.
	 */
	public static long animStart;

	/**
	 * Initials being typed in name entry, limited by pixel width rather than by count; the first
	 * typedLength bytes are valid.
	 */
	public static final byte[] typedName = new byte[30];
	public static int typedLength;
	public static int saveSlot = -1;
	/**
	 * One best name, name length and time in seconds per level, indexed by level minus one.
	 */
	public static final byte[][] bestNames = new byte[30][30];
	public static final byte[] bestNameLengths = new byte[30];
	public static final int[] bestTimes = new int[30];

	/**
	 * Byte range that splitLines wraps into lines; updateMenu points it at a text inside textData.
	 */
	public static byte[] textBuf;
	public static int textStart;
	public static int textEnd;

	/**
	 * Offsets in textBuf where each wrapped line starts, with one extra entry marking the end, so
	 * line n spans lineStarts[n] to lineStarts[n + 1] - 1.
	 */
	private static final int[] lineStarts = new int[100];
	/**
	 * Line number at which each page mark starts a page, filled by splitLines; the first pageCount
	 * entries are valid.
	 */
	private static final int[] pageStarts = new int[10];
	private static int pageCount;

	/**
	 * Current screen: 100 splash and sound prompt, 101 game, 102 name entry, 120 to 124 table
	 * menus, 125 level select, 126 and 127 level intro, 128 dialog, 130 exit screen.
	 */
	public static int curState = 100;
	/**
	 * State requested for the next tick, 0 for none; values of 200 or more are commands that tick
	 * defers through pendingCmd.
	 */
	public static int nextState = 0;
	public static int pendingCmd = 0;

	/**
	 * Main menu: six header entries followed by equal halves give itemCount (20 - 6) >> 1 = 7, so
	 * texts are entries 6 to 12 and actions 13 to 19; item 0 runs 205 and item 5 runs 211.
	 */
	private static final short[] mainMenuSpec = {0, 1, 15, 0, 0, 0, 2, 3, 4, 5, 6, 44, 7, 205, 121, 122, 124, 123, 211, 8};
	/**
	 * Start menu, shown as a slide selector in state 121: texts 31, 9, 8 and 10 run commands 10
	 * and 9, then 206 and state 120; countLevels may hide item 0.
	 */
	private static final short[] startMenuSpec = {4, 3, 15, 16, 0, 0, 31, 9, 8, 10, 10, 9, 206, 120};
	/**
	 * Settings menu: its back action is command 4, and its three items open dialog state 128 or
	 * run commands 2 and 1.
	 */
	private static final short[] settingsMenuSpec = {1, 4, 15, 16, 0, 4, 41, 11, 12, 128, 2, 1};
	/**
	 * Help and about pages are kinds 3 and 2, whose list mode 2 wraps text menuSpec[6] into lines
	 * instead of listing items.
	 */
	private static final short[] helpMenuSpec = {3, 6, 0, 16, 0, 120, 17};
	private static final short[] aboutMenuSpec = {2, 5, 0, 16, 0, 120, 19};
	/**
	 * Single-text dialogs of kind 3; updateMenu chooses among them by the dialog flags.
	 */
	public static final short[] newBestDialog = {3, 36, 28, 16, 7, 206, 32};
	public static final short[] levelDoneDialog = {3, 36, 0, 16, 0, 206, 33};
	public static final short[] nextLevelDialog = {3, 36, 0, 42, 0, 9, 33};
	public static final short[] noMovesDialog = {3, 36, 0, 16, 0, 208, 34};
	public static final short[] resetTimesDialog = {3, 36, 39, 40, 11, 122, 43};
	/**
	 * Indexed by state minus 120 for states 120 to 124.
	 */
	public static short[][] menuTable = {mainMenuSpec, startMenuSpec, settingsMenuSpec, helpMenuSpec, aboutMenuSpec};

	/**
	 * Set when a setting is toggled; command 4 then saves progress before returning to the main
	 * menu, and entering state 122 clears it.
	 */
	private static boolean waitingSave;
	/**
	 * Keeps the menu music from restarting on each menu change; cleared when the game or level
	 * select stops sound.
	 */
	private static boolean musicStarted;
	public static boolean hasSave;

	public static int pressedMask;
	public static int maxLevel;

	public static boolean soundOn = true;
	public static boolean vibrateOn = true;
	private static final boolean[] muteFlag = {false, false, false};
	private static final int[] soundLoaded = {0, 0, 0};
	/**
	 * Vibration length in milliseconds per sound id; id 0 does not vibrate.
	 */
	private static final int[] vibrateMs = {0, 250, 250};
	private static final Player[] players = new Player[3];
	/**
	 * Id of the sound last started, or -1 after stopSound.
	 */
	private static int currentSound;

	public static GameCanvas instance;
	/**
	 * Set by checkSiteUrl in the constructor; without it, advanceState hides main menu item 5.
	 */
	public static boolean hasSiteUrl;
	/**
	 * Handshake with paint: repaintAndWait clears it and paint sets it when done.
	 */
	public static boolean frameDone;
	/**
	 * Task number picked up by the next run call; 0 means none queued.
	 */
	public static int pendingTask = 0;
	/**
	 * Action bits released since the last paint; paint removes them from pressedMask only after
	 * tick, so a key pressed and released within one frame is still seen as held once.
	 */
	public static int releasedMask;

	/**
	 * The clip is reset to the full screen on each switch because Graphics keeps its clip between
	 * uses, and scrolling or preview drawing may have narrowed it.
	 */
	public static final void setScreenTarget()
	{
		targetGraphics = screenGraphics;
		setClip(0, 0, 240, 320);
	}

	public static final void setBufferTarget()
	{
		targetGraphics = bufferGraphics;
		setClip(0, 0, 240, 320);
	}

	/**
	 * Leaves the clip as it is; used only while paintTransition draws into the preview image.
	 */
	private static void setOffscreenTarget()
	{
		targetGraphics = offscreenGraphics;
	}

	public static final void drawBuffer(int x, int y)
	{
		targetGraphics.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads three counted blocks: part tables, frame start indexes, then frame part lists with
	 * offsets. An error stops reading and keeps the arrays read so far.
	 */
	private static void loadFrames(final DataInputStream dis)
	{
		try
		{
			short i = dis.readShort();
			System.out.println(i + " subs.");
			partImage = readBytes(dis, i);
			partSrcX = readBytes(dis, i);
			partSrcY = readBytes(dis, i);
			partW = readBytes(dis, i);
			partH = readBytes(dis, i);
			partFlags = readShorts(dis, i);

			i = dis.readShort();
			System.out.println(i + " frames.");
			frameStart = readShorts(dis, i);

			i = dis.readShort();
			System.out.println(i + " parts.");
			frameParts = readShorts(dis, i);
			partOffX = readBytes(dis, i);
			partOffY = readBytes(dis, i);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads only when the slot is empty; a failed load is printed and leaves the slot null.
	 */
	public static final void loadImage(final int res)
	{
		try
		{
			if (imageCache[res] == null)
			{
				imageCache[res] = Image.createImage("/i" + res);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies one stored chunk into the PNG stream. A stored length of -1 means the chunk is absent
	 * and nothing is written; otherwise the length and type are written back in front of data and
	 * CRC, which are copied as stored. Lengths are 16-bit, so a chunk holds at most 32767 bytes
	 * here.
	 */
	private static final void copyChunk(DataInputStream dis, DataOutputStream dos, final int type) throws Exception
	{
		int len;
		if ((len = dis.readShort()) == -1) return;
		// chunk data plus its CRC
		final byte[] buf = new byte[len + 4];
		dis.readFully(buf);
		dos.writeInt(len);
		dos.writeInt(type);
		dos.write(buf);
	}

	// Rebuilds a PNG file from the stripped chunk data in the resource stream
	private static final Image buildImage(final DataInputStream dis) throws Exception
	{
		// Chunks go out in PNG order: signature, header, palette, transparency, then one image
		// data chunk.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(PNG_HEADER_0);
		dos.writeInt(PNG_HEADER_1);
		copyChunk(dis, dos, PNG_CHUNK_META);
		copyChunk(dis, dos, PNG_CHUNK_PALETTE);
		copyChunk(dis, dos, PNG_CHUNK_TRANSPARENCY);
		copyChunk(dis, dos, PNG_CHUNK_IMAGE);
		// Closing IEND chunk: zero length, its type and its fixed CRC, since IEND carries no data.
		dos.writeInt(0);
		dos.writeInt(PNG_CHUNK_END);
		dos.writeInt(PNG_END_CRC);
		System.gc();

		return Image.createImage(baos.toByteArray(), 0, baos.size());
	}

	/**
	 * Drops the cached reference and asks for a collection, so the next getImage or loadImage
	 * reads the resource again.
	 */
	private static void unloadImage(final int res)
	{
		imageCache[res] = null;
		System.gc();
	}

	/**
	 * Loads on first use; callers still get null if the load failed.
	 */
	public static Image getImage(final int res)
	{
		if (imageCache[res] == null)
		{
			loadImage(res);
		}

		return imageCache[res];
	}

	/**
	 * Draws straight from the cache, so the image must already be loaded.
	 */
	private static void drawImageAt(int res, int x, int y, int anchor)
	{
		targetGraphics.drawImage(imageCache[res], x, y, anchor);
	}

	private static int imageHeight(final int res)
	{
		return imageCache[res].getHeight();
	}

	private static void drawImageOrigin(int res)
	{
		targetGraphics.drawImage(imageCache[res], 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Offset that aligns a size by style. Example: a 100 px text with style 1 gives -(100 >>> 1) =
	 * -50, centring it on x; style 2 gives -100, putting its right edge on x; style 0 gives 0.
	 */
	private static int negShift(final int style, final int len)
	{
		return -(len >>> shiftFlags[style]);
	}

	/**
	 * Walks the part list from frameStart[frameId] until a negative id and draws each part's
	 * source region, with its transform, at the frame origin plus that entry's offset; part images
	 * load lazily through getImage.
	 */
	private static void drawFrame(final int frameId, final int x, final int y)
	{
		int i = frameStart[frameId];
		int j;
		while ((j = frameParts[i]) >= 0)
		{
			targetGraphics.drawRegion(getImage(partImage[j]), partSrcX[j], partSrcY[j], partW[j], partH[j], partFlags[j], x + partOffX[i], y + partOffY[i], Graphics.TOP | Graphics.LEFT);
			i++;
		}
	}

	private static void setClip(final int x, final int y, final int width, final int height)
	{
		targetGraphics.setClip(x, y, width, height);
	}

	private static void setColor(final int rgb)
	{
		targetGraphics.setColor(rgb);
	}

	private static void fillRect(final int x, final int y, final int width, final int height)
	{
		targetGraphics.fillRect(x, y, width, height);
	}

	private static void drawRect(final int x, final int y, final int width, final int height)
	{
		targetGraphics.drawRect(x, y, width, height);
	}

	/**
	 * Both counts are unsigned shorts, so up to 65535 offsets and bytes; valid text ids run up to
	 * the offset count minus 2.
	 */
	private static void loadText(DataInputStream dis) throws Exception
	{
		textOffsets = readShorts(dis, dis.readUnsignedShort());
		textData = readBytes(dis, dis.readUnsignedShort());
	}

	private static int textLength(int text)
	{
		// Byte count of text id text: the next offset minus its own.
		return textOffsets[text + 1] - textOffsets[text];
	}

	/**
	 * Copies the raw bytes of a text into dest, which must be at least that long, and returns the
	 * count.
	 */
	private static int copyText(int text, byte[] dest)
	{
		int i = textLength(text);

		System.arraycopy(textData, textOffsets[text], dest, 0, i);
		return i;
	}

	/**
	 * The first pass counts digits, the do-while giving 1 for zero; the second fills digit values,
	 * not characters, from the right. Example: 305 gives count 3 and n = {3, 0, 5}, which draw as
	 * glyphs 3, 0 and 5.
	 */
	private static int writeDecimal(byte[] n, final int number)
	{
		int i = 0;
		int rest = number;

		do
		{
			i++;
		}
		while ((rest /= 10) != 0);

		int ii = i;
		rest = number;
		do
		{
			ii--;
			n[ii] = (byte) (rest % 10);
			rest /= 10;
		}
		while (ii > 0);

		return i;
	}

	/**
	 * Reads per glyph x, y and width, then the shared glyph height (kept in glyphOffset), the
	 * default advance and a stored value turned into spacing as 1 minus it, and finally the packed
	 * glyph sheet. Runs only while the slot's image is null, so a second call leaves the stream
	 * unread.
	 */
	private static void loadGlyphs(DataInputStream dis, int index) throws Exception
	{
		if (glyphImages[index] == null)
		{
			final int count = dis.readUnsignedByte();
			glyphSrcX[index] = readShorts(dis, count);
			glyphSrcY[index] = readShorts(dis, count);
			glyphSrcW[index] = readBytes(dis, count);
			glyphOffset[index] = dis.readByte();

			glyphAdvance[index] = dis.readByte();

			glyphSpacing[index] = (byte) (1 - dis.readByte());

			glyphImages[index] = buildImage(dis);
		}
	}

	/**
	 * Codes at or below -13 are masked to 0-255, so -13 becomes 243, and index the glyph tables;
	 * codes -12 to -1 are control codes that take the default advance. Either way the font spacing
	 * is added.
	 */
	private static int glyphAdvance(final int index, int str)
	{
		if (str <= -13)
		{
			str &= 0xFF;
		}

		final int i = str < 0 ? glyphAdvance[index] : glyphSrcW[index][str];
		return i + glyphSpacing[index];
	}

	/**
	 * Draws glyph str at its sheet position with the font height; control codes draw nothing.
	 * Returns the advance so callers can add it to x.
	 */
	private static final int drawGlyph(final int glyphIndex, int str, final int dX, final int dY)
	{
		if (str <= -13)
		{
			str &= 0xFF;
		}

		if (str >= 0)
		{
			targetGraphics.drawRegion(glyphImages[glyphIndex], glyphSrcX[glyphIndex][str], glyphSrcY[glyphIndex][str], glyphSrcW[glyphIndex][str], glyphOffset[glyphIndex], 0, dX, dY, Graphics.TOP | Graphics.LEFT);
		}

		return glyphAdvance(glyphIndex, str);
	}

	private static int measureText(final int index, final int text)
	{
		return measureBytes(index, textData, textOffsets[text], textOffsets[text + 1]);
	}

	/**
	 * Sum of advances over bs[start..end), with spacing counted after every glyph.
	 */
	private static int measureBytes(final int glyphIndex, final byte[] bs, final int start, final int end)
	{
		int len = 0;

		for (int i = start; i < end; i++)
		{
			len += glyphAdvance(glyphIndex, bs[i]);
		}

		return len;
	}

	/**
	 * Drops the spacing after the last glyph, giving the visible width. Example: three glyphs 5 px
	 * wide with spacing 1 measure 18 in measureBytes and 17 here.
	 */
	private static int measureBytesNoPad(final int index, final byte[] bs, final int start, final int end)
	{
		return measureBytes(index, bs, start, end) - glyphSpacing[index];
	}

	public static final int textWidth(final int index, final int text)
	{
		return measureBytesNoPad(index, textData, textOffsets[text], textOffsets[text + 1]);
	}

	/**
	 * Despite the name, this returns the font's glyph height, used for vertical alignment and line
	 * positions.
	 */
	public static final int glyphYOffset(final int index)
	{
		return glyphOffset[index];
	}

	public static final void drawTextAt(final int index, final int text, final int x, final int y, final int anchor)
	{
		drawTextRun(index, textData, textOffsets[text], textOffsets[text + 1], x, y, anchor);
	}

	/**
	 * Builds a fixed short string from byte values; loadAll prints it to the console after
	 * loading.
	 */
	private static String getBuildTag()
	{
		byte[] bytes = new byte[] {77, 54, 48, 48, 105};
		return new String(bytes);
	}

	/**
	 * Example: anchor 5 has low bits 1 and upper value 1, so the run is centred on x and moved up
	 * by half the font height; anchor 10 right-aligns and moves up by the full height, putting the
	 * bottom edge on y.
	 */
	private static void drawTextRun(final int index, final byte[] bs, final int i, final int end, int x, int y, final int anchor)
	{
		// horizontal alignment in the low two bits, vertical above them
		if ((anchor & 3) != 0)
		{
			x += negShift(anchor & 3, measureBytesNoPad(index, bs, i, end));
		}

		if (anchor > 3)
		{
			y += negShift(anchor >>> 2, glyphYOffset(index));
		}

		for (int ii = i; ii < end; ii++)
		{
			x += drawGlyph(index, bs[ii], x, y);
		}
	}

	/**
	 * A fresh 10-byte buffer per call holds any non-negative int, whose longest value has 10
	 * digits.
	 */
	public static final void drawNumber(final int index, final int n, final int dX, final int dY, final int anchor)
	{
		final byte[] textNumberBuf = new byte[10];

		drawTextRun(index, textNumberBuf, 0, writeDecimal(textNumberBuf, n), dX, dY, anchor);
	}

	/**
	 * The path resolves through App's class, so the leading slash names a resource at the archive
	 * root.
	 */
	private static DataInputStream openResource(final String res)
	{
		return new DataInputStream(App.instance.getClass().getResourceAsStream(res));
	}

	/**
	 * readFully throws if the stream ends early, so callers see the failure rather than a short
	 * array.
	 */
	private static byte[] readBytes(final DataInputStream dis, final int n) throws Exception
	{
		final byte[] bs = new byte[n];
		dis.readFully(bs);

		return bs;
	}

	private static short[] readShorts(final DataInputStream dis, final int n) throws Exception
	{
		final short[] ss = new short[n];

		for (int i = 0; i < n; i++)
		{
			ss[i] = dis.readShort();
		}

		return ss;
	}

	/**
	 * Reads record id 1 of the named store. A missing store or any other failure returns null,
	 * which callers take as no saved data.
	 */
	private static DataInputStream openRecord(final String res)
	{
		try
		{
			final RecordStore rs = RecordStore.openRecordStore(res, false);
			final byte[] bs = rs.getRecord(1);
			rs.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(bs));
		}
		catch (final Exception e)
		{
			return null;
		}
	}

	/**
	 * Deletes the whole store and recreates it so the single record is always id 1, as openRecord
	 * expects; errors are ignored.
	 */
	private static void saveRecord(final String res, final ByteArrayOutputStream baos)
	{
		try
		{
			deleteRecord(res);
			final RecordStore rs = RecordStore.openRecordStore(res, true);
			rs.addRecord(baos.toByteArray(), 0, baos.size());
			rs.closeRecordStore();
		}
		catch (final Exception e)
		{
		}
	}

	private static void deleteRecord(final String res)
	{
		try
		{
			RecordStore.deleteRecordStore(res);
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * Takes the queued task and clears pendingTask at once so startThread may queue another; tasks
	 * other than 1 do nothing.
	 */
	public final void run()
	{
		final int task = pendingTask;
		pendingTask = 0;

		switch (task)
		{
			case 1:
			{
				/* Run the loading.
				 * Once done, keep calling repaint forever from a loop.
				 */
				loadAll();
				while (true)
				{
					synchronized (this)
					{
						try
						{
							// serviceRepaints blocks until paint has run, so one loop pass drives
							// one tick of the state machine; the short sleep paces the loop.
							repaint();
							serviceRepaints();
							System.gc();
							Thread.sleep(10L);
						}
						catch (final Exception e)
						{
						}
					}
				}
			}
			default:
				return;
		}
	}

	private static void repaintAndWait()
	{
		/* Clears frameDone and repaints; paint() sets it back to true,
		 * so this waits until the frame has been drawn.
		 */
		frameDone = false;

		instance.repaint();
		instance.serviceRepaints();

		// Spins with yield; the callers run on the loader thread, while paint runs on the event
		// thread and sets the flag.
		while (!frameDone)
		{
			Thread.yield();
		}
	}

	/**
	 * Waits until any earlier queued task has been taken by its run, then queues i for a new
	 * thread.
	 */
	private static void startThread(final int i)
	{
		while (pendingTask != 0)
		{
			Thread.yield();
		}

		pendingTask = i;
		new Thread(instance).start();
	}

	/**
	 * Stops sound first so no player is left running while the application is destroyed.
	 */
	private static void quitApp()
	{
		GameControl.stopSound();
		try
		{
			App.instance.destroyApp(true);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: the splash goes up first, the identifier is the first thing in the data
	 * stream, glyphs come before texts, and progress loads after texts because its fallback copies
	 * text 18 into the best names. computeLayout needs the icon table, and each tickFrame lets the
	 * splash move on between steps.
	 */
	private static void loadAll()
	{
		final DataInputStream dis = openResource("/d");

		loadStartScreens();

		appIdent = readByteArray(dis);

		checkAppIdent();

		try
		{
			loadGlyphs(dis, 0);

			tickFrame();

			loadText(dis);

			tickFrame();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		loadProgress();

		tickFrame();

		loadFrames(dis);

		tickFrame();

		loadMenuTable(dis);

		tickFrame();

		computeLayout();

		// A readable revisit store means a saved game can be resumed.
		hasSave = openRecord(RMS_REVISIT) != null;

		waitForSplash();

		System.out.println(getBuildTag());
		// Sound already off from the saved settings skips the prompt and opens the main menu;
		// otherwise state 100 waits for handleSoundPromptKey.
		if (!soundOn)
		{
			nextState = 120;
		}
	}

	/**
	 * Acts only once the prompt is drawn (loadPhase 7) and sound is on; -6 and -7 are raw soft key
	 * codes, and any other key returns early. Either choice is saved before moving to the main
	 * menu.
	 */
	private static void handleSoundPromptKey(int k)
	{
		// Sound prompt: left soft key enables sound, right soft key disables it
		if (soundOn && loadPhase == 7)
		{
			if (k == -6)
			{
				soundOn = true;
			}
			else
			{
				if (k != -7)
				{
					return;
				}
				soundOn = false;
			}
			saveProgress();
			nextState = 120;
		}
	}

	/**
	 * Shows image 0 once and frees it, then keeps images 3 and 4, which the prompt, loading, intro
	 * and exit screens draw.
	 */
	private static final void loadStartScreens()
	{
		loadImage(0);

		loadPhase = 0;

		repaintAndWait();
		unloadImage(0);

		loadImage(3);

		loadImage(4);
	}

	/**
	 * Counts calls and, once the deadline has passed, repaints the splash: phase 1 first moves to
	 * 6 so the next paint shows the sound prompt, while phases 3, 5 and 7 only repaint.
	 */
	private static void tickFrame()
	{
		frameCounter++;
		if (loadPhase == 1 && System.currentTimeMillis() > nextDeadline)
		{
			loadPhase = 6;
			repaintAndWait();
		}
		if (loadPhase == 3 && System.currentTimeMillis() > nextDeadline)
		{
			repaintAndWait();
		}
		if (loadPhase == 7 && System.currentTimeMillis() > nextDeadline)
		{
			repaintAndWait();
		}
		if (loadPhase == 5 && System.currentTimeMillis() > nextDeadline)
		{
			repaintAndWait();
		}
	}

	/**
	 * Every paint except in phases 4 and 5 pushes the deadline timeoutMs ahead, so a phase stays
	 * up at least that long before tickFrame acts.
	 */
	private static void paintSplash()
	{
		if (loadPhase != 5 && loadPhase != 4)
		{
			nextDeadline = System.currentTimeMillis() + timeoutMs;
		}

		switch (loadPhase)
		{
			case 0:
				loadPhase = 1;
				drawImageOrigin(0);
				return;
			case 2:
				loadPhase = 3;
				drawImageOrigin(1);
				return;
			case 4:
				loadPhase = 5;
				drawImageOrigin(3);
				break;
			// Without sound the phase stays 6 and nothing is drawn; with sound the prompt is drawn
			// and phase 7 lets handleSoundPromptKey answer.
			case 6:
			{
				if (!soundOn)
				{
					return;
				}
				loadPhase = 7;

				drawImageOrigin(3);
				drawImageAt(4, 0, 320 - imageHeight(4), 0);
				drawTextAt(0, 37, 120, 160, 5);

				final int y = 320 - glyphYOffset(0) - 2;
				// Right-aligns the second soft-key label 2 px from the right edge; measureText
				// includes the trailing spacing.
				final int x = 240 - measureText(0, 40) - 2;
				drawTextAt(0, 39, 2, y, 0);
				drawTextAt(0, 40, x, y, 0);
				return;
			}
			case 8:
				setColor(0xFFFFFF);
				fillRect(0, 0, 240, 320);
				return;
			default:
				break;
		}
	}

	/**
	 * Waits out the deadline; while still in phase 0 or 1 it calls tickFrame, which moves phase 1
	 * to 6, and recurses, so the wait runs again over the fresh deadline that repaint set. It then
	 * loads screen set 5 and sets phase 6 with sound, or 4 without.
	 */
	private static final void waitForSplash()
	{
		while (System.currentTimeMillis() <= nextDeadline)
		{
			Thread.yield();
		}

		if (loadPhase <= 1)
		{
			tickFrame();
			waitForSplash();
		}

		drawScreenSet(5);

		if (soundOn)
		{
			loadPhase = 6;
			return;
		}
		loadPhase = 4;
	}

	/**
	 * Derives frame positions from the icon sizes read by loadMenuTable, so it must run after
	 * that; all values assume a 240x320 screen.
	 */
	private static void computeLayout()
	{
		menuTop = 320 - iconHeight(8);

		menuY = iconHeight(8) - 24 + 5;

		menuBottom = menuTop - iconHeight(2) + 24 - 10;

		menuRow = menuY + 40;

		menuYHint = menuBottom - (iconHeight(13) - 20);

		// iconHeight(20) is the stored width of region 5, because icon 20 is drawn rotated by 90
		// degrees.
		centerX = 160 - iconHeight(20) / 2;

		menuRowHeight = 42;

		listHeight = 164 - menuRowHeight + 6;

		menuOrgY = menuY + 24;

		// Places the level number as far from the bottom as menuOrgY is from the top, less the
		// font height and 4 px.
		footY = 320 - (menuOrgY + glyphYOffset(0)) - 4;
	}

	/**
	 * Draws the loading screen to show at once, then prepares the level select panel in the back
	 * buffer.
	 */
	private static void showLevelSelect()
	{
		drawLoadingScreen();

		instance.repaint();

		startTransition();
	}

	private static void runTransition()
	{
		paintTransition();
	}

	private static void handleTransitionKey(final int k)
	{
		handleSlideKey(k);
	}

	/**
	 * resetTimer, set by advanceState, restarts the 2-second intro so each entry shows it in full.
	 */
	private static void paintLevelIntro()
	{
		if (resetTimer)
		{
			startTime = System.currentTimeMillis();
			resetTimer = false;
		}
		long diff = System.currentTimeMillis();

		diff = diff - startTime;
		if (diff <= 2000L)
		{
			drawImageAt(3, 0, 0, 0);
			drawImageAt(4, 0, 320 - imageHeight(4), 0);

			// Centres the label plus 24 px: a 12 px gap before the number and 12 px allowed for
			// the number itself.
			final int x = 120 - (textWidth(0, 31) + 24) / 2;
			final int numberX = x + textWidth(0, 31) + 12;
			final int y = 160 - glyphYOffset(0) / 2;

			drawTextAt(0, 31, x, y, 0);
			drawNumber(0, GameData.currentLevel, numberX, y, 0);
			return;
		}
		nextState = 101;
		GameData.changeScreen(17);
	}

	private static void drawLoadingScreen()
	{
		drawImageAt(3, 0, 0, 0);
		drawImageAt(4, 0, 320 - imageHeight(4), 0);
		drawTextAt(0, 35, 120, 160, 5);
	}

	/**
	 * Loads or frees image groups per screen set; set 5, the one loadAll requests, loads every
	 * image these screens use.
	 */
	private static void drawScreenSet(final int bitmaps)
	{
		switch (bitmaps)
		{
			case 0:
				unloadImage(3);
				unloadImage(4);
				unloadImage(2);
				unloadImage(5);
				unloadImage(7);
				unloadImage(6);
				return;
			case 1:
				loadImage(3);
				unloadImage(4);
				loadImage(2);
				unloadImage(5);
				unloadImage(7);
				unloadImage(6);
				return;
			case 2:
				unloadImage(3);
				unloadImage(4);
				unloadImage(2);
				loadImage(5);
				loadImage(7);
				unloadImage(6);
				return;
			case 3:
				unloadImage(3);
				unloadImage(4);
				unloadImage(2);
				loadImage(5);
				loadImage(7);
				loadImage(6);
				loadImage(9);
				return;
			case 4:
				loadImage(3);
				loadImage(4);
				unloadImage(2);
				unloadImage(5);
				unloadImage(7);
				unloadImage(6);
				return;
			case 5:
				loadImage(3);
				loadImage(4);
				loadImage(2);
				loadImage(5);
				loadImage(7);
				loadImage(6);
				break;
			default:
				break;
		}
	}

	/**
	 * The count comes from two bytes, high first, then four shorts per entry: x, y, width and
	 * height of a source region in image 5, as drawMenuIcon uses them. Errors are swallowed.
	 */
	private static void loadMenuTable(DataInputStream dis)
	{
		try
		{
			menuCount = (dis.readByte() << 8) + dis.readByte();

			menuItems = new int[menuCount][4];
			for (int i = 0; i < menuCount; i++)
			{
				for (int j = 0; j < 4; j++)
				{
					menuItems[i][j] = dis.readShort();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Maps each icon id to one of six source regions; ids 6 to 21 reuse regions 0 to 5 with a
	 * transform, so one piece of art serves several corners and edges. Draws only for state 0,
	 * from image 5, which must be loaded.
	 */
	private static void drawMenuIcon(int buttonId, int dX, int dY, int state)
	{
		int t = 0;
		int src_x = 0;
		int src_y = 0;
		int src_w = 0;
		int src_h = 0;

		switch (buttonId)
		{
			case 0:
			case 6:
				src_x = menuItems[0][0];
				src_y = menuItems[0][1];
				src_w = menuItems[0][2];
				src_h = menuItems[0][3];
				break;
			case 1:
			case 7:
			case 8:
			case 9:
				src_x = menuItems[1][0];
				src_y = menuItems[1][1];
				src_w = menuItems[1][2];
				src_h = menuItems[1][3];
				break;
			case 2:
			case 10:
			case 11:
			case 12:
				src_x = menuItems[2][0];
				src_y = menuItems[2][1];
				src_w = menuItems[2][2];
				src_h = menuItems[2][3];
				break;
			case 3:
			case 13:
			case 14:
			case 15:
				src_x = menuItems[3][0];
				src_y = menuItems[3][1];
				src_w = menuItems[3][2];
				src_h = menuItems[3][3];
				break;
			case 4:
			case 16:
			case 17:
			case 18:
				src_x = menuItems[4][0];
				src_y = menuItems[4][1];
				src_w = menuItems[4][2];
				src_h = menuItems[4][3];
				break;
			case 5:
			case 19:
			case 20:
			case 21:
				src_x = menuItems[5][0];
				src_y = menuItems[5][1];
				src_w = menuItems[5][2];
				src_h = menuItems[5][3];
				break;
			default:
				break;
		}

		// Sprite transforms: 1 mirror+rot180, 2 mirror, 3 rot180, 5 rot90, 6 rot270
		switch (buttonId)
		{
			case 6:
			case 8:
			case 9:
			case 11:
			case 14:
			case 17:
			case 19:
				t = 3;
				break;
			case 10:
			case 13:
			case 16:
				t = 2;
				break;
			case 12:
			case 15:
			case 18:
				t = 1;
				break;
			case 20:
				t = 5;
				break;
			case 21:
				t = 6;
				break;
			default:
				break;
		}

		if (state == 0)
		{
			targetGraphics.drawRegion(imageCache[5], src_x, src_y, src_w, src_h, t, dX, dY, 0);
		}
	}

	/**
	 * Width as drawn: for ids 20 and 21, rotated by 90 or 270 degrees, the stored height becomes
	 * the width, and iconHeight swaps them back. Negative or unknown ids measure 0.
	 */
	private static int iconWidth(int buttonId)
	{
		if (buttonId < 0)
		{
			return 0;
		}

		switch (buttonId)
		{
			case 0:
			case 6:
				return menuItems[0][2];
			case 1:
			case 7:
			case 8:
			case 9:
				return menuItems[1][2];
			case 2:
			case 10:
			case 11:
			case 12:
				return menuItems[2][2];
			case 3:
			case 13:
			case 14:
			case 15:
				return menuItems[3][2];
			case 4:
			case 16:
			case 17:
			case 18:
				return menuItems[4][2];
			case 5:
			case 19:
				return menuItems[5][2];
			case 20:
			case 21:
				return menuItems[5][3];
			default:
				return 0;
		}
	}

	/**
	 * Like iconWidth, except that region 0 and its copy 6 report twice their stored height.
	 */
	private static int iconHeight(int buttonId)
	{
		if (buttonId < 0)
		{
			return 0;
		}

		switch (buttonId)
		{
			case 0:
			case 6:
				return menuItems[0][3] * 2;
			case 1:
			case 7:
			case 8:
			case 9:
				return menuItems[1][3];
			case 2:
			case 10:
			case 11:
			case 12:
				return menuItems[2][3];
			case 3:
			case 13:
			case 14:
			case 15:
				return menuItems[3][3];
			case 4:
			case 16:
			case 17:
			case 18:
				return menuItems[4][3];
			case 5:
			case 19:
				return menuItems[5][3];
			case 20:
			case 21:
				return menuItems[5][2];
			default:
				return 0;
		}
	}

	/**
	 * Splits the level's best time in seconds. Example: 3725 gives hours 1, minutes 62 and then 2
	 * after the modulo, seconds 3725 - 62 * 60 = 5, drawn as 01:02:05. Each field is laid out as
	 * two 12 px digits.
	 */
	private static void drawTimer(final int x, final int y)
	{
		hours = bestTimes[GameData.currentLevel - 1] / 3600;
		minutes = bestTimes[GameData.currentLevel - 1] / 60;
		seconds = bestTimes[GameData.currentLevel - 1] - (minutes * 60);
		if (hours <= 0)
			hours = 0;
		if (minutes <= 0)
			minutes = 0;
		if (seconds <= 0)
			seconds = 0;
		minutes = minutes % 60;

		final int colon = textWidth(0, 29);

		final String hs = "" + hours;
		final String ms = "" + minutes;
		final String ss = "" + seconds;

		int hourX = x;
		int colonX1 = hourX + 24;
		int minuteX = colonX1 + colon;
		int colonX2 = minuteX + 24;
		int secondX = colonX2 + colon;

		// Single digits get a leading zero
		if (hs.length() == 1)
		{
			hourX = x;
			colonX1 = x + 12;
			minuteX = colonX1 + colon;
			colonX2 = minuteX + 24;
			secondX = colonX2 + colon;
			// The hours zero goes 12 px left of x, and the first colon moves from x + 24 to x +
			// 12.
			drawNumber(0, 0, hourX - 12, y, 0);
		}
		if (ms.length() == 1)
		{
			// For minutes, and likewise seconds, the zero takes the field's first 12 px and the
			// digit moves 12 px right.
			minuteX = colonX1 + colon + 12;
			colonX2 = minuteX + 12;
			secondX = colonX2 + colon;
			drawNumber(0, 0, minuteX - 12, y, 0);
		}
		if (ss.length() == 1)
		{
			secondX = colonX2 + colon + 12;
			drawNumber(0, 0, secondX - 12, y, 0);
		}
		drawNumber(0, hours, hourX, y, 0);
		drawTextAt(0, 29, colonX1, y, 0);
		drawNumber(0, minutes, minuteX, y, 0);
		drawTextAt(0, 29, colonX2, y, 0);
		drawNumber(0, seconds, secondX, y, 0);
	}

	/**
	 * Skipped while busy; exceptions from the game update are printed so the paint loop keeps
	 * going.
	 */
	private static void runGame()
	{
		if (busy)
		{
			return;
		}

		try
		{
			GameData.updateGame();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs GameData's end check only while levelEndCheck is set, which entering state 101 does and
	 * leaving with the right soft key undoes.
	 */
	private static void checkLevelEnd()
	{
		try
		{
			if (levelEndCheck)
			{
				GameData.checkLevelEnd();
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Action 21 is the right soft key. While busy it only clears busy. With playState 1 it stops
	 * end checks, reloads image 3 for the menu background and requests command 208, the main menu;
	 * the raw key still goes to GameData.
	 */
	private static void handleGameKey(final int key, final int a)
	{
		if (busy)
		{
			if (a == 21)
			{
				busy = false;
			}

			return;
		}

		if (a == 21 && GameData.playState == 1)
		{
			levelEndCheck = false;

			loadImage(3);
			nextState = 208;
		}
		GameData.gameKey(key);
	}

	/**
	 * Reads fields in exactly the order saveGame writes them, with eight ints per move. With no
	 * record, data is null and the first read throws, so loadOk ends false; the first level is
	 * marked unlocked either way.
	 */
	private static void loadGame()
	{
		DataInputStream data = openRecord(RMS_REVISIT);
		try
		{
			GameData.savedLevel = data.readInt();
			GameData.savedTime = data.readInt();
			GameData.savedMode = data.readInt();
			GameData.savedStarted = data.readBoolean();
			GameData.savedCursorTile = data.readInt();
			GameData.savedSelectedTile = data.readInt();
			GameData.savedTilesLeft = data.readInt();
			GameData.savedMillis = data.readInt();

			backgroundImage = data.readInt();

			final int length = data.readInt();
			GameData.savedTileStates = new byte[length];
			GameData.tileStates = new byte[length];
			for (int i = 0; i < length; i++)
			{
				GameData.savedTileStates[i] = data.readByte();

				GameData.tileStates[i] = GameData.savedTileStates[i];
			}
			GameData.savedMoveCount = data.readInt();
			if (GameData.savedMoveCount > 0)
			{
				GameData.savedMoves = new int[GameData.savedMoveCount][8];
				for (int i = 0; i < GameData.savedMoveCount; i++)
				{
					for (int j = 0; j < 8; j++)
					{
						GameData.savedMoves[i][j] = data.readInt();
					}
				}
			}

			GameData.loadOk = true;
		}
		catch (Exception e)
		{
			GameData.loadOk = false;
			e.printStackTrace();
		}

		GameData.levelUnlocked[0] = true;
	}

	/**
	 * Does nothing unless canSave is set; replaces the revisit record with level, score, mode,
	 * cursor, tiles, background, tile states and move list, in loadGame's order.
	 */
	private static void saveGame()
	{
		if (!canSave)
			return;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bas);
		try
		{
			data.writeInt(GameData.currentLevel);
			data.writeInt(GameData.score);
			data.writeInt(GameData.playMode);

			data.writeBoolean(GameData.levelStarted);
			data.writeInt(GameData.cursorTile);
			data.writeInt(GameData.selectedTile);
			data.writeInt(GameData.tilesLeft);
			data.writeInt(GameData.pendingMillis);

			data.writeInt(backgroundImage);
			final int length = GameData.tileStates.length;
			data.writeInt(length);
			for (int i = 0; i < length; i++)
			{
				data.writeByte(GameData.tileStates[i]);
			}
			data.writeInt(GameData.moveCount);
			if (GameData.moveCount > 0)
			{
				for (int i = 0; i < GameData.moveCount; i++)
				{
					for (int j = 0; j < 8; j++)
					{
						data.writeInt(GameData.moves[i][j]);
					}
				}
			}

			saveRecord(RMS_REVISIT, bas);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When a snapshot is due, renders the current level into a new 164x200 preview and keeps the
	 * previous preview as prevFrame; on the first call both name the same image. The slide then
	 * eases x from scrollX to 0 over 400 ms. Example: scrollX 204 with 100 ms elapsed gives x =
	 * 153, so the new preview sits at 191 and the old one at -13, leaving to the left.
	 */
	private static void paintTransition()
	{
		if (needsSnapshot)
		{
			GameData.panelReady = true;

			if (prevFrame != null)
			{
				prevFrame = curFrame;
			}
			curFrame = Image.createImage(164, 200);

			offscreenGraphics = curFrame.getGraphics();
			if (prevFrame == null)
			{
				prevFrame = curFrame;
			}
			setOffscreenTarget();
			// The level is prepared and reset in view mode 2 at the preview size so the layer draw
			// fits the 164x200 image.
			GameData.prepareLevel(GameData.currentLevel);
			GameData.viewReady = true;
			GameData.setViewSize(164, 200);

			GameData.viewMode = 2;
			GameData.resetGame();
			targetGraphics.setColor(0);
			targetGraphics.fillRect(0, 0, 164, 200);
			GameData.layer.drawLayers(targetGraphics, getImage(10), getImage(7), getImage(9), 0, GameData.layerCount, true);

			setScreenTarget();
			animStart = System.currentTimeMillis();
			needsSnapshot = false;
		}

		final long d = System.currentTimeMillis() - animStart;
		int x = 0;
		drawBuffer(0, 0);
		// The clip keeps the previews inside the panel opening while they slide.
		setClip(42, menuOrgY, 156, 260);

		targetGraphics.setColor(0x160808);

		fillRect(0, 0, 240, 320);

		if (sliding)
		{
			x = lerp(scrollX, 0, 400, d);
		}

		targetGraphics.drawImage(curFrame, 120 + x - 82, 60, 0);

		if (x != 0)
		{
			targetGraphics.drawImage(prevFrame, 120 + x - scrollX - 82, 60, 0);
		}
		setClip(0, 0, 240, 320);

		// Draw final text, if done animating
		if (x == 0)
		{
			drawTextRun(0, bestNames[GameData.currentLevel - 1], 0, bestNameLengths[GameData.currentLevel - 1], menuRowHeight, menuOrgY, 0);
			drawTimer(listHeight, menuOrgY);

			// Centres the level number assuming 12 px per digit; level 12 gives 120 - 24 / 2 =
			// 108.
			optionsX = 120 - ("" + GameData.currentLevel).length() * 12 / 2;

			drawNumber(0, GameData.currentLevel, optionsX, footY, 0);

			setOffscreenTarget();
			GameData.playState = 26;

			setScreenTarget();

			// Locked levels get image 6 drawn centred over the preview.
			if (!GameData.levelUnlocked[GameData.currentLevel - 1])
			{
				drawImageAt(6, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
			GameData.playState = 0;
		}

		try
		{
			// Arrows are pressed in while the slide has just started
			final boolean justStarted = d < 300L;
			drawMenuIcon(21, justStarted && scrollX < 0 ? 4 : 6, centerX, 0);
			drawMenuIcon(20, justStarted && scrollX > 0 ? 236 - iconWidth(21) : 236 - iconWidth(21) - 2, centerX, 0);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * needsSnapshot makes the next paint build the preview; the panel, titled with text 0 and
	 * soft-key texts 15 and 16, goes into the back buffer.
	 */
	private static void startTransition()
	{
		needsSnapshot = true;
		sliding = false;
		GameData.showPanel(7, false, false);

		GameData.viewMode = 2;
		drawPanel(0, 15, 16);
	}

	/**
	 * LEFT and RIGHT wrap the level between 1 and 30 (LEFT from 1 gives 30) and start a slide from
	 * the side given by scrollX. FIRE starts only an unlocked level, freeing both previews first;
	 * action 21 returns to the start menu. Any other key zeroes animStart, which ends a running
	 * slide at once.
	 */
	private static void handleSlideKey(final int k)
	{
		switch (k)
		{
			case Canvas.UP:
				return;
			case Canvas.LEFT:
				scrollX = -204;
				GameData.currentLevel--;

				if (GameData.currentLevel <= 0)
				{
					GameData.currentLevel = 30;
				}

				needsSnapshot = true;
				sliding = true;
				return;
			case Canvas.RIGHT:
				scrollX = 204;
				GameData.currentLevel++;

				if (GameData.currentLevel > 30)
				{
					GameData.currentLevel = 1;
				}

				needsSnapshot = true;
				sliding = true;
				return;
			case Canvas.DOWN:
				return;
			case Canvas.FIRE:
				if (!GameData.levelUnlocked[GameData.currentLevel - 1])
				{
					return;
				}

				prevFrame = null;
				curFrame = null;
				GameData.playMode = 0;
				drawLoadingScreen();
				nextState = 101;
				GameData.changeScreen(17);
				return;
			case 21:
				nextState = 121;
				return;
			default:
				animStart = 0L;
				return;
		}
	}

	/**
	 * Rows fitting between top and bottom less 6 px. Example: top 50, bottom 270 and height 14
	 * give (270 - 50 - 6) / 14 = 15; top 13 gives 17.
	 */
	private static int calcRows(final int top, final int bottom, final int rowHeight)
	{
		return (bottom - top - 6) / rowHeight;
	}

	/**
	 * Redraws the frame into the back buffer and leaves the buffer as target. Image 7 is loaded
	 * for this draw and freed again. Title anchor 1 centres at the top; anchors 8 and 10 put the
	 * soft-key labels' bottom edges on y 318, left- and right-aligned.
	 */
	private static void drawPanel(final int marker, final int left, final int right)
	{
		setBufferTarget();

		setColor(0x160808);

		fillRect(0, 0, 240, 320);

		loadImage(7);
		drawImageAt(7, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		unloadImage(7);

		drawMenuIcon(0, 0, 0, 0);
		drawMenuIcon(6, 0, 160, 0);
		drawMenuIcon(0, 240 - iconWidth(6), 0, 0);
		drawMenuIcon(6, 240 - iconWidth(6), 160, 0);

		drawMenuIcon(1, 0, 0, 0);
		drawMenuIcon(1, 120, 0, 0);

		drawMenuIcon(8, 0, 320 - iconHeight(8), 0);
		drawMenuIcon(8, 120, 320 - iconHeight(8), 0);

		drawMenuIcon(2, 0, menuY, 0);
		drawMenuIcon(10, 120, menuY, 0);

		drawMenuIcon(12, 0, menuBottom, 0);
		drawMenuIcon(11, 120, menuBottom, 0);

		drawMenuIcon(3, 0, menuRow, 0);
		drawMenuIcon(13, 240 - iconWidth(3), menuRow, 0);
		drawMenuIcon(15, 0, menuYHint, 0);
		drawMenuIcon(14, 240 - iconWidth(3), menuYHint, 0);

		// titles
		drawTextAt(0, marker, 120, 2, 1);
		drawTextAt(0, left, 8, 318, 8);
		drawTextAt(0, right, 232, 318, 10);
	}

	/**
	 * Lays out side pieces and small corner icons around the name entry field, from the positions
	 * computeLayout derived.
	 */
	private static void drawHud()
	{
		final int levelOffset = 240 - iconWidth(3);
		final int levelSumOffset = 240 - iconWidth(3);
		final int levelOffsetY = menuRow;
		final int levelSumOffsetY = menuRow;
		final int coinOffset = menuYHint;
		final int coinSumOffset = menuYHint;
		final int keyOffset = levelOffset - (iconWidth(4) - 10);
		final int keySumOffset = levelSumOffset - (iconWidth(4) - 10);
		final int keyOffsetY = levelOffsetY - 11;
		final int keySumOffsetY = levelSumOffsetY - 11;
		final int bonusOffsetY = coinOffset + iconHeight(3) - (iconHeight(4) - 11);
		final int bonusSumOffsetY = coinOffset + iconHeight(3) - (iconHeight(4) - 11);

		drawMenuIcon(3, 0, levelOffsetY, 0);
		drawMenuIcon(13, levelOffset, levelSumOffsetY, 0);
		drawMenuIcon(15, 0, coinOffset, 0);
		drawMenuIcon(14, levelSumOffset, coinSumOffset, 0);
		drawMenuIcon(4, 14, keyOffsetY, 0);
		drawMenuIcon(16, keyOffset, keySumOffsetY, 0);
		drawMenuIcon(18, 14, bonusOffsetY, 0);
		drawMenuIcon(17, keySumOffset, bonusSumOffsetY, 0);
	}

	/**
	 * Picks the spec: states 120 to 124 from menuTable, state 128 from the dialog flags. It then
	 * sets list mode, item count and selection, and either lays out a vertical list into the back
	 * buffer or, for states 120 and 121, draws the slide selector background.
	 */
	private static final void updateMenu()
	{
		if (nextState != 128)
		{
			menuSpec = menuTable[nextState - 120];
		}
		else if (newBestTime)
		{
			menuSpec = newBestDialog;
		}
		else if (levelDone)
		{
			menuSpec = levelDoneDialog;
		}
		else if (nextLevel)
		{
			menuSpec = nextLevelDialog;
		}
		else if (noMoves)
		{
			menuSpec = noMovesDialog;
		}
		else
		{
			menuSpec = resetTimesDialog;
		}
		final short kind = menuSpec[0];
		scrolling = false;
		itemHeight = 45;
		switch (listMode = listModes[kind])
		{
			case 1:
				scrolling = true;
				listMode = 0;
				// fall through
			case 0:
				// A header of six entries, then texts and actions in equal halves: (length - 6) >>
				// 1 items.
				itemCount = menuSpec.length - 6 >> 1;
				break;
			case 2:
			{
				// Text mode wraps the page text; splitLines sets itemCount to its line count.
				final short text = menuSpec[6];

				textBuf = textData;
				textStart = textOffsets[text];
				textEnd = textOffsets[text + 1];
				itemHeight = 43;
				splitLines();

				System.out.println("Data source is text");
				break;
			}
			default:
				break;
		}

		if (pendingSel >= 0)
		{
			menuSpec[4] = (short) pendingSel;
			pendingSel = -1;
		}

		// Skip over any hidden items
		while ((hiddenMask & 1 << menuSpec[4]) != 0)
		{
			if (++menuSpec[4] >= itemCount)
			{
				menuSpec[4] = 0;
			}
		}

		if (nextState != 120 && nextState != 121)
		{
			// Determine how many can be shown at once, and the current scroll position
			rowFont = rowFonts[kind];

			final int top_2 = menuSpec[1] == 0 ? 13 : 50;
			final int bottom = 270;

			visibleCount = calcRows(top_2, bottom, rowStep = rowSteps[kind]);
			// Keeps the selection near the middle, clamped to valid starts. Example: 20 items, 15
			// rows, selection 12 give min(5, 12 - 7) = 5. Non-scrolling lists start at 0.
			scrollPos = scrolling ? Math.max(0, Math.min(itemCount - visibleCount, menuSpec[4] - (visibleCount >> 1))) : 0;

			scrollable = itemCount > visibleCount;
			final int count = Math.min(itemCount, visibleCount);

			// Centres the drawn rows between top and bottom: 7 rows of 14 px under a title give
			// (50 + 270 - 98) >> 1 = 111.
			listTop = top_2 + bottom - count * rowStep >> 1;

			rowAnchor = rowAnchors[kind];

			rowOffset = rowOffsets[kind];
			gapSize = 240 - itemHeight;

			panelHeight = 154;

			// Row x: the left edge at itemHeight for anchor 0, otherwise the middle between
			// itemHeight and gapSize, (45 + 195) >> 1 = 120.
			scrollX = rowAnchor == 0 ? itemHeight : itemHeight + gapSize >> 1;

			drawPanel(menuSpec[1], menuSpec[2], menuSpec[3]);

			int i;
			for (i = scrollPos; i < scrollPos + count; i++)
			{
				drawRow(i, true, false, false);
			}

			// After the loop i is one past the last drawn row, and the time line is placed i font
			// heights below listTop.
			if (newBestTime || levelDone || nextLevel)
			{
				if (GameData.playMode == 0)
				{
					GameData.drawLevelTime(0, listTop + glyphYOffset(0) * i, true);
				}
				else if (GameData.playMode == 1)
				{
					GameData.drawCampaignTime(0, listTop + glyphYOffset(0) * i, true);
				}
			}
			// drawPanel freed image 7, and scrollUp and scrollDown draw it again, so it is
			// reloaded here.
			loadImage(7);
			return;
		}

		// Slide selector: background image 3, a black strip at the bottom and frame pieces;
		// visibleCount and animStart are reset so no slide plays until a key is pressed.
		setBufferTarget();

		try
		{
			drawImageOrigin(3);

			targetGraphics.setColor(0);
			targetGraphics.fillRect(0, 296, 240, 24);

			drawMenuIcon(8, 0, 320 - iconHeight(8), 0);
			drawMenuIcon(8, 120, 320 - iconHeight(8), 0);
			drawMenuIcon(12, 0, menuBottom, 0);
			drawMenuIcon(11, 120, menuBottom, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setScreenTarget();
		visibleCount = 0;
		animStart = 0L;
	}

	/**
	 * Redraws the list area of the back buffer, inside the side pieces and equal top and bottom
	 * margins, with rows starting one higher; the clip stays narrowed until the next target
	 * switch.
	 */
	private static final void scrollUp()
	{
		if (scrollPos > 0)
		{
			setBufferTarget();

			final int _xOffset = iconWidth(0);

			setClip(_xOffset, listTop, 240 - _xOffset * 2, 320 - listTop * 2);

			setColor(0x160808);

			fillRect(0, 0, 240, 320);
			drawImageAt(7, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			scrollPos--;

			final int visibleRows = Math.min(itemCount, visibleCount);
			for (int i = scrollPos; i < scrollPos + visibleRows; i++)
			{
				drawRow(i, false, true, false);
			}
		}
	}

	/**
	 * Same as scrollUp, moving down one row while rows remain below.
	 */
	private static final void scrollDown()
	{
		if (scrollPos + visibleCount < itemCount)
		{
			setBufferTarget();

			final int _xOffset = iconWidth(0);

			setClip(_xOffset, listTop, 240 - _xOffset * 2, 320 - listTop * 2);

			setColor(0x160808);
			fillRect(0, 0, 240, 320);

			drawImageAt(7, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

			scrollPos++;

			final int visibleRows = Math.min(itemCount, visibleCount);
			for (int i = scrollPos; i < scrollPos + visibleRows; i++)
			{
				drawRow(i, false, true, false);
			}
		}
	}

	// Key repeat: first repeat after 400 ms, then every 160 ms
	private static final boolean throttle()
	{
		final long now = System.currentTimeMillis();

		if (now < nextRepeat)
		{
			return false;
		}
		// nextRepeat 0 marks a fresh press; paintMain resets it whenever neither UP nor DOWN is
		// held. Example: a press at 1000 ms returns true and sets 1400; later calls pass at 1400,
		// 1560, 1720.
		nextRepeat = (nextRepeat == 0L ? now + 400L : nextRepeat + 160L);

		return true;
	}

	/**
	 * Two layouts. Menus 120 and 121 show one item at a time at y 308, sliding horizontally
	 * between arrows drawn as frames 7 to 10; other menus blit the back buffer and add the
	 * selection box, slot labels, scroll arrows and page marks.
	 */
	private static void paintMain()
	{
		if (curState == 121 || curState == 120)
		{
			final long d = System.currentTimeMillis() - animStart;
			drawBuffer(0, 0);

			final boolean flag = d < 300L;
			drawFrame(flag && scrollX < 0 ? 8 : 7, 15, 308);
			drawFrame(flag && scrollX > 0 ? 10 : 9, 225, 308);

			// Draw current entry and the previous one, sliding accordingly
			setClip(18, 0, 204, 320);

			// x goes from scrollX to 0 over 400 ms; the previous item, whose index visibleCount
			// holds, is drawn scrollX further over so it leaves as the new one enters.
			final int x = lerp(scrollX, 0, 400, d);

			drawTextAt(0, menuSpec[menuSpec[4] + 6], 120 + x, 308, 5);
			// Text 31 is followed by maxLevel, the level that continuing resumes at.
			if (menuSpec[menuSpec[4] + 6] == 31)
			{
				drawNumber(0, maxLevel, 120 + x + measureText(0, 31) - 4, 308, 5);
			}
			if (x != 0)
			{
				drawTextAt(0, menuSpec[visibleCount + 6], 120 + x - scrollX, 308, 5);
				if (menuSpec[visibleCount + 6] == 31)
				{
					drawNumber(0, maxLevel, 120 + x - scrollX + measureText(0, 31) - 4, 308, 5);
				}
			}

			setClip(0, 0, 240, 320);
		}
		else
		{
			// Non-scrolling lists, such as wrapped pages, scroll with held UP or DOWN at the
			// throttled rate; a throttled frame returns without drawing.
			if (!scrolling)
			{
				if ((pressedMask & 1 << Canvas.UP) != 0)
				{
					if (!throttle())
					{
						return;
					}
					scrollUp();
				}
				else if ((pressedMask & 1 << Canvas.DOWN) != 0)
				{
					if (!throttle())
					{
						return;
					}
					scrollDown();
				}
				else
				{
					nextRepeat = 0L;
				}
			}
			else
			{
				// Make sure current position is always visible
				while (menuSpec[4] < scrollPos)
				{
					scrollUp();
				}
				while (menuSpec[4] >= scrollPos + visibleCount)
				{
					scrollDown();
				}
			}

			setScreenTarget();
			drawBuffer(0, 0);

			if (scrolling)
			{
				drawRow(menuSpec[4], false, false, true);
			}

			drawFrameBanner();

			if (scrollable)
			{
				final int extent = visibleCount * rowStep;

				if (scrollPos > 0)
				{
					drawMenuIcon(5, 120 - iconWidth(5) / 2, listTop - iconHeight(5) - 1, 0);
				}

				if (scrollPos + visibleCount < itemCount)
				{
					drawMenuIcon(19, 120 - iconWidth(5) / 2, listTop + extent + 1, 0);
				}
			}

			if (listMode == 2)
			{
				setClip(0, listTop, 240, visibleCount * rowStep);

				for (int k = 0; k < pageCount; k++)
				{
					// Each page mark draws sprite frame PageMarks.frames[k] beside the first line
					// of page k, offset by the scroll.
					drawFrame(PageMarks.frames[k], 45, listTop + (pageStarts[k] - scrollPos) * rowStep);
				}
			}
		}
	}

	/**
	 * In states 120 and 121, LEFT and RIGHT become UP and DOWN so the selection code below moves
	 * the selection, and scrollX picks the slide direction. The right soft key (21) leaves dialogs
	 * by a flag-chosen action, otherwise runs the spec's back action. FIRE in a scrolling list
	 * runs menuSpec[6 + itemCount + selection]: main menu selection 1 runs entry 14, state 121.
	 */
	private static void handlePress(int key)
	{
		if (curState == 125)
		{
			handleTransitionKey(key);
			return;
		}

		if (curState == 120 || curState == 121)
		{
			// Trigger slide animation; remember the previous entry
			visibleCount = menuSpec[4];
			animStart = System.currentTimeMillis();
			switch (key)
			{
				case Canvas.UP:
					scrollX = -204;
					break;
				case Canvas.LEFT:
					key = Canvas.UP;
					scrollX = -204;
					break;
				case Canvas.RIGHT:
					key = Canvas.DOWN;
					// fall through
				case Canvas.DOWN:
					scrollX = 204;
					break;
				default:
					animStart = 0L;
					break;
			}
		}

		if (key == 21)
		{
			// Dialog exits: no moves goes to 208 (state 120), the reset dialog to 12 (state 122),
			// mode 0 to 206 (state 125), mode 1 to 9 (state 126) or 208 after saving progress;
			// index 0 runs nothing. All dialog flags are then cleared.
			int index = 0;
			if (curState == 128)
			{
				if (!newBestTime && !levelDone && !nextLevel)
				{
					if (noMoves)
					{
						index = 208;
					}
					else if (menuSpec == resetTimesDialog)
					{
						index = 12;
					}
				}
				else if (GameData.playMode == 0)
				{
					index = 206;
				}
				else if (GameData.playMode == 1)
				{
					if (nextLevel)
					{
						index = 9;
					}
					else if (levelDone)
					{
						index = 208;
					}
					saveProgress();
				}
				newBestTime = false;
				levelDone = false;
				nextLevel = false;
				noMoves = false;
				setState(index);
			}
			else
			{
				setState(menuSpec[5]);
			}
		}
		else if (key == Canvas.FIRE && curState == 128 && newBestTime)
		{
			if (curState == 128)
			{
				newBestTime = false;
				levelDone = false;
				nextLevel = false;
				noMoves = false;
			}
			// FIRE on a new best time opens name entry through command 7.
			setState(7);
		}
		else if (key == Canvas.FIRE && curState == 128 && !newBestTime && !levelDone && !nextLevel && !noMoves)
		{
			// FIRE on the reset dialog runs command 11, clearing all best times.
			setState(11);
		}

		if (scrolling)
		{
			switch (key)
			{
				case Canvas.UP:
					// Moves the selection with wrap-around, stepping over hidden rows.
					do
					{
						if (--menuSpec[4] < 0)
						{
							menuSpec[4] = (short) (itemCount - 1);
						}
					}
					while ((hiddenMask & 1 << menuSpec[4]) != 0);
					return;
				case Canvas.DOWN:
					do
					{
						if (++menuSpec[4] >= itemCount)
						{
							menuSpec[4] = 0;
						}
					}
					while ((hiddenMask & 1 << menuSpec[4]) != 0);
					return;
				case Canvas.FIRE:
					setState(menuSpec[6 + itemCount + menuSpec[4]]);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Row y: with load the row is placed by row % visibleCount, as when the list is first drawn;
	 * otherwise relative to scrollPos. Hidden rows draw nothing, and the selection box is skipped
	 * in dialogs. A text line ends at the next line start minus 1, dropping the break or space
	 * that ended it.
	 */
	private static final void drawRow(final int row, final boolean load, final boolean scroll, final boolean preSelected)
	{
		final int yy = listTop + (load ? row % visibleCount : row - scrollPos) * rowStep;

		if (scroll)
		{
			setColor(0x6A0105);
		}
		if ((hiddenMask & 1 << row) != 0)
		{
			return;
		}
		if (preSelected && curState != 128)
		{
			setColor(0xB36B01);
			drawRect(42, yy, 155, 14);
		}
		final int y = yy + rowOffset;

		switch (listMode)
		{
			case 0:
				drawTextAt(rowFont, menuSpec[6 + row], scrollX, y, rowAnchor);
				return;
			case 2:
				drawTextRun(rowFont, textData, lineStarts[row], lineStarts[row + 1] - 1, scrollX, y, rowAnchor);
				break;
			default:
				break;
		}
	}

	/**
	 * On shows text 13, off text 14.
	 */
	private static void drawSlot(final int index, final boolean on)
	{
		drawSlotIcon(index, on ? 13 : 14);
	}

	/**
	 * Right-aligns text n at gapSize on list row y, only when that row is visible and not hidden.
	 */
	private static void drawSlotIcon(final int y, final int n)
	{
		if ((hiddenMask & 1 << y) != 0)
		{
			return;
		}
		if (y >= scrollPos && y < scrollPos + visibleCount)
		{
			final int yy = listTop + (y - scrollPos) % visibleCount * rowStep + rowOffset;

			drawTextAt(rowFont, n, gapSize, yy, 2);
		}
	}

	/**
	 * Runs the entry work of nextState and updates curState last, so the curState checks here
	 * still see the state being left. hiddenMask is cleared first and rebuilt per state.
	 */
	private static void advanceState()
	{
		hiddenMask = 0;

		switch (nextState)
		{
			case 101:
				// Starting play: saves become possible, end checks resume, and any older saved
				// game is deleted.
				canSave = true;
				levelEndCheck = true;
				GameData.newGame = true;
				hasSave = false;
				deleteRecord(RMS_REVISIT);
				stopSound();
				musicStarted = false;
				break;
			case 102:
				buildNameEntry();
				break;
			case 120:
				// Bit 0 hides the resume item when there is neither a saved game nor a resumable
				// current one; bit 5 hides the site item.
				if (!hasSave && !canSave)
				{
					hiddenMask = 1;
				}
				if (!hasSiteUrl)
				{
					hiddenMask |= 0x20;
				}
				// Coming back from a game preselects item 0.
				if (curState == 101)
				{
					pendingSel = 0;
				}
				if (!musicStarted && soundOn)
				{
					playSound(0);
					musicStarted = true;
				}
				break;
			case 121:
				countLevels();
				if (!musicStarted && soundOn)
				{
					playSound(0);
					musicStarted = true;
				}

				// Opening the start menu stops saving for the current game and discards the saved
				// one.
				canSave = false;
				if (hasSave)
				{
					hasSave = false;
					deleteRecord(RMS_REVISIT);
				}
				break;
			case 122:
				waitingSave = false;
				break;
			default:
				break;
		}

		if (nextState == 125)
		{
			// The background cycles 12, 13, 14, 12, and any value below 12 restarts at 12.
			// Example: 14 becomes 15, which wraps to 12.
			if (backgroundImage < 12)
			{
				backgroundImage = 12;
			}
			else
			{
				backgroundImage++;
				if (backgroundImage > 14)
				{
					backgroundImage = 12;
				}
			}

			stopSound();
			musicStarted = false;

			enterLevelSelect();
		}
		else if (nextState == 126)
		{
			if (backgroundImage < 12)
			{
				backgroundImage = 12;
			}
			else
			{
				backgroundImage++;
				if (backgroundImage > 14)
				{
					backgroundImage = 12;
				}
			}

			setScreenTarget();
			resetTimer = true;
			GameData.playMode = 1;
			// A new campaign from the start menu begins at level 1 with only the first level seen.
			if (curState == 121)
			{
				GameData.currentLevel = 1;

				for (int i = 0; i < 30; i++)
				{
					GameData.levelSeen[i] = false;
				}

				GameData.levelSeen[0] = true;
			}
			newBestTime = false;
			levelDone = false;
			nextLevel = false;
			noMoves = false;
		}
		else if (nextState == 127)
		{
			if (backgroundImage < 12)
			{
				backgroundImage = 12;
			}
			else
			{
				backgroundImage++;
				if (backgroundImage > 14)
				{
					backgroundImage = 12;
				}
			}
			// Continuing resumes at maxLevel, set by countLevels.
			GameData.currentLevel = maxLevel;
			setScreenTarget();
			resetTimer = true;
			GameData.playMode = 1;
			newBestTime = false;
			levelDone = false;
			nextLevel = false;
			noMoves = false;
		}
		else if (nextState == 128)
		{
			enterDialog();
		}
		else if (nextState != 130 && nextState >= 120)
		{
			updateMenu();
		}
		curState = nextState;
		System.gc();
	}

	/**
	 * Splash and game need the raw key code; menus use only the mapped action.
	 */
	private static void dispatchKey(final int k, final int a)
	{
		switch (curState)
		{
			case 100:
				handleSoundPromptKey(k);
				return;
			case 101:
				handleGameKey(k, a);
				return;
			case 102:
				handleNameKey(k, a);
				return;
			case 130:
				handleExitKey(a);
				return;
			default:
				if (curState >= 120)
				{
					handlePress(a);
				}
				return;
		}
	}

	/**
	 * One step per paint: a deferred command runs alone; otherwise a pending state is applied,
	 * commands of 200 or more being deferred one frame behind a loading screen so it shows while
	 * they run; otherwise the current state paints. Held keys are forgotten on every state change.
	 */
	private static void tick()
	{
		if (pendingCmd != 0)
		{
			runCommand(pendingCmd);
			pendingCmd = 0;
			return;
		}
		if (nextState != 0)
		{
			if (nextState >= 200)
			{
				pendingCmd = nextState;
				drawLoadingScreen();
			}
			else
			{
				advanceState();
			}
			nextState = 0;
			pressedMask = 0;
			return;
		}
		switch (curState)
		{
			case 100:
				paintSplash();
				return;
			case 101:
				runGame();
				checkLevelEnd();
				return;
			case 102:
				paintNameEntry();
				return;
			case 125:
				paintLevelSelect();
				return;
			case 126:
			case 127:
				paintLevelIntro();
				return;
			case 128:
				drawDialog();
				return;
			case 130:
				drawExitScreen();
				return;
			default:
				paintMain();
				return;
		}
	}

	/**
	 * Record layout: sound and vibrate flags, 30 name lengths, then per level 30 name bytes and an
	 * int time, the typed length and bytes, then 30 unlock and 30 seen flags. loadProgress reads
	 * the same order.
	 */
	private static void saveProgress()
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		try
		{
			dos.writeBoolean(soundOn);
			dos.writeBoolean(vibrateOn);
			dos.write(bestNameLengths);
			for (int i = 0; i < 30; i++)
			{
				dos.write(bestNames[i]);
				dos.writeInt(bestTimes[i]);
			}
			// current initials entry
			dos.write(typedLength);

			dos.write(typedName, 0, typedLength);

			for (int i = 0; i < 30; i++)
			{
				dos.writeBoolean(GameData.levelUnlocked[i]);
			}
			for (int i = 0; i < 30; i++)
			{
				dos.writeBoolean(GameData.levelSeen[i]);
			}

			saveRecord(RMS_SETTINGS, bas);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * With no record, openRecord returns null and the first read throws, so every level gets text
	 * 18 as its name and time 0, with sound and vibration on.
	 */
	private static void loadProgress()
	{
		try
		{
			DataInputStream dis = openRecord(RMS_SETTINGS);
			soundOn = dis.readBoolean();
			vibrateOn = dis.readBoolean();
			dis.read(bestNameLengths);
			for (int i = 0; i < 30; i++)
			{
				dis.read(bestNames[i]);
				bestTimes[i] = dis.readInt();
			}
			typedLength = dis.read();

			dis.read(typedName, 0, typedLength);

			GameData.levelUnlocked = new boolean[30];
			GameData.levelSeen = new boolean[30];
			for (int i = 0; i < 30; i++)
			{
				GameData.levelUnlocked[i] = dis.readBoolean();
			}
			for (int i = 0; i < 30; i++)
			{
				GameData.levelSeen[i] = dis.readBoolean();
			}
			// Always have the first level available
			GameData.levelUnlocked[0] = true;
			GameData.levelSeen[0] = true;
		}
		catch (Exception e)
		{
			for (int i = 0; i < 30; i++)
			{
				bestNameLengths[i] = (byte) copyText(18, bestNames[i]);
				bestTimes[i] = 0;
			}

			// Default to sound "on"
			soundOn = true;
			vibrateOn = true;
		}
	}

	/**
	 * Called when the canvas is hidden: clears held keys, and during a game returns to the main
	 * menu through command 208.
	 */
	private static void resetMenu()
	{
		pressedMask = 0;

		if (curState == 101)
		{
			nextState = 208;
		}
	}

	// Jukebox:
	private static void loadSounds()
	{
		// Creates a prefetched MIDI player at volume 75 for each of /s/0.mid to /s/2.mid, pausing
		// 100 ms after each; a failure leaves that player null, and playSound ignores the
		// resulting errors.
		for (int i = 0; i < 3; i++)
		{
			if (soundLoaded[i] == 0)
			{
				try
				{
					final DataInputStream dis = openResource("/s/" + i + ".mid");
					final Player player = Manager.createPlayer(dis, "audio/midi");
					players[i] = player;
					player.prefetch();
					final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
					control.setLevel(75);
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Stops whatever plays so turning sound off takes effect at once.
	 */
	public static final void toggleSound()
	{
		soundOn = !soundOn;
		stopSound();
	}

	public static final void toggleVibrate()
	{
		vibrateOn = !vibrateOn;
		stopSound();
	}

	/**
	 * Vibration and sound are independent: vibration follows vibrateOn and vibrateMs, while sound
	 * stops the current player before starting id. currentSound is set even if starting failed, so
	 * stopSound targets it next.
	 */
	public static final void playSound(final int id)
	{
		if (id < 0)
		{
			return;
		}

		if (vibrateOn)
		{
			try
			{
				final int vibrateDuration = vibrateMs[id];

				if (vibrateDuration != 0)
				{
					App.display.vibrate(vibrateDuration);
				}
			}
			catch (final Exception e)
			{
			}
		}

		if (soundOn)
		{
			stopSound();
			try
			{
				players[id].start();
			}
			catch (final Exception e)
			{
			}
			currentSound = id;
		}
	}

	/**
	 * With currentSound at -1 the index throws and is caught, so calling it with nothing playing
	 * does nothing.
	 */
	public static final void stopSound()
	{
		try
		{
			players[currentSound].stop();
		}
		catch (final Exception e)
		{
		}
		currentSound = -1;
	}

	/**
	 * instance must be set first, since the loader thread started at the end reaches the canvas
	 * through it.
	 */
	public GameCanvas()
	{
		instance = this;

		hasSiteUrl = checkSiteUrl();

		loadSounds();

		startThread(1);
	}

	/**
	 * frameDone is set even after an exception so repaintAndWait never waits on a failed frame.
	 */
	public final void paint(final Graphics g)
	{
		try
		{
			screenGraphics = g;
			setScreenTarget();
			tick();

			pressedMask &= ~releasedMask;
			releasedMask = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		frameDone = true;
	}

	/**
	 * Held actions are tracked only after the splash; each press is dispatched at once, outside
	 * paint.
	 */
	public final void keyPressed(final int key)
	{
		int a = mapKeyAction(key);
		if (curState != 100)
		{
			pressedMask |= (1 << a);
		}
		dispatchKey(key, a);
	}

	public final void keyReleased(final int key)
	{
		if (curState != 100)
		{
			releasedMask |= (1 << mapKeyAction(key));
		}
	}

	public final void hideNotify()
	{
		resetMenu();
	}

	/**
	 * Values of 100 or more become nextState, with 200 and up later run by tick as commands;
	 * smaller values run now as commands. A request for 206 also draws the loading screen right
	 * away.
	 */
	private static void setState(int menu)
	{
		if (menu >= 100)
		{
			nextState = menu;
		}
		else
		{
			runCommand(menu);
		}
		if (nextState == 206)
		{
			drawLoadingScreen();
		}
	}

	private static void enterLevelSelect()
	{
		showLevelSelect();
	}

	private static void paintLevelSelect()
	{
		runTransition();
	}

	/**
	 * Dialogs turn off saving before being drawn.
	 */
	private static void enterDialog()
	{
		canSave = false;

		updateMenu();
	}

	private static void drawDialog()
	{
		drawBuffer(0, 0);
	}

	/**
	 * Same layout as the sound prompt, with text 38 in the middle.
	 */
	private static void drawExitScreen()
	{
		drawImageOrigin(3);

		drawImageAt(4, 0, 320 - imageHeight(4), 0);
		drawTextAt(0, 38, 120, 160, 5);

		final int y = 320 - glyphYOffset(0) - 2;
		final int x = 240 - measureText(0, 40) - 2;
		drawTextAt(0, 39, 2, y, 0);
		drawTextAt(0, 40, x, y, 0);
	}

	/**
	 * FIRE quits through command 200, deferred by tick; the right soft key returns to the main
	 * menu.
	 */
	private static void handleExitKey(final int a)
	{
		if (a == Canvas.FIRE)
		{
			nextState = 200;
			return;
		}
		if (a == 21)
		{
			nextState = 120;
		}
	}

	/**
	 * Text 20 holds the grid size, columns then rows; text 21 holds the characters, and the cursor
	 * position after the last one acts as delete. Here visibleCount is the column count, scrollX
	 * the cell width, itemHeight the first column's centre x, rowStep the row height, listTop the
	 * first row's y and scrollPos the cursor. Example: 10 columns give 15 px cells and (240 - 9 *
	 * 15) >> 1 = 52.
	 */
	private static void buildNameEntry()
	{
		/* Character grid for the initials entry */
		short grid = textOffsets[20];

		visibleCount = textData[grid];

		final byte rows = textData[grid + 1];

		itemCount = textLength(21) - 1;
		scrollX = 154 / visibleCount;
		// Example: 4 rows give rowStep 144 / 5 = 28 and listTop (330 - 3 * 28) >> 1 = 123.
		rowStep = 144 / (rows + 1);
		itemHeight = 240 - (visibleCount - 1) * scrollX >> 1;
		listTop = 330 - (rows - 1) * rowStep >> 1;
		scrollPos = 0;

		// Draw screen background
		setBufferTarget();

		drawPanel(24, 22, 23);

		// Draw input field
		setColor(0xB36B01);
		drawRect(iconWidth(16), 76, 240 - iconWidth(16) * 2, 20);

		drawHud();

		// Draw character set
		final short characters = textOffsets[21];
		for (int i = 0; i <= itemCount; i++)
		{
			// c is the grid row and r the column; each character is centred on its cell by anchor
			// 1.
			final int c = i / visibleCount;
			final int r = i % visibleCount;
			final int x = itemHeight + r * scrollX;
			final int y = listTop + c * rowStep;
			drawTextRun(0, textData, characters + i, characters + i + 1, x, y, 1);
		}
	}

	/**
	 * Key 3 toggles GameData.muteFlag, and arrows move the cursor within 0 to itemCount, UP and
	 * DOWN by one row. FIRE appends the character under the cursor unless that makes the name
	 * wider than 68 px. The right soft key stores the name and score as the current level's best
	 * and requests command 202, which saves and moves on.
	 */
	private static void handleNameKey(final int key, final int action)
	{
		// Left soft key deletes the last character
		if (key == -6)
		{
			if (typedLength > 0)
			{
				typedLength--;
				return;
			}
		}
		else
		{
			if (key == Canvas.KEY_NUM3)
			{
				if (!GameData.muteFlag)
				{
					GameData.muteFlag = true;
					return;
				}
				GameData.muteFlag = false;
				return;
			}

			switch (action)
			{
				case Canvas.UP:
					scrollPos = Math.max(scrollPos - visibleCount, 0);
					return;
				case Canvas.LEFT:
					scrollPos = Math.max(scrollPos - 1, 0);
					return;
				case Canvas.RIGHT:
					scrollPos = Math.min(scrollPos + 1, itemCount);
					return;
				case Canvas.DOWN:
					scrollPos = Math.min(scrollPos + visibleCount, itemCount);
					return;
				case Canvas.FIRE:
					// The last grid position deletes
					if (scrollPos == itemCount)
					{
						if (typedLength > 0)
						{
							typedLength--;
							return;
						}
						break;
					}
					typedName[typedLength++] = textData[textOffsets[21] + scrollPos];

					// The character is added first and measured; if too wide it is removed again,
					// so the name stays within 68 px.
					if (measureBytesNoPad(0, typedName, 0, typedLength) > 68)
					{
						typedLength--;
						return;
					}
					break;
				case 21:
					saveSlot = GameData.currentLevel - 1;
					try
					{
						bestNameLengths[saveSlot] = (byte) typedLength;

						System.arraycopy(typedName, 0, bestNames[saveSlot], 0, typedLength);

						bestTimes[saveSlot] = GameData.score;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					nextState = 202;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The highlight box is one cell wide, centred on the cell; the typed name is centred at y 86,
	 * the middle of the input box drawn at y 76 with height 20.
	 */
	private static void paintNameEntry()
	{
		drawBuffer(0, 0);

		final int r = scrollPos % visibleCount;
		final int col = scrollPos / visibleCount;
		final int rx = itemHeight + r * scrollX;
		final int y = listTop + col * rowStep;

		setColor(0xB36B01);
		drawRect(rx - (scrollX >> 1), y, scrollX, 14);

		// Draw highlighted character
		final int characters = textOffsets[21] + scrollPos;
		drawTextRun(0, textData, characters, characters + 1, rx, y, 1);

		// Draw current initials entry
		drawTextRun(0, typedName, 0, typedLength, 120, 86, 5);
	}

	/**
	 * Linear interpolation, clamped to to once time reaches duration. Example: 204 to 0 over 400
	 * ms at 100 ms gives 204 - 204 * 100 / 400 = 153.
	 */
	private static int lerp(final int from, final int to, final int duration, final long time)
	{
		if (time >= duration)
		{
			return to;
		}
		return (int) (from + (to - from) * time / duration);
	}

	// Breaks the text into lines of at most 154 pixels; -1 is a space, -2 a line break, -5 a page mark
	private static void splitLines()
	{
		// Line starts collect in lineStarts while itemCount counts lines. A space remembers its
		// position and the width up to and including it; when a glyph pushes the width past 154
		// after a space was seen, the line breaks after that space and keeps only the width beyond
		// it. A word with no earlier space is never broken. -5 records a page beginning at the
		// next line, then breaks like -2.
		int lineWidth = 0;
		int widthAtSpace = 0;
		int lastWhitespace = -1;
		itemCount = 0;
		pageCount = 0;

		for (int j = lineStarts[0] = textStart; j < textEnd; j++)
		{
			final byte ch = textBuf[j];

			switch (ch)
			{
				case -5:
					pageStarts[pageCount++] = itemCount + 1;
					// fall through
				case -2:
					lineStarts[++itemCount] = j + 1;
					lastWhitespace = -1;
					lineWidth = 0;
					widthAtSpace = 0;
					break;
				case -1:
					lastWhitespace = j;
					widthAtSpace = lineWidth += glyphAdvance(rowFont, ch);
					break;
				default:
					if ((lineWidth += glyphAdvance(rowFont, ch)) > 154 && lastWhitespace >= 0)
					{
						lineStarts[++itemCount] = lastWhitespace + 1;
						lastWhitespace = -1;
						lineWidth -= widthAtSpace;
					}
					break;
			}
		}

		// Sentinel one past textEnd, so drawRow's end minus 1 lands on textEnd for the last line.
		lineStarts[++itemCount] = textEnd + 1;
	}

	/**
	 * Counts the leading run of seen levels; maxLevel is one more. Example: levels 1 to 3 seen
	 * give maxLevel 4. With at most one or all 30 seen, item 0 of the start menu is hidden.
	 */
	private static void countLevels()
	{
		int iCount = 0;
		GameData.levelUnlocked[0] = true;
		try
		{
			for (int i = 0; i < 30 && GameData.levelSeen[i]; i++)
			{
				iCount++;
			}

			if (iCount <= 1 || iCount >= 30)
			{
				hiddenMask = 1;
			}
			maxLevel = iCount + 1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Commands below 100 come from menu actions through setState; 200 and above come from tick.
	 * Most end by setting nextState.
	 */
	private static void runCommand(int command)
	{
		switch (command)
		{
			case 1:
				waitingSave = true;
				GameControl.toggleSetting(1);
				return;
			case 2:
				waitingSave = true;
				GameControl.toggleSetting(0);
				return;
			case 4:
				// Leaving settings saves progress first only when a setting changed.
				setState(waitingSave ? 201 : 120);
				return;
			case 5:
				nextState = 101;
				if (!GameData.hasProfile)
				{
					GameData.changeScreen(17);
					return;
				}
				GameData.changeScreen(20);
				return;
			case 7:
				nextState = 102;
				return;
			case 8:
				// Quitting from the menu saves the game and progress before the exit screen.
				saveGame();
				saveProgress();
				nextState = 130;
				return;
			case 9:
				nextState = 126;
				return;
			case 10:
				nextState = 127;
				return;
			case 11:
				// Resets every level's best to text 18 and time 0, the same defaults loadProgress
				// uses.
				for (int i = 0; i < 30; i++)
				{
					bestNameLengths[i] = (byte) copyText(18, bestNames[i]);
					bestTimes[i] = 0;
				}
				nextState = 122;
				return;
			case 12:
				nextState = 122;
				break;
			case 200:
				quitApp();
				return;
			case 201:
				saveProgress();
				nextState = 120;
				return;
			case 202:
				saveProgress();
				nextState = 206;
				return;
			case 203:
				loadGame();
				GameData.currentLevel = GameData.savedLevel;
				nextState = 101;
				return;
			case 204:
				canSave = false;
				deleteRecord(RMS_REVISIT);
				return;
			case 205:
				// Resume: while canSave holds the current game is reentered, otherwise the saved
				// one is loaded by command 203.
				nextState = canSave ? 101 : 203;
				if (nextState == 101)
				{
					GameData.changeScreen(16);
					return;
				}
				GameData.changeScreen(17);
				return;
			case 206:
				nextState = 125;
				return;
			case 208:
				nextState = 120;
				return;
			case 209:
				nextState = 128;
				return;
			case 211:
				GameControl.stopSound();
				try
				{
					// Opens siteUrl through the platform, then quits.
					App.instance.platformRequest(siteUrl);
					App.instance.destroyApp(true);
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}
			default:
				break;
		}
	}

	/**
	 * Adds per-row labels over the back buffer: in state 121 text 0 on rows 0 and 1, in state 122
	 * on or off for rows 1 and 2.
	 */
	private static final void drawFrameBanner()
	{
		switch (curState)
		{
			case 121:
				drawSlotIcon(0, 0);
				drawSlotIcon(1, 0);
				break;
			case 122:
				drawSlot(1, soundOn);
				drawSlot(2, vibrateOn);
				return;
			default:
				break;
		}
	}

	/**
	 * The right soft key maps to 21; the left soft key to 20 in the game, otherwise FIRE like the
	 * select key; other codes use the canvas game action, or 0 if that throws. Actions serve as
	 * bit positions in pressedMask.
	 */
	private static int mapKeyAction(int key)
	{
		switch (key)
		{
			case -7: // right soft key
				return 21;
			case -6: // left soft key
				if (curState == 101)
				{
					return 20;
				}
				return Canvas.FIRE;
			case -5: // centre select key
				return Canvas.FIRE;
			default:
				try
				{
					return instance.getGameAction(key);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return 0;
				}
		}
	}

	/**
	 * Builds a system property name and an application property name from byte values. It returns
	 * true only when the character at index 5 of the system property is the digit 2 and the
	 * application property exists; that property's value goes to siteUrl either way.
	 */
	private static boolean checkSiteUrl()
	{
		byte[] bytes = new byte[] {0x6D, 0x69, 0x63, 0x72, 0x6F, 0x65, 0x64, 0x69, 0x74, 0x69, 0x6F, 0x6E, 0x2E, 0x70, 0x72, 0x6F, 0x66, 0x69, 0x6C, 0x65, 0x73};
		byte[] bytes2 = new byte[] {0x53, 0x69, 0x74, 0x65, 0x55, 0x52, 0x4C};
		String name = new String(bytes);
		String key = new String(bytes2);
		boolean ret = 2 == Integer.parseInt(System.getProperty(name).substring(5, 6));

		siteUrl = App.instance.getAppProperty(key);
		if ((siteUrl == null) || !ret)
		{
			return false;
		}
		return true;
	}

	// Quits unless the identifier from the data file matches the application property
	private static void checkAppIdent()
	{
		byte[] bytes = new byte[] {0x6D, 0x69, 0x63, 0x72, 0x6F, 0x65, 0x64, 0x69, 0x74, 0x69, 0x6F, 0x6E, 0x2E, 0x70, 0x6C, 0x61, 0x74, 0x66, 0x6F, 0x72, 0x6D};
		byte[] bytes2 = new byte[] {0x50, 0x6C, 0x61, 0x74, 0x66, 0x6F, 0x72, 0x6D};
		new String(bytes);
		String key = new String(bytes2);
		// Both sides are lowercased, so the match ignores case.
		String property = ((MIDlet) App.instance).getAppProperty(key).toLowerCase();
		boolean isOK = new String(appIdent).toLowerCase().compareTo(property) == 0;

		if (!isOK)
		{
			try
			{
				App.instance.destroyApp(true);
			}
			catch (MIDletStateChangeException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The length is one signed byte, so up to 127 bytes are read; on an I/O error the partly
	 * filled array is returned, or null if the length could not be read.
	 */
	private static byte[] readByteArray(final DataInputStream d)
	{
		byte[] data = null;
		try
		{
			final byte length = d.readByte();
			data = new byte[length];
			for (int i = 0; i < length; i++)
			{
				data[i] = d.readByte();
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		return data;
	}
}
