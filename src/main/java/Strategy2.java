/*
 * Runs a turn-based strategy game on a hex map as a single MIDlet whose state is almost entirely
 * static fields. A top-level `state` picks the LCDUI screen built from the packed `screenTable`,
 * and inside the game canvas (state 12) a second machine, `subState`, steps through map loading,
 * messages, player moves, enemy turns and results via `changeState`, `onTick` and `handleKey`.
 * Levels, units, trigger scripts and texts come from bundled resources. Settings and save games go
 * to record stores, and `findPath` runs A* over the hex grid for movement, AI target choice and
 * range checks. The constructor must run before `startApp`, because it loads texts, settings and
 * level offsets that every later state reads.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class.
 */

public class Strategy2 extends MIDlet implements CommandListener {

	/**
	 * Current top-level screen id; -1 until `startApp` first runs, 12 is the game canvas, and 16
	 * is forced by `setState` whenever `errorCode` is nonzero.
	 */
	public static int state;
	private static List list;
	private static Form form;
	/**
	 * Bitmaps indexed by image slot; `loadImages` fills and frees them according to `imageWanted`,
	 * reading from one packed resource.
	 */
	private static Image[] images = new Image[29];
	/**
	 * Request flags per image slot: `loadImages` frees every slot whose flag is false and loads
	 * every flagged slot that is still null.
	 */
	public static boolean[] imageWanted = new boolean[29];
	// image index, frame width, frame height per sprite kind
	private static byte[] spawnTable = { 0, 18, 21, 4, 15, 17 };
	/**
	 * Fixed pool of 30 sprite slots; the byte returned by `spawnSprite` is an index into this
	 * array, and `paintSprites` draws in slot order.
	 */
	private static SpriteAnimation[] sprites;
	private static int spriteCount;
	/**
	 * Parallel to the entries of `list`: entry n holds the command id that `runCommand`
	 * receives when list item n is selected.
	 */
	private static Vector listIds;
	/**
	 * Small key/value map packed as key<<8 | value, used to remember the last selected list index
	 * for each state, so values above 255 lose their high bits.
	 */
	private static Vector flagVector;
	/**
	 * States pushed when a command carries bit 0x400 and popped by the back command 6, giving
	 * nested menus a way to return.
	 */
	private static Vector stateStack;
	/**
	 * First packed word of the most recently built screen; its low nibble (1 form, 2 list) tells
	 * `leaveState` which references to drop, and bits 4 to 7 give the list kind.
	 */
	private static int menuFlags;
	// Pairs of packed words describing screens, lists, commands, items and alerts
	private static int[] screenTable = { 49152032, 1025, 49152064, 1026, 3602, 4, -16612011, 1028, -16677819, 1028,
			-16662139, 1028, -16645931, 1028, -16760459, 4, 21778, 10, -16431851, 1034, -16382955, 1034, -956235517,
			1034, 20754, 21, 16941315, 1045, 20498, 22, 16941315, 1046, 1057, 23, -16776923, 23, -16776971, 23,
			-972716653, 1047, 17122355, 1047, 16658, 24, 16941315, 1048, 20498, 25, 16941315, 1049, 1057, 26,
			-16776923, 26, -16776971, 26, -972667501, 1050, 17171507, 1050, 17458, 6, -16776219, 6, -16775803, 6,
			16843011, 1030, 6162, 7, -16318235, 7, -16301435, 7, -16285035, 7, -16268683, 7, 16843011, 1031, 225, 17,
			-16776811, 17, 16892163, 1041, 641, 18, 16892163, 1042, 657, 19, 16892163, 1043, 625, 20, 16892163, 1044,
			209, 8, -16775819, 8, 16843011, 1032, 0, 4108, 1121, 13, -16776971, 13, -972929645, 13, 16974899, 1037, 0,
			4110, 321, 16, -972930813, 16 };
	/**
	 * Game canvas for state 12, kept while other states are shown so that re-entering state 12
	 * resumes the same loop; `quitLevel` stops it and clears it.
	 */
	private static GameLoop gameLoop;
	/**
	 * Two persisted flags loaded from BooleanStorage1: element 0 drives the backlight through
	 * `DeviceControl.setLights`, and element 1 allows vibration.
	 */
	public static boolean[] settings;
	public static int frameScale = 65536;
	static Class appClass;
	static Strategy2 instance;
	/**
	 * Raw bytes of the language file; they exist only while `loadStrings` runs and are nulled
	 * right after decoding.
	 */
	public static byte[] textData;
	/**
	 * Decoded strings indexed by text id; only indices flagged in `textLoaded` are filled, and
	 * `getText` returns a single space for the rest.
	 */
	public static String[] texts = new String[224];
	public static boolean[] textLoaded = new boolean[224];
	/**
	 * Set by `pauseApp` during play; the next key press unpauses, except the right soft key, which
	 * opens state 13.
	 */
	public static boolean paused;
	/**
	 * Result code of the last record-store write (0 ok, 1 error, 2 no space); any nonzero value
	 * makes the next `setState` or `enterState` go to error state 16.
	 */
	public static int errorCode;
	public static Font smallFont;
	public static Font largeFont;
	public static Random random;
	/**
	 * In-game phase inside state 12; values below 1000 serve `gameMode` 1, values from 1000 up
	 * serve `gameMode` 2, and -1 means none.
	 */
	public static int subState;
	/**
	 * When true, `applyState` shows loading screen 14 and starts a `StartupThread` instead of
	 * building the requested screen directly.
	 */
	private static boolean loading;
	private static int nextState;
	private static int gameMode;
	private static int variant;
	/**
	 * Tick countdown between consecutive AI or move actions; phase 9 and 1004 only move on once it
	 * reaches zero or below.
	 */
	private static int actionDelay;
	/**
	 * Key code buffered by `handleKey` and consumed on the next `onTick`; 0 means no pending key,
	 * and `handleSubStateKey` always clears it.
	 */
	private static int lastKey;
	/**
	 * True while a sub-state change or level load is in progress; `handleKey` drops keys during
	 * that window.
	 */
	private static boolean transitioning;
	private static int levelCount;
	/**
	 * Byte offsets of campaign level records inside gamedata.dat, read as 4-byte little-endian
	 * values by `loadGameData`.
	 */
	private static int[] levelOffsets;
	/**
	 * Text id for each campaign level title, taken from the second byte of each level record by
	 * `loadLevelTitles`.
	 */
	private static int[] levelTextIds;
	private static int skirmishCount;
	/**
	 * Offsets and title text ids of the level records used when `gameMode` is 2, laid out like the
	 * campaign ones.
	 */
	private static int[] skirmishOffsets;
	private static int[] skirmishTextIds;
	public static int tileTypeCount;
	/**
	 * Size of one tile frame in the tile sheet, read per level by `loadLevel`.
	 */
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * Horizontal distance between neighbouring columns; columns overlap, so this is smaller than
	 * `tileWidth` whenever the level data says so.
	 */
	public static int cellWidth;
	/**
	 * Vertical shift applied to odd columns, which are drawn this many pixels higher than even
	 * ones.
	 */
	public static int rowStep;
	/**
	 * Number of columns and rows drawn per frame, derived in `loadLevel` from the screen size plus
	 * a margin so partly visible cells at the edges get drawn.
	 */
	public static int visibleCols;
	public static int visibleRows;
	/**
	 * Image slot of the tile sheet for the current level; it also picks the background and label
	 * colours in `paintMap` and `loadLevel`.
	 */
	public static int themeId;
	private static SpriteAnimation tileSprite;
	public static boolean skipAnimation = false;
	/**
	 * Marquee state for long unit names in `paintUnitPanel`: start character, visible length,
	 * maximum characters that fit, and time of the last step.
	 */
	private static int scrollOffset = 0;
	private static int scrollLength = 1;
	private static int scrollMaxChars = 0;
	private static long lastScrollTime = 0L;
	public static int screenWidth;
	public static int screenHeight;
	public static int textColor;
	public static int shadowColor;
	public static int terrainTypeCount;
	/**
	 * Movement table indexed by a unit's `terrainIndex` and then by tile id; bit 0x80 makes the
	 * tile impassable and the low 7 bits are its move cost.
	 */
	public static byte[][] terrainTypes;
	public static int overlayTypeCount;
	public static byte[][] overlayTypes;
	/**
	 * Tile id per cell, indexed [row][column]; the same y-then-x order is used by `unitGrid`.
	 */
	public static byte[][] mapTiles;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * First visible column and row of the map; `updateViewport` and `centerView` keep them inside
	 * the map.
	 */
	public static int viewX;
	public static int viewY;
	/**
	 * Pixel offset of the first visible cell, adjusted at map edges by `updateViewport` so border
	 * cells line up with the screen.
	 */
	public static int mapOffsetX;
	public static int mapOffsetY;
	private static boolean levelLoaded;
	/**
	 * Index of the chosen level in the campaign or second-mode list; it is also byte 0 of every
	 * save.
	 */
	private static int selectedIndex;
	/**
	 * First byte of a level record: 0 means a scripted level with triggers and an end-turn menu,
	 * and 1 means the result is decided purely by which side still has units.
	 */
	private static int levelType;
	private static int startX;
	private static int startY;
	/**
	 * Objective read from the level record; `computeTurnResult` switches on it, and
	 * `victoryParam`, the area corners, `minLeft`, `requiredTurn` and `minCount` are its
	 * parameters.
	 */
	private static int victoryType;
	private static int victoryParam;
	private static int areaX1;
	private static int areaY1;
	private static int areaX2;
	private static int areaY2;
	private static int minLeft;
	private static int requiredTurn;
	private static int minCount;
	/**
	 * Highest campaign level the level list offers; stored as byte 2 of campaign saves.
	 */
	private static int unlockedIndex;
	/**
	 * Occupancy of map cells, indexed [y][x]; `unitAt` reads it and only reports live units.
	 */
	public static Unit[][] unitGrid;
	private static int unitTypeCount;
	/**
	 * Image slot of the first unit sheet: a unit's sprite image is `unitImageBase` plus its type,
	 * with frame size taken from `unitFrameSizes`.
	 */
	private static int unitImageBase;
	/**
	 * Frame width and height per unit type, two bytes each, indexed by type*2.
	 */
	private static byte[] unitFrameSizes;
	/**
	 * Number of team 0 units; it bounds every loop over `playerUnits`, since dead units stay in
	 * the vector.
	 */
	public static int unitCount;
	/**
	 * Running total of `playerDamaged` added each turn, capped at `unitCount`; trigger rules with
	 * bit 4 and 0x10 need it to be zero.
	 */
	public static int playerLost;
	/**
	 * Count of team 0 units removed so far, incremented by `removeUnit`; live units are
	 * `unitCount` minus this.
	 */
	public static int team0Dead;
	public static int playerDamaged;
	public static int playerRemoved;
	public static Vector playerUnits;
	/**
	 * Team 0 units whose `importance` is above zero; objectives 5 and 8 fail when any of them
	 * dies.
	 */
	public static Vector playerKeyUnits;
	public static int enemyCount;
	public static int enemyLost;
	public static int team1Dead;
	public static int enemyDamaged;
	public static int enemyRemoved;
	public static Vector enemyUnits;
	public static Vector enemyKeyUnits;
	/**
	 * Sprite slot of the map cursor; frame 0 is the plain cursor and frame 1 is the one shown
	 * while a unit is selected.
	 */
	private static byte mapSpriteId;
	private static int cursorX;
	private static int cursorY;
	private static int lastCursorX = -1;
	private static int lastCursorY;
	/**
	 * Reusable two-element buffer holding the cursor's screen position after `toScreen`.
	 */
	private static int[] cursorScreen = new int[2];
	public static Unit selectedUnit;
	public static Unit hoverUnit;
	/**
	 * True while the cursor cell has a path from `selectedUnit` that its action points can pay
	 * for; the confirm key then commits that path.
	 */
	private static boolean placing;
	/**
	 * Cursor positions saved for each side, so that switching `currentTeam` restores where that
	 * side last looked.
	 */
	private static int savedX;
	private static int savedY;
	private static int altX;
	private static int altY;
	/**
	 * Indices of the last unit visited by `cycleSelection` for each team, kept in saves.
	 */
	private static int playerCycle;
	private static int enemyCycle;
	private static boolean showMinimap = true;
	private static boolean turnEnded = false;
	/**
	 * Position in `enemyUnits` of the unit the AI is acting with during phase 9; -1 means the
	 * phase has just started.
	 */
	private static int unitCycleIndex;
	private static Unit currentUnit;
	/**
	 * Side whose turn it is, 0 or 1, flipped with ^= 1 at turn changes.
	 */
	private static int currentTeam;
	private static int turnNumber;
	private static int turnResult;
	/**
	 * Set when the last campaign level is won, so leaving the result phase quits to the menu
	 * instead of loading another level.
	 */
	private static boolean campaignFinished;
	/**
	 * 5x5 frame pieces cut from image 1, shared by `paintButton`, `paintPanel` and `paintHud`.
	 */
	private static SpriteAnimation frameSprite;
	/**
	 * Height of the bottom unit panel: twice the small font height rounded down to a multiple of
	 * 5; `panelHeight` is 5 less.
	 */
	private static int panelRowHeight;
	private static int panelHeight;
	private static Displayable currentDisplay;
	// Eight bytes per slot: sprite, tile x, tile y, offset x, offset y, phase, timer, speed
	private static byte[] effectSlots;
	/**
	 * Number of busy slots in `effectSlots`, at most 4.
	 */
	private static byte activeEffects;
	/**
	 * Current trigger message split into lines that fit the message box.
	 */
	private static String[] wrappedLines;
	private static Image messageImage;
	private static Graphics messageGraphics;
	/**
	 * Typewriter cursor for `stepMessage`: character within the current line, line number, last
	 * line drawn, and pen x.
	 */
	private static int charIndex;
	public static int lineIndex;
	private static int lastLine;
	private static int currentX;
	/**
	 * Y of the line being typed inside the message image; `stepMessage` keeps typing at this
	 * height and scrolls the image up.
	 */
	private static int offsetY;
	private static int lineHeight;
	public static boolean boxDrawn = false;
	/**
	 * Set by scroll keys so that the next `flushMessage` redraws the visible lines.
	 */
	private static boolean needsRefresh = false;
	/**
	 * When true, phase 1 redraws whole lines through `flushMessage` instead of typing one
	 * character per tick.
	 */
	private static boolean showWholeText = false;
	/**
	 * Top line of the message scroll bar thumb in `paintGame`, kept below the line count minus 3.
	 */
	private static int scrollLine = 0;
	/**
	 * Image slot of the portrait shown beside the current message, taken from the trigger action.
	 */
	private static int portrait;
	private static char currentChar;
	private static int charWidth;
	/**
	 * Nine bytes per rule: [0] condition flags, [1] count parameter, [2..5] area corners, [7]
	 * turn, and [8] set to 1 once the rule has fired.
	 */
	public static byte[][] triggerRules;
	/**
	 * Pairs of (rule index, unit `id`) naming the units that rules with flag 0x40 watch.
	 */
	public static byte[][] triggerTargets;
	/**
	 * Six bytes per action: owning rule, text id, two parameters, portrait slot, and a used flag
	 * set when its message has been shown.
	 */
	public static byte[][] triggerActions;
	/**
	 * Rule picked by the last `checkTriggers` run, or -1 if none matched.
	 */
	public static byte triggeredRule;
	public static byte triggerTargetCount;
	public static byte triggerActionIndex;
	public static boolean needsTextRefresh = true;
	// Neighbour offsets for even and odd hex columns
	private static final int[][] neighbourOffsets = { { 0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0 },
			{ 0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1 } };
	/**
	 * Target of the running `findPath` call; `canEnter` lets the search enter an enemy on this
	 * cell, and it is reset to -1 afterwards.
	 */
	private static int goalX;
	private static int goalY;
	/**
	 * Binary min-heap of node ids ordered by `fScore`, 1-based with the root at index 1.
	 */
	private static int[] openHeap;
	/**
	 * Per-cell stamp that tells whether a cell is closed (equal to `searchMark`) or open
	 * (`searchMark` - 1) in the current search, so the grid never needs clearing between searches.
	 */
	private static int[][] nodeMarks;
	private static int[] nodeX;
	private static int[] nodeY;
	private static int[][] parentX;
	private static int[][] parentY;
	private static int[] fScore;
	private static int[][] gScore;
	private static int[] hScore;
	/**
	 * Steps of the last found path as x,y pairs, from the first step after the start up to the
	 * target.
	 */
	public static int[] pathNodes;
	/**
	 * 1 when the last search found a path and 2 when none exists; it is reset to 0 at the start of
	 * each search.
	 */
	public static int pathResult;
	public static int pathLength;
	public static int pathCost;
	/**
	 * Generation counter bumped by 2 per search; `findPath` clears `nodeMarks` and restarts it at
	 * 10 once it passes a million.
	 */
	private static int searchMark = 10;
	/**
	 * Progress of the cheat key sequence: bit n is set once step n has matched, and all six bits
	 * unlock every campaign level.
	 */
	static byte cheatMask = 0;
	static final int[] cheatCode = { 48, 51, 50, 55, 52, 50 };
	static byte cheatStep = 0;
	static boolean cheatUnlocked = false;

	public Strategy2() {
		// Prints a fixed build banner to standard output.
		System.out.println("Compiled on 08/02/05 15:47:29");
		// The class reference is kept so static code can load resources with
		// `getResourceAsStream`.
		appClass = this.getClass();
		instance = this;
		state = -1;
		subState = -1;
		stateStack = new Vector();
		flagVector = new Vector();
		sprites = new SpriteAnimation[30];
		for (int i = 0; i < 29; i++) {
			imageWanted[i] = false;
		}
		// Text ids below 90 are the menu texts and are loaded at startup; the game-only range from
		// 90 up is loaded when state 12 is entered.
		for (int i = 0; i < 224; i++) {
			if (i < 90) {
				textLoaded[i] = true;
			} else {
				textLoaded[i] = false;
			}
		}
		loadStrings();
		settings = loadBooleanRecord(1, 2);
		// Applies the saved backlight choice at startup; `leaveState` does the same when the
		// settings screen closes.
		if (settings[0]) {
			if (settings[0]) {
				try {
					DeviceControl.setLights(0, 100);
				} catch (Exception e) {
				}
			}
		} else {
			try {
				DeviceControl.setLights(0, 0);
			} catch (Exception e) {
			}
		}
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// For example, a small font 13 pixels high gives 26 / 5 * 5 = 25 here and a `panelHeight`
		// of 20, so frame pieces tile exactly.
		panelRowHeight = smallFont.getHeight() * 2 / 5 * 5;
		panelHeight = panelRowHeight - 5;
		random = new Random();
		// Must come before `loadLevelTitles`, which reads title bytes at the offsets that
		// `loadGameData` fills in.
		loadGameData();
		loadLevelTitles();
	}

	/**
	 * Only the first start moves to state 1; resuming after a pause keeps whatever screen was
	 * current.
	 */
	protected void startApp() {
		if (state == -1) {
			setState(1);
		}
	}

	protected void pauseApp() {
		if (state == 12) {
			paused = true;
		}
		// Forces the message box background to be repainted when the game is shown again.
		boxDrawn = false;
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public static void pushState(int s) {
		stateStack.addElement(new Integer(s));
	}

	/**
	 * Returns the most recently pushed state; an empty stack makes `Vector.lastElement` throw
	 * NoSuchElementException.
	 */
	private static int popState() {
		int s = ((Integer) stateStack.lastElement()).intValue();
		stateStack.removeElement(stateStack.lastElement());
		return s;
	}

	/**
	 * Ignores events from screens that are no longer current, then turns the event into a 14-bit
	 * command id: a list selection uses the stored `listIds` entry, and a command combines its
	 * priority shifted left by 13 with its two stored fields, passing back = true for BACK-type
	 * commands.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d != currentDisplay) {
			return;
		}
		if (c == List.SELECT_COMMAND) {
			runCommand(((Integer) listIds.elementAt(list.getSelectedIndex())).intValue() & 0x3fff, false);
		} else if (c instanceof IndexedCommand) {
			IndexedCommand indexed = (IndexedCommand) c;
			runCommand((c.getPriority() << 13 | indexed.flags | indexed.id) & 0x3fff, c.getCommandType() == Command.BACK);
		}
	}

	/**
	 * Builds screen `s` by scanning every word pair in `screenTable` whose second word has `s` in
	 * its low 10 bits; the low nibble of the first word picks what the pair adds (0 canvas, 1
	 * form, 2 list, 3 command, 5 item, 6 alert). Table order matters, because commands and items
	 * attach to the container created by an earlier pair in the same scan.
	 */
	private static Displayable createScreen(int s) {
		Displayable r = null;
		for (int i = 0; i < screenTable.length; i += 2) {
			int f1 = screenTable[i];
			int f2 = screenTable[i + 1];
			if (s == (f2 & 0x3ff)) {
				switch (f1 & 0xf) {
				case 0: // canvas
					// A canvas takes the first word's top bits as one argument and a 14-bit id,
					// formed from the flag bits of the second word and a 10-bit field, as the
					// other.
					r = new GameLoop(instance, f1 >>> 14, f2 & 0x3c00 | f1 >> 4 & 0x3ff);
					menuFlags = f1;
					break;
				case 1: // form
					form = new Form(getText(f1 >> 4 & 0x3ff));
					r = form;
					r.setCommandListener(instance);
					menuFlags = f1;
					break;
				case 2: { // list
					int listType;
					// Maps the table's list kind to LCDUI list types: 1 becomes Choice.IMPLICIT, 2
					// EXCLUSIVE and 3 MULTIPLE.
					switch (f1 >> 4 & 0xf) {
					case 1:
						listType = List.IMPLICIT;
						break;
					case 2:
						listType = List.EXCLUSIVE;
						break;
					case 3:
						listType = List.MULTIPLE;
						break;
					default:
						listType = 0;
						break;
					}
					try {
						list = new List(getText(f1 >> 8 & 0x3ff), listType);
						listIds = new Vector();
						r = list;
						r.setCommandListener(instance);
					} catch (Exception e) {
						// A failed List construction is shown as a blocking error alert, and the
						// scan goes on with `r` left as it was.
						Alert alert = new Alert("Error", e.toString() + "list: " + list + "(" + (f1 >> 8 & 0x3ff)
								+ ")" + listType + "(" + textData + ")", null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						Display.getDisplay(instance).setCurrent(alert);
					}
					menuFlags = f1;
					break;
				}
				case 3: // command
					// The top bit run of the first word becomes the command priority, bit 24
					// selects type 2 (BACK) instead of 1 (SCREEN), and the remaining fields are
					// stored so that `commandAction` can rebuild the id.
					r.addCommand(new IndexedCommand(getText(f1 >> 4 & 0x3ff),
							(f1 >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN, f1 >>> 25, f2 & 0x3c00, f1 >> 14 & 0x3ff));
					break;
				case 5: { // item
					Image image = null;
					// Top byte 255 means the item has no image; any other value is an image slot
					// that must already be loaded.
					if (f1 >>> 24 != 255) {
						image = images[f1 >>> 24];
					}
					if (form != null) {
						if (image != null) {
							form.append(image);
							break;
						}
						// Screen 8 appends the MIDlet-Version property under its text item.
						if (s == 8) {
							form.append(getText(f1 >> 4 & 0x3ff) + "\n" + instance.getAppProperty("MIDlet-Version") + "");
							break;
						}
						form.append(getText(f1 >> 4 & 0x3ff));
						break;
					}
					if (list != null) {
						list.append(getText(f1 >> 4 & 0x3ff), image);
						// Each list entry records the command id it triggers, combined from a
						// 10-bit field of the first word and the flag bits of the second.
						listIds.addElement(new Integer(f1 >> 14 & 0x3ff | f2 & 0x3c00));
					}
					break;
				}
				case 6: { // alert
					Alert alert = new Alert(getText(f1 >> 4 & 0x3ff));
					alert.setString(getText(f1 >> 14 & 0x3ff));
					// The top byte counts in 50 ms steps, so 40 gives a 2000 ms alert and 0 makes
					// the alert stay until dismissed.
					int timeout = (f1 >>> 24) * 50;
					alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
					r = alert;
					break;
				}
				default:
					break;
				}
			}
		}
		return r;
	}

	private static void showScreen(int s) {
		Display.getDisplay(instance).setCurrent(createScreen(s));
	}

	/**
	 * Opens without creating, so a missing store throws and yields false; an existing store is
	 * closed again at once.
	 */
	private static boolean storeExists(int number) {
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("ByteStorage" + number, false);
		} catch (Exception e) {
			return false;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Removes the single record before deleting the store, and does nothing when the store is
	 * absent; every failure is swallowed.
	 */
	private static void deleteStore(int number) {
		if (!storeExists(number)) {
			return;
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + number, false);
			if (recordStore.getNumRecords() == 1) {
				recordStore.deleteRecord(1);
			}
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("ByteStorage" + number);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns record 1 of the ByteStorage store; if the store or record cannot be read it returns
	 * a one-byte array holding 0, so callers that index past element 0 must check the length.
	 */
	private static byte[] loadRecord(int number, boolean overlap) {
		RecordStore recordStore = null;
		byte[] record;
		try {
			recordStore = RecordStore.openRecordStore("ByteStorage" + number, false);
			record = recordStore.getRecord(1);
		} catch (Exception e) {
			record = new byte[1];
			record[0] = 0;
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return record;
	}

	private static int saveRecord(byte[] data, int number) {
		return writeRecord(data, number, -1, false);
	}

	/**
	 * Returns 0 on success, 2 when free space is under twice the data length, and 1 on other
	 * failures. An empty store first gets a one-byte placeholder record so that `setRecord(1,
	 * ...)` has a target, and if the write then does not happen the newly created store is deleted
	 * again.
	 */
	private static int writeRecord(byte[] data, int number, int freeSpace, boolean b) {
		int r = 0;
		RecordStore recordStore = null;
		boolean create = false;
		try {
			recordStore = RecordStore.openRecordStore("ByteStorage" + number, true);
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(data, 0, 1);
				create = true;
			}
			if (recordStore.getSizeAvailable() < data.length * 2) {
				r = 2;
			} else {
				recordStore.setRecord(1, data, 0, data.length);
				create = false;
			}
		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
				r = 2;
			} else {
				r = 1;
			}
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				if (create) {
					deleteStore(number);
				}
			} catch (Exception e) {
			}
		}
		return r;
	}

	/**
	 * Stored bytes are inverted: 0 means true and anything else false, so {0,1} reads as
	 * {true,false}; a missing store yields all true, which turns on every setting by default.
	 */
	private static boolean[] loadBooleanRecord(int number, int length) {
		boolean[] r = new boolean[length];
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("BooleanStorage" + number, false);
			byte[] record = recordStore.getRecord(1);
			for (int i = 0; i < length; i++) {
				if (record[i] == 0) {
					r[i] = true;
				}
			}
		} catch (Exception e) {
			for (int i = 0; i < length; i++) {
				r[i] = true;
			}
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return r;
	}

	/**
	 * Writes the inverse of `loadBooleanRecord`'s mapping, with the same placeholder-record and
	 * return-code rules as `writeRecord`.
	 */
	private static int saveBooleanRecord(boolean[] data, int number) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = data[i] ? (byte) 0 : (byte) 1;
		}
		int r = 0;
		RecordStore recordStore = null;
		boolean create = false;
		try {
			recordStore = RecordStore.openRecordStore("BooleanStorage" + number, true);
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(bytes, 0, 1);
				create = true;
			}
			if (recordStore.getSizeAvailable() < bytes.length * 2) {
				r = 2;
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
				create = false;
			}
		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
				r = 2;
			} else {
				r = 1;
			}
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
				if (create) {
					RecordStore.deleteRecordStore("BooleanStorage" + number);
				}
			} catch (Exception e) {
			}
		}
		return r;
	}

	private static void loadLanguage(String language) {
		try {
			InputStream stream = appClass.getResourceAsStream("/" + language + ".lng");
			byte[] buffer = new byte[2];
			stream.read(buffer, 0, 2);
			// The 2-byte little-endian length counts the header itself, so header bytes 0x10,0x02
			// give 0x0210 = 528 and 526 data bytes follow.
			int size = ((buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256) - 2;
			byte[] data = new byte[size];
			// `textData` is replaced only when the whole body was read; on a short read or an
			// exception the previous value stays.
			if (stream.read(data) == size) {
				textData = data;
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Id 1023, the all-ones value of a 10-bit text field, and any id not loaded both yield a
	 * single space, so callers never get null.
	 */
	public static String getText(int text) {
		if (text == 1023) {
			return " ";
		}
		if (texts[text] != null) {
			return texts[text];
		}
		return " ";
	}

	/**
	 * Decodes one string from `textData`. After the increment, the two 16-bit little-endian words
	 * at i+1 and i+3 (i = 2 * id) give the start and end byte offsets, so id 0 reads its start
	 * from bytes 3-4 and its end from bytes 5-6, and the following entry starts where this one
	 * ends.
	 */
	public static String readText(int text) {
		if (textData == null) {
			return "";
		}
		if (text == 1023) {
			return " ";
		}
		text++;
		int i = text * 2;
		int end = (textData[i + 4] + 256) % 256 << 8 | (textData[i + 3] + 256) % 256;
		int start = (textData[i + 2] + 256) % 256 << 8 | (textData[i + 1] + 256) % 256;
		byte[] bytes = new byte[end - start];
		System.arraycopy(textData, start, bytes, 0, bytes.length);
		// First byte selects the encoding: 0 = 8-bit, 1 = UTF-16LE, 2 = modified UTF-8
		switch (textData[0]) {
		case 0:
			return new String(bytes, 0, bytes.length).replace('\r', '\n');
		case 1: {
			// Two bytes per character, low byte first; an odd trailing byte is dropped.
			StringBuffer buffer = new StringBuffer(bytes.length / 2);
			for (int j = 0; j < bytes.length - 1; j += 2) {
				buffer.append((char) ((bytes[j + 1] + 256) % 256 << 8 | (bytes[j] + 256) % 256));
			}
			return buffer.toString().replace('\r', '\n');
		}
		case 2: {
			// `readUTF` expects a 2-byte big-endian length first, so the slice is copied behind
			// such a header.
			byte[] utf = new byte[bytes.length + 2];
			utf[0] = (byte) (bytes.length >>> 8);
			utf[1] = (byte) bytes.length;
			System.arraycopy(bytes, 0, utf, 2, bytes.length);
			try {
				return new DataInputStream(new ByteArrayInputStream(utf)).readUTF().replace('\r', '\n');
			} catch (Exception e) {
				break;
			}
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Linear search by key, the bits above the low 8; returns the element index or -1.
	 */
	private static int findFlagIndex(int key) {
		for (int i = 0; i < flagVector.size(); i++) {
			if (((Integer) flagVector.elementAt(i)).intValue() >>> 8 == key) {
				return i;
			}
		}
		return -1;
	}

	private static void setFlagValue(int key, int value) {
		// Packs key and value into one Integer, e.g. key 22 and value 3 become 22<<8 | 3 = 5635;
		// an existing key is overwritten in place.
		int entry = value | key << 8;
		int index = findFlagIndex(key);
		if (index == -1) {
			flagVector.addElement(new Integer(entry));
		} else {
			flagVector.setElementAt(new Integer(entry), index);
		}
	}

	/**
	 * Returns 0 for keys never stored, so a list with no remembered selection starts at its first
	 * item.
	 */
	private static int getFlagValue(int key) {
		int index = findFlagIndex(key);
		if (index == -1) {
			return 0;
		}
		return ((Integer) flagVector.elementAt(index)).intValue() & 0xff;
	}

	/**
	 * Bit 0x400 pushes the current state and opens the target state, bit 0x800 shows a screen
	 * without changing `state`, and back command 6 forgets the remembered list position and
	 * returns to the pushed state. Every other id is an action from the switch below.
	 */
	public void runCommand(int command, boolean back) {
		if ((command & 0x400) != 0) {
			pushState(state);
			setState(command & 0x3ff);
			return;
		}
		if ((command & 0x800) != 0) {
			showScreen(command & 0x3ff);
			return;
		}
		if (back && command == 6) {
			setFlagValue(state, 0);
			menuFlags &= ~0xf0;
			setState(popState());
			return;
		}
		switch (command & 0x3ff) {
		case 1:
			destroyApp(true);
			break;
		case 9:
			quitLevel();
			break;
		case 10:
			// Ids 10 and 14 continue from a save (`variant` 1), while 12 and 16 start the level
			// chosen in the list (`variant` 2); `gameMode` 1 is the campaign and 2 the second
			// level set.
			gameMode = 1;
			variant = 1;
			setState(12);
			break;
		case 11:
			setState(22);
			break;
		case 12:
			// Starting a chosen campaign level deletes the campaign save before the game state
			// loads.
			deleteStore(1);
			gameMode = 1;
			variant = 2;
			selectedIndex = list.getSelectedIndex();
			setState(12);
			break;
		case 13:
			setState(23);
			break;
		case 14:
			gameMode = 2;
			variant = 1;
			setState(12);
			break;
		case 15:
			setState(25);
			break;
		case 16:
			gameMode = 2;
			variant = 2;
			selectedIndex = list.getSelectedIndex();
			setState(12);
			break;
		case 17:
			setState(26);
			break;
		case 28:
			enterState(17, true);
			break;
		case 29:
			enterState(18, true);
			break;
		case 30:
			enterState(19, true);
			break;
		case 31:
			enterState(20, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs `leaveState` for the old state before `state` changes, so the cleanup sees which screen
	 * is closing.
	 */
	public static void setState(int s) {
		leaveState();
		if (errorCode != 0) {
			s = 16;
		}
		state = s;
		applyState();
	}

	/**
	 * Like `setState`, but also records `loading` and `nextState` for the loading screen path in
	 * `applyState`.
	 */
	public static void enterState(int s, boolean loading) {
		leaveState();
		if (errorCode != 0) {
			s = 16;
		}
		Strategy2.loading = loading;
		nextState = s;
		state = s;
		applyState();
	}

	/**
	 * Builds and shows the screen for the new `state` and fills its state-specific contents. With
	 * `loading` set it swaps in loading screen 14 and starts a `StartupThread` only after the
	 * display has switched. State 12 reuses the long-lived `gameLoop` instead of building a new
	 * canvas.
	 */
	private static void applyState() {
		Displayable d = null;
		Thread t = null;
		if (loading) {
			t = new StartupThread();
			state = 14;
			d = createScreen(state);
			((GameLoop) d).startLoop(false, true);
		} else if (state != 12) {
			d = createScreen(state);
		}
		switch (state) {
		case 1:
			try {
				images[27] = Image.createImage("/icon27.png");
			} catch (Exception e) {
			}
			((GameLoop) d).startLoop(true, true);
			break;
		case 2:
			try {
				images[28] = Image.createImage("/icon28.png");
			} catch (Exception e) {
			}
			((GameLoop) d).startLoop(true, true);
			break;
		case 6:
			list.setSelectedFlags(settings);
			break;
		case 8: {
			char[] calendarDay = new String("08/02/05 15:47:29").toCharArray();
			StringItem about = new StringItem(null, "(c) 20" + calendarDay[6] + calendarDay[7] + ",\n" + getText(87)
					+ "\n" + getText(14) + "\n" + instance.getAppProperty("MIDlet-Version"));
			form.set(0, about);
			break;
		}
		case 12:
			if (gameLoop == null) {
				gameLoop = (GameLoop) createScreen(state);
				gameLoop.startLoop(true, true);
			} else {
				gameLoop.rendering = true;
			}
			d = gameLoop;
			// Entering the game swaps the text set: menu ids below 90 are dropped and game ids 90
			// to 118 loaded, except for the few menu ids re-enabled next, which the game screens
			// still use.
			for (int i = 0; i <= 118; i++) {
				if (i < 90) {
					textLoaded[i] = false;
				} else {
					textLoaded[i] = true;
				}
			}
			textLoaded[89] = true;
			textLoaded[67] = true;
			textLoaded[15] = true;
			textLoaded[23] = true;
			loadStrings();
			// Requests the images every in-game screen draws, before `loadImages` reads them in
			// one pass.
			imageWanted[0] = true;
			imageWanted[2] = true;
			imageWanted[5] = true;
			imageWanted[1] = true;
			imageWanted[7] = true;
			imageWanted[8] = true;
			imageWanted[21] = true;
			imageWanted[22] = true;
			imageWanted[23] = true;
			imageWanted[24] = true;
			imageWanted[25] = true;
			imageWanted[26] = true;
			imageWanted[4] = true;
			loadImages();
			// The first entry into state 12 starts loading a level: sub-state 0 for the campaign
			// and 1000 for the second mode; returning from state 13 keeps the running level.
			if (!levelLoaded) {
				if (gameMode == 1) {
					changeState(0);
					break;
				}
				if (gameMode == 2) {
					changeState(1000);
				}
			}
			break;
		case 15:
			((GameLoop) d).startLoop(true, true);
			break;
		case 16: {
			int message;
			switch (errorCode) {
			case 2:
				message = 21;
				break;
			default:
				message = 22;
				break;
			}
			// Error code 2 (no space) shows text 21 and any other code text 22; the code is
			// cleared so the next `setState` is not redirected again.
			form.append(getText(message));
			errorCode = 0;
			break;
		}
		case 18:
			imageWanted[21] = true;
			imageWanted[22] = true;
			imageWanted[23] = true;
			imageWanted[24] = true;
			loadImages();
			form.append(images[21]);
			form.append("\n");
			form.append(getText(26));
			form.append("\n\n");
			form.append(images[22]);
			form.append("\n");
			form.append(getText(27));
			form.append("\n\n");
			form.append(images[23]);
			form.append("\n");
			form.append(getText(28));
			form.append("\n\n");
			form.append(images[24]);
			form.append("\n");
			form.append(getText(29));
			break;
		case 19:
			// Keeps only sheets 12 to 20 requested, so memory is freed before they load.
			for (int i = 0; i < 29; i++) {
				if (i >= 12 && i <= 20) {
					imageWanted[i] = true;
				} else {
					imageWanted[i] = false;
				}
			}
			loadImages();
			for (int i = 12; i <= 20; i++) {
				if (images[i] != null) {
					int width = images[i].getWidth();
					int height = images[i].getHeight();
					// Sheets wider than 100 pixels are treated as six frames wide, so a 120-pixel
					// sheet gives 20-pixel frames; frame 1 of each is drawn into a standalone
					// image for the form.
					if (width > 100) {
						width /= 6;
					}
					Image image = Image.createImage(width, height);
					Graphics g = image.getGraphics();
					if (i == 19) {
						g.setColor(0);
						g.fillRect(0, 0, width, height);
					}
					SpriteAnimation s = new SpriteAnimation(images[i], width, height);
					s.setFrame(1);
					s.setPosition(0, 0);
					s.draw(g);
					// The form gets an immutable copy of the drawn image; the sheet is then freed
					// at once to keep memory low while the next one loads.
					Image im2 = Image.createImage(image);
					if (image != null) {
						form.append(im2);
						form.append(" \n");
						form.append(getText(18 + i));
						if (i != 20) {
							form.append("\n\n");
						}
					}
					imageWanted[i] = false;
					images[i] = null;
				}
			}
			break;
		case 20: {
			String credits = getText(44) + ", " + getText(51) + ": " + getText(75) + "\n\n" + getText(45) + ", "
					+ getText(53) + ": " + getText(76) + "\n\n" + getText(46) + ", " + getText(49) + ": "
					+ getText(77) + "\n\n" + getText(43) + ", " + getText(55) + ": " + getText(72) + "\n\n"
					+ getText(48) + ": " + getText(78) + "\n\n" + getText(50) + ": " + getText(79) + "\n\n"
					+ getText(54) + ": " + getText(74) + "\n\n" + getText(56) + ": " + getText(73) + "\n\n"
					+ getText(42) + ", " + getText(52) + ": " + getText(71) + "\n\n" + getText(60) + ", "
					+ getText(47) + ": " + getText(19) + "\n\n" + getText(57) + ": " + getText(86) + "\n\n"
					+ getText(58) + ": " + getText(64) + "\n\n" + getText(61) + ": " + getText(70);
			form.append(credits);
			break;
		}
		case 21: {
			byte[] data = loadRecord(1, true);
			byte max = 0;
			byte m1 = 0;
			// Continue is offered only when a campaign save exists and its level index (byte 0)
			// does not exceed its unlocked index (byte 2).
			if (data != null && data.length > 2) {
				m1 = data[0];
				max = data[2];
			}
			if (storeExists(1) && m1 <= max) {
				list.append(getText(17), null);
				listIds.addElement(new Integer(10));
				list.append(getText(66), null);
				listIds.addElement(new Integer(13));
				break;
			}
			list.append(getText(66), null);
			listIds.addElement(new Integer(11));
			break;
		}
		case 22: {
			// After the cheat sequence every campaign level is listed; otherwise levels up to the
			// saved unlocked index, and never more than `levelCount`.
			if (cheatUnlocked) {
				for (int i = 0; i < levelCount; i++) {
					list.append(getText(levelTextIds[i]), null);
					listIds.addElement(new Integer(12));
				}
				break;
			}
			byte[] data = loadRecord(1, true);
			byte level = 0;
			if (data != null && data.length > 2) {
				level = data[2];
				unlockedIndex = level;
			}
			for (int i = 0; i <= level && i < levelCount; i++) {
				list.append(getText(levelTextIds[i]), null);
				listIds.addElement(new Integer(12));
			}
			break;
		}
		case 24:
			if (storeExists(2)) {
				list.append(getText(17), null);
				listIds.addElement(new Integer(14));
				list.append(getText(66), null);
				listIds.addElement(new Integer(17));
				break;
			}
			list.append(getText(66), null);
			listIds.addElement(new Integer(15));
			break;
		case 25:
			// Opening this list deletes the save of the second mode.
			deleteStore(2);
			for (int i = 0; i < skirmishCount; i++) {
				list.append(getText(skirmishTextIds[i]), null);
				listIds.addElement(new Integer(16));
			}
			break;
		default:
			break;
		}
		if (d != null) {
			// For implicit lists, restores the remembered selection, clamped to the last item when
			// the list has shrunk.
			if (d instanceof List && (menuFlags >> 4 & 0xf) == 1 && ((List) d).size() > 0) {
				int i = getFlagValue(state);
				if (i >= ((List) d).size()) {
					i = ((List) d).size() - 1;
				}
				try {
					((List) d).setSelectedIndex(i, true);
				} catch (Exception e) {
				}
			}
			Display.getDisplay(instance).setCurrent(d);
			currentDisplay = d;
		}
		if (t != null) {
			t.start();
		}
	}

	/**
	 * Releases what the closing state loaded and saves what it edited; it then drops the form or
	 * list reference according to the low nibble of `menuFlags`, after storing an implicit list's
	 * selection under the state being left.
	 */
	private static void leaveState() {
		switch (state) {
		case 1:
			images[27] = null;
			break;
		case 2:
			images[28] = null;
			break;
		case 6:
			// Reads the checkbox states back into `settings`, applies the backlight choice, and
			// persists the flags; a failed write lands in `errorCode`.
			list.getSelectedFlags(settings);
			if (settings[0]) {
				if (settings[0]) {
					try {
						DeviceControl.setLights(0, 100);
					} catch (Exception e) {
					}
				}
			} else {
				try {
					DeviceControl.setLights(0, 0);
				} catch (Exception e) {
				}
			}
			errorCode = saveBooleanRecord(settings, 1);
			break;
		case 12:
			// Leaving the game frees every image and switches the text set back to the menu range
			// below 90.
			unloadAllImages();
			for (int i = 0; i <= 118; i++) {
				if (i < 90) {
					textLoaded[i] = true;
				} else {
					textLoaded[i] = false;
				}
			}
			loadStrings();
			break;
		case 18:
			imageWanted[21] = false;
			imageWanted[22] = false;
			imageWanted[23] = false;
			imageWanted[24] = false;
			loadImages();
			break;
		case 19:
			for (int i = 12; i <= 20; i++) {
				imageWanted[i] = false;
			}
			loadImages();
			break;
		default:
			break;
		}
		switch (menuFlags & 0xf) {
		case 1:
			form = null;
			break;
		case 2:
			if ((menuFlags >> 4 & 0xf) == 1) {
				setFlagValue(state, list.getSelectedIndex());
			}
			list = null;
			listIds = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one game tick: forces a garbage collection, lets any buffered key end a pause, and
	 * otherwise handles the buffered key before advancing the current sub-state.
	 */
	public static void onTick() {
		System.gc();
		if (paused) {
			if (lastKey != 0) {
				paused = false;
				lastKey = 0;
			}
		} else if (state == 12) {
			handleSubStateKey();
			updateSubState();
		}
	}

	/**
	 * Only buffers keys for the next tick. The right soft key (-7) opens state 13 from a pause or
	 * from any sub-state other than the loading, message and result-like ones listed below, and
	 * keys arriving while `transitioning` is true are discarded.
	 */
	public static void handleKey(int key) {
		if (paused) {
			if (key == -7) {
				lastKey = 0;
				setState(13);
			} else {
				lastKey = key;
			}
			return;
		}
		switch (state) {
		case 12:
			if (key == -7 && subState != 1 && subState != 8 && subState != 1005 && subState != 0 && subState != 3
					&& subState != 1000) {
				gameLoop.rendering = false;
				setState(13);
				return;
			}
			if (transitioning) {
				lastKey = 0;
				break;
			}
			lastKey = key;
			break;
		default:
			break;
		}
	}

	public static void noop(int key) {
	}

	/**
	 * Moves the cursor one hex by keypad or direction key, clamped to the map. Odd columns are
	 * drawn higher, so diagonal keys change y only on one column parity: key 1 from (3,5) goes to
	 * (2,4), while from (2,5) it goes to (1,5). The left soft key or 0 opens the end-turn menu (8
	 * for scripted levels, 1005 otherwise).
	 */
	private static void moveCursorByKey() {
		switch (lastKey) {
		case -6:
		case 48:
			if (levelType == 0) {
				changeState(8);
				break;
			}
			changeState(1005);
			break;
		case -4:
		case 54:
			if (cursorX < mapWidth - 1) {
				cursorX++;
			}
			break;
		case -3:
		case 52:
			if (cursorX > 0) {
				cursorX--;
			}
			break;
		case -2:
		case 56:
			if (cursorY < mapHeight - 1) {
				cursorY++;
			}
			break;
		case -1:
		case 50:
			if (cursorY > 0) {
				cursorY--;
			}
			break;
		case 35:
			getSprite(mapSpriteId).setFrame(0);
			cycleSelection();
			break;
		case 42:
			showMinimap = !showMinimap;
			break;
		case 49:
			if ((cursorX & 1) == 1) {
				if (cursorY > 0 && cursorX > 0) {
					cursorX--;
					cursorY--;
				}
				break;
			}
			if (cursorX > 0) {
				cursorX--;
			}
			break;
		case 51:
			if ((cursorX & 1) == 1) {
				if (cursorY > 0 && cursorX < mapWidth - 1) {
					cursorX++;
					cursorY--;
				}
				break;
			}
			if (cursorX < mapWidth - 1) {
				cursorX++;
			}
			break;
		case 55:
			if ((cursorX & 1) == 0) {
				if (cursorY < mapHeight - 1 && cursorX > 0) {
					cursorX--;
					cursorY++;
				}
				break;
			}
			if (cursorX > 0) {
				cursorX--;
			}
			break;
		case 57:
			if ((cursorX & 1) == 0) {
				if (cursorY < mapHeight - 1 && cursorX < mapWidth - 1) {
					cursorX++;
					cursorY++;
				}
				break;
			}
			if (cursorX < mapWidth - 1) {
				cursorX++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches the buffered key according to the current sub-state and always clears `lastKey`
	 * at the end, so each key acts once.
	 */
	private static void handleSubStateKey() {
		switch (subState) {
		case 1:
			// Down scrolls the message one line; the thumb only starts moving once the fourth line
			// is reached and stops three lines before the end.
			if (lastKey == 56 || lastKey == -2) {
				lineIndex++;
				if (lineIndex >= wrappedLines.length - 1) {
					lineIndex = wrappedLines.length - 1;
				}
				if (lineIndex >= 3 && scrollLine < wrappedLines.length - 3 - 1) {
					scrollLine++;
				}
				showWholeText = true;
				needsRefresh = true;
				break;
			}
			if (lastKey == 50 || lastKey == -1) {
				lineIndex--;
				scrollLine--;
				if (lineIndex >= wrappedLines.length - 1) {
					lineIndex--;
					scrollLine--;
				}
				if (scrollLine < 0) {
					scrollLine = 0;
				}
				showWholeText = true;
				needsRefresh = true;
				break;
			}
			// Any other key first shows the whole message, then moves on to the rule's next
			// action; when no action is left it checks the triggers again, and with none firing
			// returns to play (6) or to the result phase (10) once the turn is decided.
			if (lastKey != 0) {
				if (needsTextRefresh) {
					showWholeText = true;
					needsRefresh = true;
					needsTextRefresh = false;
					break;
				}
				if (startMessage()) {
					showWholeText = false;
					break;
				}
				if (!checkTriggers()) {
					if (turnResult == -1) {
						changeState(6);
						break;
					}
					changeState(10);
					break;
				}
				showWholeText = !startMessage();
			}
			break;
		case 5:
			if (lastKey != 0) {
				changeState(1);
			}
			break;
		case 6:
			moveCursorByKey();
			switch (lastKey) {
			case -5:
			case 53:
				// Confirming a valid target hands the found path to the unit and switches to move
				// phase 7, which watches the unit walk.
				if (placing) {
					getSprite(mapSpriteId).setVisible(false);
					selectedUnit.setPath(pathNodes, pathLength);
					placing = false;
					getSprite(mapSpriteId).setFrame(1);
					scrollOffset = 0;
					scrollLength = 1;
					changeState(7);
					break;
				}
				// Confirming on the selected unit deselects it, and confirming on another unit of
				// the moving side selects it; enemy units are ignored.
				if (hoverUnit != null) {
					if (hoverUnit == selectedUnit) {
						selectedUnit = null;
						getSprite(mapSpriteId).setFrame(0);
					} else if (hoverUnit.team == currentTeam) {
						selectedUnit = hoverUnit;
						getSprite(mapSpriteId).setFrame(1);
						updateCursorSprite();
					}
				}
				break;
			default:
				break;
			}
			break;
		case 7:
			if (lastKey == 42) {
				showMinimap = !showMinimap;
				break;
			}
			if (lastKey != 0 && lastKey != -7) {
				skipAnimation = !skipAnimation;
			}
			break;
		case 8:
			switch (lastKey) {
			case -7:
				changeState(6);
				break;
			case -6:
				// The left soft key ends the turn: control passes to the other side and phase 9
				// runs its units.
				currentTeam ^= 1;
				changeState(9);
				break;
			default:
				break;
			}
			// Every key in the end-turn menu is also fed to the cheat sequence check.
			checkCheatCode();
			break;
		case 9:
			if (lastKey == 42) {
				showMinimap = !showMinimap;
				break;
			}
			if (lastKey != 0 && lastKey != -7) {
				skipAnimation = !skipAnimation;
			}
			break;
		case 1002:
			if (lastKey != 0) {
				changeState(1003);
			}
			break;
		case 1003:
			moveCursorByKey();
			switch (lastKey) {
			case -5:
			case 53:
				if (placing) {
					selectedUnit.setPath(pathNodes, pathLength);
					placing = false;
					getSprite(mapSpriteId).setFrame(1);
					changeState(1004);
					break;
				}
				if (hoverUnit != null) {
					if (hoverUnit == selectedUnit) {
						selectedUnit = null;
						getSprite(mapSpriteId).setFrame(0);
					} else if (hoverUnit.team == currentTeam) {
						selectedUnit = hoverUnit;
						getSprite(mapSpriteId).setFrame(1);
						updateCursorSprite();
					}
				}
				break;
			default:
				break;
			}
			break;
		case 1004:
			if (lastKey == 42) {
				showMinimap = !showMinimap;
				break;
			}
			if (lastKey != 0 && lastKey != -7) {
				skipAnimation = !skipAnimation;
			}
			break;
		case 1005:
			// Swaps the cursor between the two sides' stored positions before handing the turn
			// over, so each side finds the view where it left it.
			if (lastKey == -6) {
				if (currentTeam == 0) {
					savedX = cursorX;
					savedY = cursorY;
					cursorX = altX;
					cursorY = altY;
				} else {
					altX = cursorX;
					altY = cursorY;
					cursorX = savedX;
					cursorY = savedY;
				}
				selectedUnit = null;
				centerView(cursorX, cursorY);
				updateSelection(false);
				placing = false;
				currentTeam ^= 1;
				changeState(1006);
				break;
			}
			if (lastKey == -7) {
				changeState(1003);
			}
			break;
		case 1007:
			if (lastKey != 0) {
				quitLevel();
			}
			break;
		default:
			break;
		}
		lastKey = 0;
	}

	/**
	 * Runs the old sub-state's exit before the new one's entry. Entry handlers may call
	 * `changeState` again, and that nested call clears `transitioning` before the outer call does.
	 */
	public static void changeState(int substate) {
		transitioning = true;
		exitSubState();
		subState = substate;
		enterSubState();
		transitioning = false;
	}

	/**
	 * Applies the one-time effects of entering a sub-state: image requests, message start, turn
	 * bookkeeping with a save, or level results.
	 */
	private static void enterSubState() {
		switch (subState) {
		case 0:
			imageWanted[0] = true;
			imageWanted[3] = true;
			imageWanted[1] = true;
			imageWanted[2] = true;
			imageWanted[5] = true;
			imageWanted[7] = true;
			imageWanted[8] = true;
			imageWanted[21] = true;
			imageWanted[22] = true;
			imageWanted[23] = true;
			imageWanted[24] = true;
			imageWanted[25] = true;
			imageWanted[26] = true;
			loadImages();
			break;
		case 1:
			placing = false;
			getSprite(mapSpriteId).setVisible(false);
			// When no trigger fires on entry, the message phase is skipped and play (6) or the
			// result phase (10) follows at once.
			if (!checkTriggers()) {
				if (turnResult == -1) {
					changeState(6);
					break;
				}
				changeState(10);
				break;
			}
			startMessage();
			break;
		case 2:
			// A new player turn: unit flags are tallied and reset, the side flips, and the
			// campaign is saved; a failed save jumps to error state 16.
			advanceTurn();
			currentTeam ^= 1;
			errorCode = saveGame(1, false);
			if (errorCode != 0) {
				setState(16);
			}
			break;
		case 5:
		case 1002:
			getSprite(mapSpriteId).setVisible(false);
			break;
		case 6:
		case 1003:
			updateSelection(true);
			placing = false;
			break;
		case 7:
			skipAnimation = false;
			turnEnded = false;
			break;
		case 9:
			skipAnimation = false;
			savedX = cursorX;
			savedY = cursorY;
			placing = false;
			unitCycleIndex = -1;
			currentUnit = null;
			getSprite(mapSpriteId).setVisible(false);
			break;
		case 10:
			// On a win the next level becomes current and is unlocked, and the campaign is saved
			// as finished; on any other result only the unlock index is updated.
			computeTurnResult();
			if (turnResult == 0) {
				selectedIndex++;
				if (selectedIndex >= levelCount) {
					selectedIndex = levelCount - 1;
				}
				if (unlockedIndex < selectedIndex) {
					unlockedIndex = selectedIndex;
				}
				errorCode = saveGame(1, true);
			} else {
				if (unlockedIndex <= selectedIndex && selectedIndex < levelCount) {
					unlockedIndex = selectedIndex;
				}
				errorCode = saveGame(1, true);
			}
			if (errorCode != 0) {
				setState(16);
			}
			// A won level that is not the last one loads the next level through sub-state 0, and
			// leaving 10 has already unloaded the current one. An undecided or drawn result
			// resumes play, and a loss or a completed campaign quits to the menu.
			if (turnResult == 0 && !campaignFinished) {
				variant = 2;
				changeState(0);
				break;
			}
			if (!campaignFinished && turnResult != 1) {
				changeState(6);
				break;
			}
			quitLevel();
			break;
		case 1004:
			skipAnimation = false;
			getSprite(mapSpriteId).setVisible(false);
			actionDelay = 2;
			break;
		case 1006:
			advanceTurn();
			// The second mode saves only when the turn returns to side 0.
			if (currentTeam == 0) {
				errorCode = saveGame(2, false);
			}
			if (errorCode != 0) {
				setState(16);
			}
			break;
		case 1007:
			// A decided game in the second mode deletes its save and vibrates if vibration is
			// enabled.
			deleteStore(2);
			if (settings[1]) {
				try {
					DeviceControl.startVibra(50, 550L);
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes what the leaving sub-state changed: cursor visibility, message resources, the cursor
	 * position saved for the enemy phase, or the whole level after results.
	 */
	private static void exitSubState() {
		switch (subState) {
		case 1:
			placing = false;
			if (getSprite(mapSpriteId) != null) {
				getSprite(mapSpriteId).setVisible(true);
			}
			clearMessage();
			break;
		case 5:
		case 1002:
			getSprite(mapSpriteId).setVisible(true);
			getSprite(mapSpriteId).setFrame(0);
			break;
		case 7:
		case 1004:
			placing = false;
			getSprite(mapSpriteId).setVisible(true);
			skipAnimation = false;
			break;
		case 9:
			cursorX = savedX;
			cursorY = savedY;
			selectedUnit = null;
			centerView(cursorX, cursorY);
			if (getSprite(mapSpriteId) != null) {
				getSprite(mapSpriteId).setVisible(true);
			}
			updateSelection(false);
			placing = false;
			skipAnimation = false;
			break;
		case 10:
			campaignFinished = false;
			unloadLevel();
			resetLevelState();
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the current sub-state by one tick; loading phases run their whole load inside one
	 * tick with `transitioning` set.
	 */
	private static void updateSubState() {
		switch (subState) {
		case 0:
			transitioning = true;
			// Variant 1 restores the saved campaign through `loadGame`; variant 2 loads the chosen
			// level fresh, raises the unlocked index if needed, and saves immediately so that
			// continue works.
			if (variant == 1) {
				loadSelectedIndex(1);
			}
			if (variant == 2) {
				loadCampaignLevel(selectedIndex);
				byte[] data = loadRecord(1, true);
				if (data.length >= 2) {
					unlockedIndex = data[2];
				}
				if (unlockedIndex < selectedIndex && selectedIndex < levelCount) {
					unlockedIndex = selectedIndex;
				}
				errorCode = saveGame(1, false);
			} else {
				loadGame(1);
			}
			mapSpriteId = spawnSprite((byte) 0);
			getSprite(mapSpriteId).setVisible(false);
			changeState(3);
			transitioning = false;
			break;
		case 1:
			if (messageImage != null) {
				if (showWholeText) {
					flushMessage();
					break;
				}
				stepMessage();
			}
			break;
		case 2:
			if (!transitioning) {
				changeState(5);
			}
			break;
		case 3:
			transitioning = true;
			prepareTurn();
			updateSelection(true);
			updateUnits();
			updateViewport();
			changeState(5);
			transitioning = false;
			break;
		case 6:
			updateSelection(false);
			updateUnits();
			updateEffects();
			break;
		case 7:
			updateUnits();
			updateEffects();
			// The move phase ends once the selected unit has stopped, or at once if there is none
			// and no side-0 unit lives, and then waits for running effects to finish before
			// checking the result.
			if (selectedUnit == null) {
				if (unitCount - team0Dead == 0) {
					turnEnded = true;
				}
			} else if (!turnEnded) {
				if (!selectedUnit.moving) {
					turnEnded = true;
				}
				break;
			}
			if (turnEnded && activeEffects == 0) {
				computeTurnResult();
				if (turnResult == 0 && selectedIndex >= levelCount - 1) {
					campaignFinished = true;
				}
				turnEnded = false;
				changeState(1);
			}
			break;
		case 9:
			if (enemyCount > 0) {
				currentUnit = null;
				// At index -1 the AI starts with the first enemy unit; later ticks wait until
				// effects are finished and the current unit is idle or dead.
				if (unitCycleIndex == -1) {
					unitCycleIndex++;
					currentUnit = (Unit) enemyUnits.elementAt(unitCycleIndex);
					if (currentUnit.alive) {
						currentUnit.executeOrders();
						actionDelay = 2;
					}
				} else {
					currentUnit = (Unit) enemyUnits.elementAt(unitCycleIndex);
					if (activeEffects == 0 && !currentUnit.moving && !currentUnit.attacking || !currentUnit.alive) {
						// `actionDelay` adds a pause after each unit: from 2 it takes two idle
						// ticks to reach 0 and the third tick picks the next unit.
						if (actionDelay <= 0) {
							if (unitCycleIndex < enemyCount - 1) {
								unitCycleIndex++;
								currentUnit = (Unit) enemyUnits.elementAt(unitCycleIndex);
								if (currentUnit != null && currentUnit.alive) {
									skipAnimation = false;
									currentUnit.executeOrders();
									actionDelay = 2;
								}
							} else if (activeEffects == 0) {
								computeTurnResult();
								if (turnResult == -1) {
									changeState(2);
								} else {
									if (turnResult == 0 && selectedIndex >= levelCount - 1) {
										campaignFinished = true;
									}
									// Sub-state 1 may go straight on to the result, which unloads the level, so the
									// tick ends here.
									changeState(1);
									break;
								}
							}
						}
						actionDelay--;
					}
				}
				updateSelection(false);
				updateUnits();
				updateEffects();
			}
			break;
		case 1000:
			transitioning = true;
			// Variant 2 loads the chosen level fresh; otherwise the save of the second mode is
			// restored.
			if (variant == 2) {
				loadSkirmishLevel(selectedIndex);
			} else {
				loadGame(2);
			}
			mapSpriteId = spawnSprite((byte) 0);
			prepareTurn();
			updateSelection(true);
			updateUnits();
			updateViewport();
			changeState(1002);
			transitioning = false;
			break;
		case 1002:
			updateUnits();
			updateViewport();
			updateEffects();
			break;
		case 1003:
			updateSelection(false);
			updateUnits();
			updateEffects();
			break;
		case 1004: {
			updateUnits();
			updateEffects();
			boolean stopped;
			if (selectedUnit == null) {
				stopped = true;
			} else {
				stopped = !selectedUnit.moving;
			}
			// The move ends once the selected unit stops and effects finish, after `actionDelay`
			// has counted down; an undecided game returns to selection, and a decided one goes to
			// result 1007.
			if (stopped) {
				if (activeEffects == 0 && actionDelay <= 0) {
					computeTurnResult();
					if (turnResult == -1) {
						changeState(1003);
					} else {
						changeState(1007);
					}
				}
				actionDelay--;
			}
			break;
		}
		case 1006:
			updateSelection(false);
			updateUnits();
			updateViewport();
			if (!transitioning) {
				changeState(1002);
			}
			break;
		case 2000:
			changeState(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Prepares a freshly loaded level for play: the cursor sprite exists, the four effect slots
	 * and path buffers are allocated, and the cursor sits on the first side-0 unit. `turnResult`
	 * becomes undecided.
	 */
	private static void prepareTurn() {
		if (getSprite(mapSpriteId) == null) {
			mapSpriteId = spawnSprite((byte) 0);
		}
		spawnEffects();
		allocatePathBuffers();
		Unit u = (Unit) playerUnits.firstElement();
		if (u != null) {
			cursorX = u.tileX;
			cursorY = u.tileY;
		}
		turnResult = -1;
	}

	/**
	 * Frees everything the level allocated beyond the map data: effect slots, all sprites, all
	 * images and the path buffers.
	 */
	private static void resetLevelState() {
		frameSprite = null;
		releaseEffects();
		unloadAllSprites();
		unloadAllImages();
		freePathBuffers();
	}

	/**
	 * Leaving the current sub-state first (through sub-state -1) lets its exit handler run before
	 * the level is unloaded, the canvas stopped and the main menu shown.
	 */
	private static void quitLevel() {
		transitioning = false;
		paused = false;
		changeState(-1);
		unloadLevel();
		resetLevelState();
		if (gameLoop != null) {
			gameLoop.rendering = false;
			gameLoop.running = false;
			gameLoop = null;
		}
		setState(4);
	}

	/**
	 * Decides whether the search may step onto a cell. An occupied cell is enterable only when it
	 * is the search goal and holds a unit not of `currentTeam`, or when the unit has mode 0 and
	 * the cell is not the goal; a free cell is blocked when its terrain entry has bit 0x80 set.
	 */
	static boolean canEnter(Unit u, int x, int y) {
		Unit target = unitAt(x, y);
		if (target != null) {
			if (target.team != currentTeam && x == goalX && y == goalY || u.mode == 0 && (x != goalX || y != goalY)) {
				return true;
			}
			return false;
		}
		return (terrainTypes[u.terrainIndex][mapTiles[y][x]] & 0x80) == 0;
	}

	/**
	 * Move cost of a cell for the unit's movement class, 0 to 127.
	 */
	public static int terrainCost(Unit u, int x, int y) {
		return terrainTypes[u.terrainIndex][mapTiles[y][x]] & 0x7f;
	}

	public static void updateCursorSprite() {
		cursorScreen[0] = cursorX;
		cursorScreen[1] = cursorY;
		toScreen(cursorScreen);
		// Places the cursor sprite 11 pixels right of and 12 above the cell's screen origin.
		getSprite(mapSpriteId).setPosition(cursorScreen[0] + 11, cursorScreen[1] - 12);
	}

	/**
	 * Scrolls the view by at most one cell per call when the cursor comes within one cell of the
	 * edge, then clamps it to the map; with 10 visible columns, viewX 0 and cursor x 9, viewX
	 * becomes 1. At the map's first and last row or column the pixel offsets align the edge cells
	 * with the screen.
	 */
	public static void updateViewport() {
		if (cursorX < viewX + 1) {
			viewX--;
		} else if (cursorX >= viewX + visibleCols - 1) {
			viewX++;
		}
		if (cursorY < viewY + 1) {
			viewY--;
		} else if (cursorY >= viewY + visibleRows - 1) {
			viewY++;
		}
		if (viewX < 0) {
			viewX = 0;
		} else if (viewX > mapWidth - visibleCols) {
			viewX = mapWidth - visibleCols;
		}
		if (viewY < 0) {
			viewY = 0;
		} else if (viewY > mapHeight - visibleRows) {
			viewY = mapHeight - visibleRows;
		}
		if (cursorX == 0) {
			mapOffsetX = 0;
		} else if (cursorX == mapWidth - 1) {
			mapOffsetX = screenWidth - (visibleCols * cellWidth + tileWidth / 4);
		} else {
			mapOffsetX = -tileWidth / 4;
		}
		if (cursorY == 0) {
			mapOffsetY = rowStep;
		} else if (cursorY == mapHeight - 1) {
			mapOffsetY = screenHeight - (visibleRows * tileHeight + 3);
		} else {
			mapOffsetY = -3;
			// When the visible rows overshoot the screen by more than one tile, the map is raised
			// by the excess so the cursor row stays on screen.
			int k = visibleRows * tileHeight - screenHeight;
			if (k > tileHeight) {
				mapOffsetY -= k - tileHeight;
			}
		}
	}

	/**
	 * Recomputes the hovered unit and whether the cursor cell is a legal move target, but only
	 * when the cursor moved or `force` is set, because it may run an A* search.
	 */
	private static void updateSelection(boolean force) {
		if (cursorX == lastCursorX && cursorY == lastCursorY && !force) {
			return;
		}
		lastCursorX = cursorX;
		lastCursorY = cursorY;
		updateViewport();
		updateCursorSprite();
		hoverUnit = unitAt(cursorX, cursorY);
		if (selectedUnit != null) {
			placing = false;
			if (selectedUnit.actionPoints > 0) {
				int[] r1 = new int[2];
				int[] r2 = new int[2];
				selectedUnit.getRangeBounds(r1, r2, selectedUnit.actionPoints);
				// The search runs only inside the rectangle the unit's action points can reach, so
				// distant cursor positions cost no search.
				if (inRectangle(cursorX, cursorY, r1[0], r1[1], r2[0], r2[1])) {
					findPath(selectedUnit, cursorX, cursorY);
					if (pathResult == 1 && pathLength > 0 && selectedUnit.actionPoints >= pathCost
							&& selectedUnit.actionPoints > 0) {
						placing = true;
					}
				}
			}
		}
	}

	/**
	 * Puts the cell near the middle of the view, clamped to the map; with 10 visible columns x = 3
	 * gives viewX -2, clamped to 0. It also moves the cursor there.
	 */
	public static void centerView(int x, int y) {
		viewX = x - visibleCols / 2;
		if (viewX < 0) {
			viewX = 0;
		} else if (viewX + visibleCols >= mapWidth) {
			viewX = mapWidth - visibleCols;
		}
		viewY = y - visibleRows / 2;
		if (viewY < 0) {
			viewY = 0;
		} else if (viewY + visibleRows >= mapHeight) {
			viewY = mapHeight - visibleRows;
		}
		cursorX = x;
		cursorY = y;
	}

	// Jumps the cursor to the next own unit that still has action points
	private static void cycleSelection() {
		if (currentTeam == 0) {
			if (unitCount > 0) {
				// Starts from the selected or hovered unit's index, so repeated presses walk
				// through the list.
				if (selectedUnit != null) {
					playerCycle = playerUnits.indexOf(selectedUnit);
				} else if (hoverUnit != null && hoverUnit.team == 0) {
					playerCycle = playerUnits.indexOf(hoverUnit);
				}
				// `remaining` bounds the search to one lap of the list; when every unit is dead or
				// out of action points nothing changes.
				int remaining = unitCount;
				Unit u;
				do {
					if (--remaining < 0) {
						return;
					}
					playerCycle++;
					if (playerCycle >= unitCount) {
						playerCycle = 0;
					}
					u = (Unit) playerUnits.elementAt(playerCycle);
				} while (!u.alive || u.actionPoints == 0);
				selectedUnit = null;
				placing = false;
				centerView(u.tileX, u.tileY);
			}
		} else if (enemyCount > 0) {
			if (selectedUnit != null) {
				enemyCycle = enemyUnits.indexOf(selectedUnit);
			} else if (hoverUnit != null && hoverUnit.team == 1) {
				enemyCycle = enemyUnits.indexOf(hoverUnit);
			}
			int remaining = enemyCount;
			Unit u;
			do {
				if (--remaining < 0) {
					return;
				}
				enemyCycle++;
				if (enemyCycle >= enemyCount) {
					enemyCycle = 0;
				}
				u = (Unit) enemyUnits.elementAt(enemyCycle);
			} while (!u.alive || u.actionPoints == 0);
			selectedUnit = null;
			placing = false;
			centerView(u.tileX, u.tileY);
		}
	}

	/**
	 * Tallies the `damaged` and `removed` flags of both sides before `Unit.reset` clears them,
	 * adds the damaged counts to the capped `*Lost` totals, and increments `turnNumber`.
	 */
	private static void advanceTurn() {
		playerDamaged = 0;
		playerRemoved = 0;
		enemyDamaged = 0;
		enemyRemoved = 0;
		int i = unitCount;
		while (--i >= 0) {
			Unit u = (Unit) playerUnits.elementAt(i);
			if (u.damaged) {
				playerDamaged++;
			}
			if (u.removed) {
				playerRemoved++;
			}
			u.reset();
		}
		playerLost += playerDamaged;
		if (playerLost > unitCount) {
			playerLost = unitCount;
		}
		i = enemyCount;
		while (--i >= 0) {
			Unit u = (Unit) enemyUnits.elementAt(i);
			if (u.damaged) {
				enemyDamaged++;
			}
			if (u.removed) {
				enemyRemoved++;
			}
			u.reset();
		}
		enemyLost += enemyDamaged;
		if (enemyLost > enemyCount) {
			enemyLost = enemyCount;
		}
		turnNumber++;
	}

	// Sets turnResult: -1 undecided, 0 player won, 1 player lost, 2 draw
	private static void computeTurnResult() {
		turnResult = -1;
		int playerAlive = unitCount - team0Dead;
		int enemyAlive = enemyCount - team1Dead;
		// Scripted levels judge the level's objective first and then two common defeats; levels
		// with `levelType` 1 skip to the elimination check at the end.
		if (levelType != 1) {
			check: switch (victoryType) {
			// Objective 0 is won once every enemy is dead; objective 1 once at least
			// `victoryParam` enemies have died.
			case 0:
				if (enemyAlive == 0) {
					turnResult = 0;
				}
				break;
			case 1:
				if (team1Dead >= victoryParam) {
					turnResult = 0;
				}
				break;
			case 2: {
				turnResult = 0;
				// Objective 2 is won once every enemy key unit is dead; any live one leaves the
				// result undecided.
				int i = enemyKeyUnits.size();
				do {
					if (--i < 0) {
						break check;
					}
				} while (!((Unit) enemyKeyUnits.elementAt(i)).alive);
				turnResult = -1;
				break;
			}
			case 3: {
				// Objective 3 is lost on any side-0 death and won once every side-0 unit stands in
				// the target area.
				if (team0Dead > 0) {
					turnResult = 1;
					break;
				}
				turnResult = 0;
				int i = unitCount;
				Unit u;
				do {
					if (--i < 0) {
						break check;
					}
					u = (Unit) playerUnits.elementAt(i);
				} while (inRectangle(u.tileX, u.tileY, areaX1, areaY1, areaX2, areaY2));
				turnResult = -1;
				break;
			}
			case 4: {
				// Objective 4 is lost when fewer than `minLeft` units live and won when at least
				// that many stand in the area.
				if (playerAlive < minLeft) {
					turnResult = 1;
					break;
				}
				int inside = 0;
				int i = unitCount;
				while (--i >= 0) {
					Unit u = (Unit) playerUnits.elementAt(i);
					if (u.alive && inRectangle(u.tileX, u.tileY, areaX1, areaY1, areaX2, areaY2)) {
						inside++;
					}
				}
				if (inside >= minLeft) {
					turnResult = 0;
				}
				break;
			}
			case 5: {
				// Objective 5 is won when every key unit stands in the area; a dead key unit sets
				// a loss.
				int i = playerKeyUnits.size();
				int inside = 0;
				while (--i >= 0) {
					Unit u = (Unit) playerKeyUnits.elementAt(i);
					if (!u.alive) {
						turnResult = 1;
						break;
					}
					if (inRectangle(u.tileX, u.tileY, areaX1, areaY1, areaX2, areaY2)) {
						inside++;
					}
				}
				if (inside == playerKeyUnits.size()) {
					turnResult = 0;
				}
				break;
			}
			case 6:
				// Objectives 6 to 8 are survival goals: no losses, at least `minCount` alive, or
				// all key units alive. Each is won when `turnNumber` reaches `requiredTurn` during
				// side 1's turn.
				if (team0Dead > 0) {
					turnResult = 1;
					break;
				}
				if (turnNumber >= requiredTurn && currentTeam == 1) {
					turnResult = 0;
				}
				break;
			case 7:
				if (unitCount - team0Dead < minCount) {
					turnResult = 1;
					break;
				}
				if (turnNumber >= requiredTurn && currentTeam == 1) {
					turnResult = 0;
				}
				break;
			case 8: {
				int i = playerKeyUnits.size();
				while (--i >= 0) {
					if (!((Unit) playerKeyUnits.elementAt(i)).alive) {
						turnResult = 1;
						break;
					}
				}
				if (turnResult == -1 && turnNumber >= requiredTurn && currentTeam == 1) {
					turnResult = 0;
				}
				break;
			}
			default:
				break;
			}
			// The first unit with orientation 0 must survive
			int i = -1;
			while (true) {
				i++;
				if (i >= unitCount) {
					break;
				}
				Unit u = (Unit) playerUnits.elementAt(i);
				if (u.orientation != 0) {
					continue;
				}
				if (!u.alive) {
					turnResult = 1;
				}
				break;
			}
			// Losing every side-0 unit is a defeat unless an objective already decided the result.
			if (turnResult == -1 && playerAlive == 0) {
				turnResult = 1;
			}
			return;
		}
		// Elimination rule: both sides wiped out is a draw (2), otherwise the side with no units
		// left loses.
		if (playerAlive == 0 && enemyAlive == 0) {
			turnResult = 2;
		} else if (playerAlive == 0) {
			turnResult = 1;
		} else if (enemyAlive == 0) {
			turnResult = 0;
		}
	}

	/**
	 * Paints the screens drawn by the shared canvas: the two splash images centred, the game, and
	 * the loading text.
	 */
	public static void paintState(Graphics g) {
		switch (state) {
		case 1:
			if (images[27] != null) {
				g.drawImage(images[27], screenWidth / 2, screenHeight / 2, 3);
			}
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (images[28] != null) {
				g.drawImage(images[28], screenWidth / 2, screenHeight / 2, 3);
			}
			break;
		case 12:
			paintGame(g);
			break;
		case 14:
		case 15:
			paintCenteredMessage(g, 11075328, 468480);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the in-game frame for the current sub-state; while paused only the pause texts are
	 * drawn on black.
	 */
	public static void paintGame(Graphics g) {
		if (paused) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(11075328);
			g.drawString(getText(103), screenWidth / 2, (screenHeight - g.getFont().getHeight()) / 2, 17);
			g.drawString(getText(108), screenWidth / 2,
					(screenHeight - g.getFont().getHeight()) / 2 + g.getFont().getHeight() + 3, 17);
			return;
		}
		switch (state) {
		case 12:
			switch (subState) {
			case 0:
			case 3:
			case 1000:
			case 2000:
				paintCenteredMessage(g, 11075328, 468480);
				break;
			case 1:
				// The map under the message box is painted once per message, because `boxDrawn`
				// stays true until a new message or a pause resets it.
				if (!boxDrawn) {
					paintMap(g);
					paintSprites(g);
					paintPanel(g);
					boxDrawn = true;
				}
				if (messageImage != null) {
					g.drawImage(messageImage, (screenWidth - screenWidth / 5 * 5) / 2 + 5, screenHeight - 5 - 60 + 5, 20);
				}
				g.setColor(4216884);
				g.fillRect((screenWidth - screenWidth / 5 * 5) / 2 + screenWidth / 5 * 5 / 5 * 5 - 3 - 5,
						screenHeight - 5 - 60 + 5, 3, 50);
				if (wrappedLines.length > 3) {
					g.setColor(11075328);
					int top = screenHeight - 5 - 60 + 5;
					int j;
					if (scrollLine >= wrappedLines.length - 3 - 1) {
						j = screenHeight - 5 - 60 + 5 + 50 - 2;
					} else {
						// 3276800 is the 50-pixel box height shifted left by 16, so with 7 lines
						// and `scrollLine` 2 the thumb sits 50 * 2 / 4 = 25 pixels below the top.
						j = top + (3276800 / (wrappedLines.length - 3) * scrollLine >> 16);
					}
					g.fillRect((screenWidth - screenWidth / 5 * 5) / 2 + screenWidth / 5 * 5 / 5 * 5 - 3 - 5, j, 3, 2);
				}
				if (images[portrait] != null) {
					g.drawImage(images[portrait], screenWidth / 5 * 5 / 5 * 5 - 5, screenHeight - 5 - 60 + 1, 40);
				}
				break;
			case 5:
				paintMap(g);
				paintSprites(g);
				paintMinimap(g);
				paintButton(g, largeFont, getText(currentTeam == 0 ? 104 : 92), screenWidth / 2,
						(screenHeight - largeFont.getHeight()) / 2, 17, 2, 2676992, 0, 468480);
				break;
			case 6:
			case 1003:
				paintBoard(g);
				break;
			case 7:
			case 1004:
				paintMap(g);
				paintSprites(g);
				if (selectedUnit != null && cursorScreen[1] < screenHeight - 2 * tileHeight) {
					paintUnitPanel(g, selectedUnit);
				}
				if (hoverUnit != null && hoverUnit != selectedUnit && activeEffects == 0) {
					paintUnitBar(g, hoverUnit);
				}
				paintMinimap(g);
				break;
			case 8:
			case 1005: {
				// Button height is the font height plus 3, rounded to the next multiple of 5, so
				// the three end-turn buttons line up with the frame pieces.
				int h = ((largeFont.getHeight() + 3) / 5 + 1) * 5;
				paintMap(g);
				paintSprites(g);
				paintButton(g, largeFont, getText(95), screenWidth / 2, (screenHeight - h) / 2, 17, 1,
						currentTeam == 0 ? 2676992 : 16596226, 0, 468480);
				paintButton(g, largeFont, getText(96), 0, screenHeight - h, 20, 2,
						currentTeam == 0 ? 2676992 : 16596226, 0, 468480);
				paintButton(g, largeFont, getText(94), screenWidth + 5, screenHeight - h, 24, 2,
						currentTeam == 0 ? 2676992 : 16596226, 0, 468480);
				break;
			}
			case 9:
				paintMap(g);
				if (images[2] != null && (currentUnit != null && currentUnit.moving || activeEffects > 0)) {
					g.drawImage(images[2], cursorScreen[0], cursorScreen[1], 20);
				}
				paintSprites(g);
				if (currentUnit != null && currentUnit.alive && (currentUnit.moving || activeEffects > 0)
						&& currentUnit.target != null && currentUnit.target.alive && activeEffects == 0) {
					paintUnitBar(g, currentUnit.target);
				}
				if (images[3] != null) {
					g.drawImage(images[3], screenWidth - 16, 0, 20);
				}
				paintMinimap(g);
				break;
			case 1002:
				paintMap(g);
				paintSprites(g);
				paintButton(g, largeFont, getText(currentTeam == 0 ? 105 : 106), screenWidth / 2,
						(screenHeight - largeFont.getHeight()) / 2, 17, 2, currentTeam == 0 ? 2676992 : 16596226, 0,
						468480);
				paintMinimap(g);
				break;
			case 1007:
				g.setFont(largeFont);
				paintResult(g);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the screen and centres one text: id 69 outside the game and 107 inside it.
	 */
	private static void paintCenteredMessage(Graphics g, int color, int background) {
		g.setColor(background);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(largeFont);
		String str;
		if (state != 12) {
			str = getText(69);
		} else {
			str = getText(107);
		}
		g.setColor(color);
		if (str != null) {
			g.drawString(str, screenWidth / 2, (screenHeight - largeFont.getHeight()) / 2, 17);
		}
	}

	/**
	 * Draws the visible window of the map, one tile frame per cell. Odd columns sit `rowStep`
	 * higher, and every cell on the map edge also gets tile 0 drawn beyond it so the screen edge
	 * shows no gaps.
	 */
	private static void paintMap(Graphics g) {
		if (tileSprite == null) {
			return;
		}
		switch (themeId) {
		case 9:
			g.setColor(0);
			break;
		case 10:
			g.setColor(13745769);
			break;
		case 11:
			g.setColor(16514815);
			break;
		default:
			g.setColor(0);
			break;
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		int firstCol = viewX;
		int row = viewY;
		int firstX = mapOffsetX;
		int y = mapOffsetY;
		// Limits the loops to the cells that exist when the view reaches past the map's right or
		// bottom edge.
		int cols = Math.min(visibleCols, mapWidth - firstCol);
		int rows = Math.min(visibleRows, mapHeight - row);
		while (rows > 0) {
			int remaining = cols;
			int col = firstCol;
			int x = firstX;
			while (remaining > 0) {
				byte tile = mapTiles[row][col];
				int tileY = (col & 1) > 0 ? y - rowStep : y;
				tileSprite.setFrame(tile);
				tileSprite.setPosition(x, tileY);
				tileSprite.draw(g);
				// Fill the border around the map edges with tile 0
				if (col == 0) {
					tileSprite.setFrame(0);
					tileSprite.setPosition(x - cellWidth, tileY - rowStep);
					tileSprite.draw(g);
				}
				if (col == mapWidth - 1) {
					tileSprite.setFrame(0);
					tileSprite.setPosition(x + cellWidth, tileY + rowStep);
					tileSprite.draw(g);
				}
				if (row == 0) {
					tileSprite.setFrame(0);
					tileSprite.setPosition(x, tileY - tileHeight);
					tileSprite.draw(g);
				}
				if (row == mapHeight - 1) {
					tileSprite.setFrame(0);
					tileSprite.setPosition(x, tileY + tileHeight);
					tileSprite.draw(g);
				}
				if (col == 0 && row == mapHeight - 1) {
					tileSprite.setFrame(0);
					tileSprite.setPosition(x - cellWidth, tileY + rowStep);
					tileSprite.draw(g);
				}
				if (col == mapWidth - 1 && row == 0) {
					tileSprite.setFrame(0);
					tileSprite.setPosition(x + cellWidth, tileY - rowStep);
					tileSprite.draw(g);
				}
				if (col == mapWidth - 1 && row == mapHeight - 1) {
					tileSprite.setFrame(0);
					tileSprite.setPosition(x + cellWidth, tileY - rowStep);
					tileSprite.draw(g);
				}
				remaining--;
				col++;
				x += cellWidth;
			}
			rows--;
			row++;
			y += tileHeight;
		}
	}

	/**
	 * Draws a 2-pixel-per-cell overview in the top-left corner: live units of each side and the
	 * cursor, framed in white.
	 */
	private static void paintMinimap(Graphics g) {
		if (showMinimap) {
			g.setColor(0);
			g.fillRect(0, 0, mapWidth * 2 + 1 + 1, mapHeight * 2 + 1 + 1);
			int i = unitCount;
			g.setColor(2676992);
			while (--i >= 0) {
				Unit u = (Unit) playerUnits.elementAt(i);
				if (u.alive && u != null) {
					g.fillRect(0 + u.tileX * 2, 0 + u.tileY * 2, 2, 2);
				}
			}
			i = enemyCount;
			g.setColor(16596226);
			while (--i >= 0) {
				Unit u = (Unit) enemyUnits.elementAt(i);
				if (u.alive && u != null) {
					g.fillRect(0 + u.tileX * 2, 0 + u.tileY * 2, 2, 2);
				}
			}
			g.setColor(16776960);
			g.fillRect(0 + cursorX * 2, 0 + cursorY * 2, 2, 2);
			g.setColor(16777215);
			g.drawRect(-1, -1, mapWidth * 2 + 1 + 1, mapHeight * 2 + 1 + 1);
			return;
		}
	}

	/**
	 * Draws a small unit card beside the unit, flipped to its left near the right edge and dropped
	 * below it near the top, with hit-point bar, rank icons, portrait, and action points for the
	 * moving side.
	 */
	private static void paintUnitBar(Graphics g, Unit u) {
		int xx;
		if (cursorX - viewX - visibleCols + 3 > 0) {
			xx = u.screenX - tileWidth;
		} else {
			xx = u.screenX + tileWidth;
		}
		int yy;
		if (cursorY - viewY < 2) {
			yy = u.screenY + tileHeight + tileHeight / 2;
		} else {
			yy = u.screenY;
		}
		g.setColor(18194);
		g.drawRect(xx - 1, yy - 26 - 1, 33, 36);
		g.setColor(6007153);
		g.fillRect(xx, yy - 26, 32, 35);
		int bar = 0;
		if (u.maxHitPoints > 0) {
			// Bar width uses 16-bit fixed point: 6 of 10 hit points give (6<<16) / 10 = 39321,
			// times 29 is 1140309, and >>16 leaves 17 pixels of the 29.
			bar = (u.hitPoints << 16) / u.maxHitPoints * 29 >> 16;
		}
		g.setColor(16776960);
		g.fillRect(xx + 1, yy - 1, bar, 3);
		for (int i = 0; i < u.rank; i++) {
			g.drawImage(images[7], xx + 0 + 6 * i, yy + 4, 20);
		}
		g.drawImage(images[8], xx, yy - 2, 20);
		g.drawImage(images[21 + u.orientation], xx + 7, yy - 26, 20);
		// Action points are hidden for units of the other side, and also for side 1 in scripted
		// levels.
		if (u.team == currentTeam && !(levelType == 0 && currentTeam == 1)) {
			String str = String.valueOf(u.actionPoints);
			g.setFont(smallFont);
			g.setColor(shadowColor);
			g.drawString(str, xx + 7, yy - 23, 24);
			g.setColor(textColor);
			g.drawString(str, xx + 1 + 7, yy - 1 - 23, 24);
		}
	}

	/**
	 * Draws the bottom panel for the selected unit: hit-point bar, rank icons, portrait, and its
	 * type name, which scrolls when it is too long.
	 */
	private static void paintUnitPanel(Graphics g, Unit u) {
		int py = screenHeight;
		paintHud(g);
		int bar = 0;
		if (u.maxHitPoints > 0) {
			bar = (u.hitPoints << 16) / u.maxHitPoints * 29 >> 16;
		}
		g.setColor(16776960);
		g.fillRect(11, py - 8, bar, 3);
		for (int i = 0; i < u.rank; i++) {
			g.drawImage(images[7], 43 + 6 * i, py - 8, 20);
		}
		g.drawImage(images[8], 10, py - 9, 20);
		g.drawImage(images[21 + u.orientation], 10, py - panelRowHeight, 36);
		g.setFont(smallFont);
		g.setColor(5701775);
		String str = getText(109 + u.type);
		if (str != null) {
			// Estimates how many characters fit by dividing the free width by the name's average
			// character width.
			scrollMaxChars = ((screenWidth / 5 - 1) * 5 - 1 + 0 - 67) / (smallFont.stringWidth(str) / str.length());
		}
		// Long names scroll through the panel one character every half second
		if (str.length() > scrollMaxChars) {
			if (scrollOffset + scrollLength <= str.length()) {
				g.drawChars(str.toCharArray(), scrollOffset, scrollLength, (screenWidth / 5 - 1) * 5 - 1,
						py - 3 + 1, 40);
				g.setColor(11026921);
				g.drawChars(str.toCharArray(), scrollOffset, scrollLength, (screenWidth / 5 - 1) * 5, py - 3, 40);
			}
			// Every 500 ms the visible window first grows to `scrollMaxChars`, then slides one
			// character; for a 12-character name and 8 visible it slides until offset 5 passes 12
			// - 8 and restarts from the first character.
			if (System.currentTimeMillis() - lastScrollTime > 500L) {
				if (scrollLength >= scrollMaxChars) {
					scrollOffset++;
				}
				scrollLength++;
				if (scrollLength > scrollMaxChars) {
					scrollLength = scrollMaxChars;
				}
				if (scrollOffset > str.length() - scrollMaxChars) {
					scrollLength = 1;
					scrollOffset = 0;
				}
				lastScrollTime = System.currentTimeMillis();
			}
		} else {
			g.drawString(str, (screenWidth / 5 - 1) * 5 - 1, py - 3 + 1, 40);
			g.setColor(11026921);
			g.drawString(str, (screenWidth / 5 - 1) * 5, py - 3, 40);
		}
	}

	/**
	 * Draws a thick X, five lines per stroke, over the given cell, but only when the cell is at
	 * least partly on screen.
	 */
	private static void paintTargetMarker(Graphics g, int x, int y, int color) {
		int[] screenPos = { x, y };
		toScreen(screenPos);
		int xx = screenPos[0];
		int yy = screenPos[1];
		if (screenPos[0] < screenWidth && screenPos[1] < screenHeight && screenPos[0] + tileWidth >= 0
				&& screenPos[1] + tileHeight >= 0) {
			g.setColor(color);
			int left = xx + 3;
			int right = left + 23;
			int top = yy + 9;
			int bottom = top + 15;
			for (int i = 0; i < 5; i++) {
				g.setColor(color);
				g.drawLine(left + i, top, right - i, bottom);
				g.drawLine(right - i, top, left + i, bottom);
			}
			return;
		}
	}

	/**
	 * Draws a framed text button. The anchor bits follow `Graphics` (8 right, 1 centred, 0x20
	 * bottom, 2 vertical centre); sizes round up to the next multiple of 5 so the 5-pixel frame
	 * pieces fit, e.g. a height of 20 becomes 25. The text is drawn twice, in `shadow` and then
	 * in `foreground` one pixel up-right.
	 */
	private static void paintButton(Graphics g, Font f, String str, int px, int py, int anchor, int markerSize,
			int foreground, int shadow, int background) {
		g.setFont(f);
		int h = f.getHeight() + 6;
		int w = f.stringWidth(str) + markerSize + 20;
		int h2 = (h / 5 + 1) * 5;
		int w2 = (w / 5 + 1) * 5;
		if ((anchor & 8) > 0) {
			px -= w;
		} else if ((anchor & 1) > 0) {
			px -= w / 2;
		}
		if ((anchor & 0x20) > 0) {
			py -= h - 5;
		} else if ((anchor & 2) > 0) {
			py -= h / 2;
		}
		int x = px - 5;
		int y = py - 5;
		g.setColor(background);
		g.fillRect(px, py, w2 - 5, h2);
		// Loads the frame sheet on demand, since it may be called before the images for the
		// current screen are loaded.
		if (frameSprite == null) {
			if (images[1] == null) {
				imageWanted[1] = true;
				loadImages();
			}
			frameSprite = new SpriteAnimation(images[1], 5, 5);
		}
		int x1;
		for (x1 = x; x1 <= x + w2; x1 += 5) {
			if (x1 == x) {
				frameSprite.setFrame(0);
			} else if (x1 == x + w2) {
				frameSprite.setFrame(1);
			} else {
				frameSprite.setFrame(4);
			}
			frameSprite.setPosition(x1, y);
			frameSprite.draw(g);
			if (x1 == x) {
				frameSprite.setFrame(3);
			} else if (x1 == x + w2) {
				frameSprite.setFrame(2);
			} else {
				frameSprite.setFrame(5);
			}
			frameSprite.setPosition(x1, y + h2);
			frameSprite.draw(g);
		}
		for (int y1 = py; y1 < py + h2 - 5; y1 += 5) {
			frameSprite.setFrame(6);
			frameSprite.setPosition(x, y1);
			frameSprite.draw(g);
			frameSprite.setFrame(7);
			frameSprite.setPosition(x1 - 5, y1);
			frameSprite.draw(g);
		}
		g.setColor(shadow);
		g.drawString(str, px + 10, py + 3, 20);
		g.setColor(foreground);
		g.drawString(str, px + 1 + 10, py - 1 + 3, 20);
	}

	/**
	 * Draws the selection board: map, highlight of the selected unit, sprites, its panel, and
	 * either the path cost against remaining action points or an X on an unreachable cursor cell.
	 */
	private static void paintBoard(Graphics g) {
		paintMap(g);
		if (selectedUnit != null && activeEffects == 0) {
			g.drawImage(images[5], selectedUnit.screenX + 1, selectedUnit.screenY + 1, 20);
		}
		paintSprites(g);
		if (selectedUnit != null && cursorScreen[1] < screenHeight - 2 * tileHeight) {
			paintUnitPanel(g, selectedUnit);
		}
		if (placing) {
			g.setColor(0);
			g.setFont(smallFont);
			String st = new StringBuffer().append(pathCost).append("/").append(selectedUnit.actionPoints).toString();
			g.setColor(shadowColor);
			g.drawString(st, cursorScreen[0] + tileWidth / 2 + 2 - 1, cursorScreen[1] + (tileHeight - 1) / 2 + 1, 17);
			g.setColor(textColor);
			g.drawString(st, cursorScreen[0] + tileWidth / 2 + 2, cursorScreen[1] + (tileHeight - 1) / 2, 17);
		} else if (selectedUnit != null && selectedUnit != hoverUnit) {
			paintTargetMarker(g, cursorX, cursorY, 16723968);
		}
		if (hoverUnit != null && hoverUnit != selectedUnit && activeEffects == 0) {
			paintUnitBar(g, hoverUnit);
		}
		paintMinimap(g);
	}

	/**
	 * Draws the result title and a text chosen by `turnResult`: 105 for a win, 106 for a loss, 93
	 * otherwise.
	 */
	private static void paintResult(Graphics g) {
		int fh = g.getFont().getHeight();
		g.setColor(16777215);
		int y = (screenHeight - fh * 2) / 2;
		paintButton(g, largeFont, getText(118), screenWidth / 2, y, 17, 2, turnResult == 0 ? 2676992 : 16596226, 0,
				468480);
		int text = 93;
		if (turnResult == 0) {
			text = 105;
		} else if (turnResult == 1) {
			text = 106;
		}
		paintButton(g, largeFont, getText(text), screenWidth / 2, y + fh + largeFont.getHeight(), 17, 2,
				turnResult == 0 ? 2676992 : 16596226, 0, 468480);
	}

	/**
	 * Draws the framed 50-pixel message box near the bottom, width rounded down to a multiple of 5
	 * and centred horizontally.
	 */
	public static void paintPanel(Graphics g) {
		g.setColor(468480);
		g.fillRect((screenWidth - screenWidth / 5 * 5) / 2 + 5, screenHeight - 5 - 60 + 5,
				screenWidth / 5 * 5 / 5 * 5 - 10, 50);
		if (images[1] == null) {
			imageWanted[1] = true;
			loadImages();
		}
		if (frameSprite == null) {
			frameSprite = new SpriteAnimation(images[1], 5, 5);
		}
		int x1;
		for (x1 = (screenWidth - screenWidth / 5 * 5) / 2; x1 < screenWidth / 5 * 5 / 5 * 5; x1 += 5) {
			frameSprite.setPosition((screenWidth - screenWidth / 5 * 5) / 2, screenHeight - 5 - 60);
			if (x1 == (screenWidth - screenWidth / 5 * 5) / 2) {
				frameSprite.setFrame(0);
			} else if (x1 >= screenWidth / 5 * 5 / 5 * 5 - 5) {
				frameSprite.setFrame(1);
			} else {
				frameSprite.setFrame(4);
			}
			frameSprite.setPosition(x1, screenHeight - 5 - 60);
			frameSprite.draw(g);
			if (x1 == (screenWidth - screenWidth / 5 * 5) / 2) {
				frameSprite.setFrame(3);
			} else if (x1 >= screenWidth / 5 * 5 / 5 * 5 - 5) {
				frameSprite.setFrame(2);
			} else {
				frameSprite.setFrame(5);
			}
			frameSprite.setPosition(x1, screenHeight - 5 - 60 + 5 + 50);
			frameSprite.draw(g);
		}
		for (int y1 = screenHeight - 5 - 60 + 5; y1 < screenHeight - 5 - 60 + 5 + 50; y1 += 5) {
			frameSprite.setFrame(6);
			frameSprite.setPosition((screenWidth - screenWidth / 5 * 5) / 2, y1);
			frameSprite.draw(g);
			frameSprite.setFrame(7);
			frameSprite.setPosition(x1 - 5, y1);
			frameSprite.draw(g);
		}
	}

	/**
	 * Draws the frame of the bottom unit panel, `panelHeight` tall across almost the whole width.
	 */
	public static void paintHud(Graphics g) {
		g.setColor(0);
		g.fillRect(2, screenHeight - panelHeight, (screenWidth / 5 - 1) * 5, panelHeight);
		if (images[1] == null) {
			imageWanted[1] = true;
			loadImages();
		}
		if (frameSprite == null) {
			frameSprite = new SpriteAnimation(images[1], 5, 5);
		}
		int x1;
		for (x1 = 2; x1 < screenWidth - 5; x1 += 5) {
			frameSprite.setPosition(2, screenHeight - panelRowHeight);
			if (x1 == 2) {
				frameSprite.setFrame(0);
			} else if (x1 < screenWidth - 10) {
				frameSprite.setFrame(4);
			} else {
				frameSprite.setFrame(1);
			}
			frameSprite.setPosition(x1, screenHeight - panelRowHeight);
			frameSprite.draw(g);
		}
		for (int y1 = screenHeight - panelHeight; y1 <= screenHeight; y1 += 5) {
			frameSprite.setFrame(6);
			frameSprite.setPosition(2, y1);
			frameSprite.draw(g);
			frameSprite.setFrame(7);
			frameSprite.setPosition(x1 - 5, y1);
			frameSprite.draw(g);
		}
	}

	public static void paintSprites(Graphics g) {
		for (int i = 0; i < 30; i++) {
			if (sprites[i] != null) {
				sprites[i].draw(g);
			}
		}
		paintActors(g);
	}

	/**
	 * Overlays a side marker (image 25 for side 0, 26 for side 1) on every live unit.
	 */
	public static void paintActors(Graphics g) {
		int i = unitCount;
		while (--i >= 0) {
			Unit u = (Unit) playerUnits.elementAt(i);
			if (u.alive && images[25] != null && u != null) {
				g.drawImage(images[25], u.screenX, u.screenY, 20);
			}
		}
		i = enemyCount;
		while (--i >= 0) {
			Unit u = (Unit) enemyUnits.elementAt(i);
			if (u.alive && images[26] != null && u != null) {
				g.drawImage(images[26], u.screenX, u.screenY, 20);
			}
		}
	}

	/**
	 * Lets the unit read its own record from the level stream, then gives it a sprite from its
	 * type's sheet, showing its facing as the frame.
	 */
	private static Unit loadUnit(InputStream stream) {
		Unit unit = new Unit(instance);
		unit.loadFrom(stream);
		unit.spriteId = spawnSprite((byte) (unitImageBase + unit.type), unitFrameSizes[unit.type * 2],
				unitFrameSizes[unit.type * 2 + 1]);
		getSprite(unit.spriteId).setFrame(unit.facing);
		unit.updateScreenPosition();
		return unit;
	}

	private static void updateUnits() {
		int i = unitCount;
		while (--i >= 0) {
			Unit u = (Unit) playerUnits.elementAt(i);
			if (u.alive) {
				u.updateFrame();
			}
		}
		i = enemyCount;
		while (--i >= 0) {
			Unit u = (Unit) enemyUnits.elementAt(i);
			if (u.alive) {
				u.updateFrame();
			}
		}
	}

	/**
	 * Hides a dead unit and counts it for its side; losing the selected unit also ends the move
	 * phase, since `turnEnded` is set.
	 */
	public static void removeUnit(Unit u) {
		getSprite(u.spriteId).setVisible(false);
		if (selectedUnit == u) {
			selectedUnit = null;
			getSprite(mapSpriteId).setFrame(0);
			turnEnded = true;
		}
		if (hoverUnit == u) {
			hoverUnit = null;
		}
		if (u.team == 0) {
			team0Dead++;
		} else {
			team1Dead++;
		}
	}

	/**
	 * Returns the first live unit with the given id, searching side 0 before side 1, or
	 * null.
	 */
	public static Unit findActorById(int id) {
		int i = unitCount;
		while (--i >= 0) {
			Unit u = (Unit) playerUnits.elementAt(i);
			if (u.id == id && u.alive) {
				return u;
			}
		}
		i = enemyCount;
		while (--i >= 0) {
			Unit u = (Unit) enemyUnits.elementAt(i);
			if (u.id == id && u.alive) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Team -1 matches either side; dead units in the grid are reported as empty.
	 */
	public static Unit unitAt(int x, int y, int team) {
		Unit unit = unitGrid[y][x];
		if (unit != null && unit.alive && (unit.team == team || team == -1)) {
			return unit;
		}
		return null;
	}

	static Unit unitAt(int x, int y) {
		return unitAt(x, y, -1);
	}

	/**
	 * Runs one A* search per live candidate and keeps the cheapest reachable one, or null. The
	 * scan goes from the end, so on equal cost the higher index wins. The search overwrites
	 * `pathNodes`, `pathCost` and `pathResult`.
	 */
	public static Unit findClosestUnit(Unit u, Vector v) {
		int i = v.size();
		Unit r = null;
		int bestCost = 100000;
		while (--i >= 0) {
			Unit other = (Unit) v.elementAt(i);
			if (other.alive) {
				findPath(u, other.tileX, other.tileY);
				if (pathResult == 1 && (pathCost < bestCost || r == null)) {
					r = other;
					bestCost = pathCost;
				}
			}
		}
		return r;
	}

	public static Unit findClosestOpponent(Unit u) {
		return findClosestUnit(u, u.team == 1 ? playerUnits : enemyUnits);
	}

	public static Unit findClosestInArea(Unit u, int[] min, int[] max) {
		Vector v = new Vector();
		collectOpponentsInArea(u, v, min[0], min[1], max[0], max[1]);
		return findClosestUnit(u, v);
	}

	/**
	 * Picks the live unit with the fewest hit points; a strictly lower value is taken whatever
	 * `pathResult` says, and path cost only breaks ties between reachable units.
	 */
	public static Unit findLowestHpUnit(Unit u, Vector v) {
		int i = v.size();
		Unit r = null;
		int bestCost = 100000;
		int bestHp = 100000;
		while (--i >= 0) {
			Unit other = (Unit) v.elementAt(i);
			if (other.alive) {
				findPath(u, other.tileX, other.tileY);
				if (other.hitPoints < bestHp) {
					r = other;
					bestCost = pathCost;
					bestHp = other.hitPoints;
					continue;
				}
				if (other.hitPoints == bestHp && pathResult == 1 && pathCost < bestCost) {
					r = other;
					bestCost = pathCost;
					bestHp = other.hitPoints;
				}
			}
		}
		return r;
	}

	public static Unit findLowestHpOpponent(Unit u) {
		return findLowestHpUnit(u, u.team == 1 ? playerUnits : enemyUnits);
	}

	public static Unit findLowestHpInArea(Unit u, int[] min, int[] max) {
		Vector v = new Vector();
		collectOpponentsInArea(u, v, min[0], min[1], max[0], max[1]);
		return findLowestHpUnit(u, v);
	}

	/**
	 * Mirror of `findLowestHpUnit` for the most hit points; since `bestHp` starts at 0, a unit
	 * with 0 hit points is never picked.
	 */
	public static Unit findHighestHpUnit(Unit u, Vector v) {
		int i = v.size();
		Unit r = null;
		int bestCost = 100000;
		byte bestHp = 0;
		while (--i >= 0) {
			Unit other = (Unit) v.elementAt(i);
			if (other.alive) {
				findPath(u, other.tileX, other.tileY);
				if (other.hitPoints > bestHp) {
					r = other;
					bestCost = pathCost;
					bestHp = other.hitPoints;
					continue;
				}
				if (other.hitPoints == bestHp && pathResult == 1 && pathCost < bestCost) {
					r = other;
					bestCost = pathCost;
					bestHp = other.hitPoints;
				}
			}
		}
		return r;
	}

	public static Unit findHighestHpOpponent(Unit u) {
		return findHighestHpUnit(u, u.team == 1 ? playerUnits : enemyUnits);
	}

	public static Unit findHighestHpInArea(Unit u, int[] min, int[] max) {
		Vector v = new Vector();
		collectOpponentsInArea(u, v, min[0], min[1], max[0], max[1]);
		return findHighestHpUnit(u, v);
	}

	/**
	 * Appends live units of `source` standing inside the inclusive rectangle and returns whether
	 * `target` is non-empty.
	 */
	public static boolean collectInArea(Vector source, Vector target, int x1, int y1, int x2, int y2) {
		int i = source.size();
		while (--i >= 0) {
			Unit u = (Unit) source.elementAt(i);
			if (u.alive && inRectangle(u.tileX, u.tileY, x1, y1, x2, y2)) {
				target.addElement(u);
			}
		}
		return target.size() > 0;
	}

	public static boolean collectOpponentsInArea(Unit u, Vector target, int x1, int y1, int x2, int y2) {
		return collectInArea(u.team == 1 ? playerUnits : enemyUnits, target, x1, y1, x2, y2);
	}

	/**
	 * Searches every cell of the rectangle, with the corners normalised first, and stores in `c`
	 * the one with the cheapest path; it returns that cost, or -1 when a corner is off the map or
	 * no cell is reachable. Each cell costs one A* search.
	 */
	public static int findBestCellInArea(Unit u, int x1, int y1, int x2, int y2, int[] c) {
		if (x1 >= 0 && x1 < mapWidth && x2 >= 0 && x2 < mapWidth && y1 >= 0 && y1 < mapHeight && y2 >= 0
				&& y2 < mapHeight) {
			if (x1 > x2) {
				int t = x1;
				x1 = x2;
				x2 = t;
			}
			if (y1 > y2) {
				int t = y1;
				y1 = y2;
				y2 = t;
			}
			c[0] = -1;
			c[1] = -1;
			int bestCost = -1;
			for (int y = y1; y <= y2; y++) {
				for (int x = x1; x <= x2; x++) {
					findPath(u, x, y);
					if (pathResult == 1 && (pathCost < bestCost || bestCost == -1)) {
						c[0] = x;
						c[1] = y;
						bestCost = pathCost;
					}
				}
			}
			if (c[0] != -1 && c[1] != -1) {
				return bestCost;
			}
			return -1;
		}
		return -1;
	}

	// Number of path steps that fit into the given cost
	public static byte countReachable(Unit u, byte cost) {
		byte count = 0;
		byte total = 0;
		for (int i = 0; i < pathLength * 2; i += 2) {
			// For example, step costs 2, 3 and 4 against a budget of 6 give totals 2, 5 and 9, so
			// 2 steps fit.
			total += terrainCost(u, pathNodes[i], pathNodes[i + 1]);
			if (total > cost) {
				break;
			}
			count++;
		}
		return count;
	}

	/**
	 * Creates four effect slots of eight bytes, each with a hidden sprite of kind 1; phase -1 at
	 * offset 5 marks a slot as free.
	 */
	private static void spawnEffects() {
		effectSlots = new byte[32];
		activeEffects = 0;
		int i = 0;
		for (int j = 4; j > 0; j--) {
			effectSlots[i + 0] = spawnSprite((byte) 1);
			effectSlots[i + 5] = -1;
			getSprite(effectSlots[i + 0]).setVisible(false);
			i += 8;
		}
	}

	/**
	 * Frees the slot sprites back to the pool and drops the slot array; calling it twice is
	 * harmless.
	 */
	private static void releaseEffects() {
		if (effectSlots != null) {
			for (int i = effectSlots.length - 8; i >= 0; i -= 8) {
				freeSprite(effectSlots[i]);
			}
			effectSlots = null;
			return;
		}
	}

	/**
	 * Starts up to `amount` effects at tile (x, y), limited by free slots, each with a random
	 * pixel offset up to `maxOffsetX` by `maxOffsetY`, a start delay of 0 to 10 and a speed of 1
	 * to 4. Vibration lasts 100 + count / 6 * 450 ms, so 3 effects give 100 + 225 = 325 ms.
	 */
	public static void addEffects(byte x, byte y, byte maxOffsetX, byte maxOffsetY, byte amount) {
		byte count = (byte) Math.min(4 - activeEffects, amount);
		activeEffects += count;
		if (settings[1]) {
			try {
				DeviceControl.startVibra(50, 100 + ((count << 16) / 6 * 450 >> 16));
			} catch (Exception e) {
			}
		}
		byte slot = 0;
		while (count > 0) {
			// Takes the first free slots; since `count` never exceeds the free slots, the scan
			// ends before passing the last slot.
			if (effectSlots[slot + 5] == -1) {
				effectSlots[slot + 5] = 0;
				effectSlots[slot + 1] = x;
				effectSlots[slot + 2] = y;
				effectSlots[slot + 3] = randomRange((byte) 0, maxOffsetX);
				effectSlots[slot + 4] = randomRange((byte) 0, maxOffsetY);
				effectSlots[slot + 6] = randomRange((byte) 0, (byte) 10);
				effectSlots[slot + 7] = randomRange((byte) 1, (byte) 4);
				getSprite(effectSlots[slot]).setVisible(false);
				count--;
			}
			slot += 8;
		}
	}

	/**
	 * Spreads the effects over an 11 by 14 pixel area of the unit's cell.
	 */
	public static void showDamage(Unit unit, byte amount) {
		addEffects(unit.tileX, unit.tileY, (byte) 11, (byte) 14, amount);
	}

	/**
	 * Steps each busy effect slot. The timer drops by the slot's speed each tick, so speed 2 from
	 * 6 takes three ticks. At zero, phases 0 to 2 show frame = phase at the cell's current screen
	 * position, phase 3 hides the sprite and waits 5, and the next expiry frees the slot.
	 */
	private static void updateEffects() {
		byte slot = 0;
		for (byte i = 4; i > 0; i--) {
			if (effectSlots[slot + 5] != -1) {
				if (effectSlots[slot + 6] <= 0) {
					SpriteAnimation sprite = getSprite(effectSlots[slot]);
					if (effectSlots[slot + 5] == 3) {
						effectSlots[slot + 6] = 5;
						effectSlots[slot + 5]++;
						sprite.setVisible(false);
					} else if (effectSlots[slot + 5] > 3) {
						effectSlots[slot + 5] = -1;
						activeEffects--;
					} else {
						int[] ab = { effectSlots[slot + 1], effectSlots[slot + 2] };
						toScreen(ab);
						sprite.setPosition(ab[0] + effectSlots[slot + 3], ab[1] + effectSlots[slot + 4]);
						sprite.setFrame(effectSlots[slot + 5]);
						sprite.setVisible(true);
						effectSlots[slot + 6] = effectSlots[slot + 7];
						effectSlots[slot + 5]++;
					}
				} else {
					effectSlots[slot + 6] -= effectSlots[slot + 7];
				}
			}
			slot += 8;
		}
	}

	/**
	 * Finds a rule that has not fired and whose condition now holds, marks it fired, and requests
	 * a text refresh. Flag bit 1 tests enemy losses, 2 side-0 units in the rule's area, and 4
	 * turn-based goals; bits 0x10, 0x20 and 0x40 choose the variant. Most matches stop the scan,
	 * but the area variants of bit 2 keep scanning, so a later match replaces them.
	 */
	private static boolean checkTriggers() {
		boolean r = false;
		triggeredRule = -1;
		for (byte x = 0; x < triggerRules.length; x++) {
			if (triggerRules[x][8] == 0) {
				if ((triggerRules[x][0] & 1) == 1) {
					if ((triggerRules[x][0] & 0x10) == 16 && enemyCount - team1Dead == 0) {
						triggeredRule = x;
						break;
					}
					// Variant 0x20 of bit 1 fires on at least `[1]` enemy deaths, or, when the
					// turn is lost, only if `[1]` is 100.
					if ((triggerRules[x][0] & 0x20) == 32) {
						if (turnResult == 1) {
							if (triggerRules[x][1] == 100) {
								triggeredRule = x;
								break;
							}
						} else if (team1Dead >= triggerRules[x][1]) {
							triggeredRule = x;
							break;
						}
					}
					// Variant 0x40 fires once every enemy listed for this rule in `triggerTargets`
					// is dead; a live one stops the check.
					if ((triggerRules[x][0] & 0x40) == 64) {
						int i = enemyUnits.size();
						int matched = 0;
						for (int t = 0; t < triggerTargets.length; t++) {
							if (triggerTargets[t][0] == x) {
								while (--i >= 0) {
									Unit u = (Unit) enemyUnits.elementAt(i);
									if (u.id == triggerTargets[t][1]) {
										if (u.alive) {
											matched = 0;
											continue;
										}
										matched = 1;
										break;
									}
								}
							}
							if (matched == 0 && triggerTargets[t][0] == x) {
								break;
							}
							i = enemyUnits.size();
						}
						if (matched != 0) {
							triggeredRule = x;
							break;
						}
					}
				}
				if ((triggerRules[x][0] & 2) == 2) {
					if ((triggerRules[x][0] & 0x10) == 16) {
						int i = unitCount;
						int matched = 1;
						while (--i >= 0) {
							Unit u = (Unit) playerUnits.elementAt(i);
							if (u.alive && !inRectangle(u.tileX, u.tileY, triggerRules[x][2], triggerRules[x][3],
									triggerRules[x][4], triggerRules[x][5])) {
								matched = 0;
								break;
							}
						}
						if (matched != 0) {
							triggeredRule = x;
						}
					}
					if ((triggerRules[x][0] & 0x20) == 32) {
						int i = unitCount;
						int inside = 0;
						while (--i >= 0) {
							Unit u = (Unit) playerUnits.elementAt(i);
							if (u.alive && inRectangle(u.tileX, u.tileY, triggerRules[x][2], triggerRules[x][3],
									triggerRules[x][4], triggerRules[x][5])) {
								inside++;
							}
						}
						if (inside >= triggerRules[x][1]) {
							triggeredRule = x;
						}
					}
					// Variant 0x40 of bit 2 fires when every listed side-0 unit stands in the
					// rule's area.
					if ((triggerRules[x][0] & 0x40) == 64) {
						int i = unitCount;
						int matched = 0;
						for (int t = 0; t < triggerTargets.length; t++) {
							if (triggerTargets[t][0] == x) {
								while (--i >= 0) {
									Unit u = (Unit) playerUnits.elementAt(i);
									if (u.id == triggerTargets[t][1]) {
										if (u.alive && inRectangle(u.tileX, u.tileY, triggerRules[x][2], triggerRules[x][3],
												triggerRules[x][4], triggerRules[x][5])) {
											matched = 1;
											continue;
										}
										matched = 0;
										break;
									}
								}
							}
							if (matched == 0 && triggerTargets[t][0] == x) {
								break;
							}
							i = playerUnits.size();
						}
						if (matched != 0) {
							triggeredRule = x;
							break;
						}
					}
				}
				if ((triggerRules[x][0] & 4) == 4) {
					// Bit 4 variants wait for turn `[7]`: 0x10 needs no side-0 losses, 0x20 at
					// least `[1]` side-0 units alive, and 0x40 every listed unit alive.
					if ((triggerRules[x][0] & 0x10) == 16 && playerLost == 0 && turnNumber >= triggerRules[x][7]) {
						triggeredRule = x;
						break;
					}
					if ((triggerRules[x][0] & 0x20) == 32 && unitCount - team0Dead >= triggerRules[x][1]
							&& turnNumber >= triggerRules[x][7]) {
						triggeredRule = x;
						break;
					}
					if ((triggerRules[x][0] & 0x40) == 64 && turnNumber >= triggerRules[x][7]) {
						int i = playerUnits.size();
						int matched = 0;
						for (int t = 0; t < triggerTargets.length; t++) {
							if (triggerTargets[t][0] == x) {
								while (--i >= 0) {
									Unit u = (Unit) playerUnits.elementAt(i);
									if (u.id == triggerTargets[t][1]) {
										if (u.alive) {
											matched = 1;
											continue;
										}
										matched = 0;
										break;
									}
								}
							}
							if (matched == 0 && triggerTargets[t][0] == x) {
								break;
							}
							i = playerUnits.size();
						}
						if (matched != 0) {
							triggeredRule = x;
							break;
						}
					}
				}
			}
		}
		if (triggeredRule > -1 && triggeredRule < triggerRules.length) {
			r = true;
			needsTextRefresh = true;
			triggerRules[triggeredRule][8] = 1;
		}
		return r;
	}

	/**
	 * Starts the next unshown action of the triggered rule: marks it used, wraps its text, and
	 * resets the message image and typewriter state. It returns false when the rule has no action
	 * left, which lets the caller check triggers again.
	 */
	private static boolean startMessage() {
		if (triggeredRule >= 0 && triggeredRule < triggerRules.length) {
			triggerActionIndex = -1;
			for (byte a = 0; a < triggerActions.length; a++) {
				if (triggerActions[a][5] == 0 && triggerActions[a][0] == triggeredRule) {
					triggerActions[a][5] = 1;
					triggerActionIndex = a;
					break;
				}
			}
			if (triggerActionIndex < 0) {
				return false;
			}
			portrait = triggerActions[triggerActionIndex][3];
			int i = (triggerActions[triggerActionIndex][1] + 256) % 256;
			// Wrap width is the box width rounded down to a multiple of 5, minus frame and
			// margins; on a 128-pixel screen that is 125 - 19 = 106 pixels.
			wrappedLines = wrapText(getText(i), smallFont, screenWidth / 5 * 5 / 5 * 5 - 10 - 3 - 3 - 3);
			lineIndex = 0;
			scrollLine = 0;
			lastLine = 0;
			boxDrawn = false;
			if (messageImage == null) {
				messageImage = Image.createImage(screenWidth / 5 * 5 / 5 * 5 - 10 - 3, 50);
				messageGraphics = messageImage.getGraphics();
			}
			messageGraphics.setColor(16777215);
			messageGraphics.fillRect(0, 0, screenWidth / 5 * 5 / 5 * 5 - 10 - 3, 50);
			messageGraphics.setColor(468480);
			messageGraphics.fillRect(0, 0, screenWidth / 5 * 5 / 5 * 5 - 10 - 3, 50);
			messageGraphics.setFont(smallFont);
			charIndex = 0;
			lineIndex = 0;
			scrollLine = 0;
			lastLine = 0;
			currentX = 3;
			lineHeight = 12;
			offsetY = 36;
			needsTextRefresh = true;
			return true;
		}
		return false;
	}

	// Types the message one character per call, scrolling up on each new line
	private static boolean stepMessage() {
		if (lineIndex >= wrappedLines.length) {
			needsTextRefresh = false;
			return false;
		}
		if (wrappedLines[lineIndex].length() != 0) {
			currentChar = wrappedLines[lineIndex].charAt(charIndex);
		} else {
			currentChar = ' ';
		}
		charWidth = smallFont.charWidth(currentChar);
		// A new line scrolls the image up by one line height and clears the strip where typing
		// continues.
		if (lineIndex != lastLine) {
			messageGraphics.drawImage(messageImage, 0, -lineHeight, 20);
			messageGraphics.setColor(468480);
			messageGraphics.fillRect(0, offsetY, screenWidth / 5 * 5 / 5 * 5 - 10 - 3, lineHeight);
			currentX = 3;
			lastLine = lineIndex;
		}
		messageGraphics.setColor(11075328);
		messageGraphics.drawChar(currentChar, currentX, offsetY, 20);
		currentX += charWidth;
		charIndex++;
		// After a line's last character typing moves to the next line, and from the fifth line on
		// the scroll thumb follows.
		if (charIndex >= wrappedLines[lineIndex].length()) {
			lineIndex++;
			if (lineIndex > 3) {
				scrollLine++;
			}
			charIndex = 0;
		}
		return true;
	}

	/**
	 * Redraws up to four lines ending at `lineIndex`, clamped so at least three lines above are
	 * shown when the text has them; it only does work after a scroll key set `needsRefresh`.
	 */
	public static boolean flushMessage() {
		if (needsRefresh) {
			messageGraphics.setColor(468480);
			messageGraphics.fillRect(0, 0, screenWidth / 5 * 5 / 5 * 5 - 10 - 3, 50);
			if (scrollLine >= wrappedLines.length - 3) {
				scrollLine = wrappedLines.length - 3 - 1;
			}
			if (lineIndex < 3) {
				lineIndex = 3;
			}
			if (lineIndex >= wrappedLines.length) {
				lineIndex = wrappedLines.length - 1;
			}
			messageGraphics.setColor(11075328);
			int row = 0;
			for (int i = lineIndex >= 3 ? lineIndex - 3 : 0; i <= lineIndex; i++) {
				if (wrappedLines[i].length() == 0) {
					messageGraphics.drawString(" ", 3, row * lineHeight, 20);
				} else {
					messageGraphics.drawString(wrappedLines[i], 3, row * lineHeight, 20);
				}
				row++;
			}
			needsRefresh = false;
			return true;
		}
		needsTextRefresh = false;
		return false;
	}

	private static void clearMessage() {
		wrappedLines = null;
		showWholeText = false;
		needsRefresh = false;
		boxDrawn = false;
		messageImage = null;
		messageGraphics = null;
	}

	/**
	 * Sums per-character widths, which can differ from `Font.stringWidth` on fonts with kerning.
	 */
	public static int textWidth(String str, Font font) {
		int r = 0;
		if (str == null) {
			return 0;
		}
		for (int i = 0; i < str.length(); i++) {
			r += font.charWidth(str.charAt(i));
		}
		return r;
	}

	public static int maxCharWidth(String str, Font font) {
		int r = 0;
		if (str == null) {
			return 0;
		}
		for (int i = 0; i < str.length(); i++) {
			if (r < font.charWidth(str.charAt(i))) {
				r = font.charWidth(str.charAt(i));
			}
		}
		return r;
	}

	/**
	 * Greedy word wrap into lines no wider than `width`: each line breaks after the last break
	 * character that fits, or, when the line has none, at the last character that fits. Newlines
	 * force breaks and one space after a break is skipped. When the width cannot hold the widest
	 * character, or the text has no width, a single-space line is returned.
	 */
	public static String[] wrapText(String str, Font font, int width) {
		int fullTextWidth = textWidth(str, font);
		if (width >= maxCharWidth(str, font) && fullTextWidth != 0) {
			char[] breakChars = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };
			String result = "";
			int lineWidth = 0;
			int breakIndex = -1;
			int lineStart = 0;
			int lineCount = 0;
			int widthSinceBreak = 0;
			int overflowIndex = -1;
			int lastFitIndex = 0;
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c == '\n' && i != str.length() - 1 && lineWidth <= width) {
					String line = result + str.substring(lineStart, i);
					result = line + "\n";
					lineCount++;
					lineStart = i + 1;
					if (str.charAt(i + 1) == ' ' && i + 1 != str.length() - 1) {
						i += 2;
						lineStart = i;
					}
					breakIndex = -1;
					lineWidth = font.charWidth(str.charAt(i));
					if (lineWidth <= width && overflowIndex == -1) {
						lastFitIndex = i;
					}
				} else {
					lineWidth += font.charWidth(c);
					if (overflowIndex == -1) {
						widthSinceBreak += font.charWidth(c);
					}
					if (lineWidth <= width && overflowIndex == -1) {
						lastFitIndex = i;
					}
					if (lineWidth > width && i == str.length() - 1) {
						overflowIndex = i;
					}
					if (lineWidth > width * 2 || lineWidth > width && breakIndex == -1 || overflowIndex != -1) {
						String line;
						if (breakIndex != -1) {
							if (lineStart == breakIndex) {
								lastFitIndex++;
								line = result + str.substring(lineStart, lastFitIndex);
								lineStart = lastFitIndex;
								i = lastFitIndex;
							} else if (breakIndex < lineStart) {
								line = result + str.substring(breakIndex, lineStart);
								breakIndex++;
							} else {
								if (overflowIndex != -1 && str.charAt(overflowIndex) == ' '
										&& widthSinceBreak - font.charWidth(' ') <= width) {
									widthSinceBreak -= font.charWidth(' ');
								}
								if (widthSinceBreak <= width) {
									breakIndex++;
									line = result + str.substring(lineStart, breakIndex);
									lineStart = breakIndex;
									i = breakIndex;
								} else {
									lastFitIndex++;
									line = result + str.substring(lineStart, lastFitIndex);
									lineStart = lastFitIndex;
									i = lastFitIndex;
								}
							}
							breakIndex = -1;
							overflowIndex = -1;
							lastFitIndex = 0;
							widthSinceBreak = 0;
						} else {
							line = result + str.substring(lineStart, i);
							lineStart = i;
						}
						if (str.charAt(i) == ' ' && i != str.length() - 1) {
							i++;
							lineStart = i;
						}
						lineWidth = font.charWidth(str.charAt(i));
						if (lineWidth <= width && overflowIndex == -1) {
							lastFitIndex = i;
						}
						result = line + "\n";
						lineCount++;
					}
				}
				if (i != str.length() - 1) {
					for (int k = 0; k < breakChars.length; k++) {
						if (str.charAt(i) == breakChars[k]) {
							if (lineWidth <= width) {
								if (str.charAt(i) == '\n') {
									breakIndex = i + 1;
								} else {
									breakIndex = i;
								}
								widthSinceBreak = 0;
								overflowIndex = -1;
							} else if (breakIndex != -1) {
								overflowIndex = i;
							}
						}
					}
				}
				if (i == str.length() - 1) {
					String line = result + str.substring(lineStart, i + 1);
					lineCount++;
					result = line + "\n";
				}
			}
			// The text was built with a newline after every line, so splitting on newlines gives
			// exactly `lineCount` entries.
			String[] lines = new String[lineCount];
			int index = 0;
			int start = 0;
			for (int i = 0; i < result.length(); i++) {
				if (result.charAt(i) == '\n' && index < lines.length) {
					lines[index] = result.substring(start, i);
					start = i + 1;
					index++;
				}
			}
			return lines;
		}
		return new String[] { " " };
	}

	/**
	 * Reads the header of gamedata.dat: a "STY0" tag, a count and 4-byte little-endian offsets for
	 * each of the two level sets, the unit type count, the first unit image slot, and two bytes
	 * per unit type. It returns false only when the resource is absent or the tag differs.
	 */
	private static boolean loadGameData() {
		InputStream stream = appClass.getResourceAsStream("/gamedata.dat");
		if (stream == null) {
			return false;
		}
		try {
			byte[] buffer = new byte[4];
			stream.read(buffer);
			if (new String(buffer, 0, 4).compareTo("STY0") != 0) {
				stream.close();
				return false;
			}
			levelCount = stream.read();
			if (levelCount > 0) {
				levelOffsets = new int[levelCount];
				for (int i = 0; i < levelCount; i++) {
					stream.read(buffer);
					levelOffsets[i] = (buffer[3] + 256) % 256 << 24 | (buffer[2] + 256) % 256 << 16
							| (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256;
				}
				levelTextIds = new int[levelCount];
			}
			skirmishCount = stream.read();
			if (skirmishCount > 0) {
				skirmishOffsets = new int[skirmishCount];
				for (int i = 0; i < skirmishCount; i++) {
					stream.read(buffer);
					skirmishOffsets[i] = (buffer[3] + 256) % 256 << 24 | (buffer[2] + 256) % 256 << 16
							| (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256;
				}
				skirmishTextIds = new int[skirmishCount];
			}
			unitTypeCount = stream.read();
			unitImageBase = stream.read();
			unitFrameSizes = new byte[unitTypeCount * 2];
			stream.read(unitFrameSizes);
			stream.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Opens the resource again and returns the byte at `offset` + 1, or -1 on failure; for a level
	 * record this is the byte that `loadLevel` skips after the level type.
	 */
	private static int readDataByte(int offset) {
		int read;
		try {
			InputStream stream = appClass.getResourceAsStream("/gamedata.dat");
			stream.skip(offset + 1L);
			read = stream.read();
			stream.close();
		} catch (Exception e) {
			read = -1;
		}
		return read;
	}

	private static void loadLevelTitles() {
		int i = levelCount;
		while (--i >= 0) {
			levelTextIds[i] = readDataByte(levelOffsets[i]);
		}
		i = skirmishCount;
		while (--i >= 0) {
			skirmishTextIds[i] = readDataByte(skirmishOffsets[i]);
		}
	}

	/**
	 * Parses one level record at `offset`: objective, map, tile geometry, theme, terrain tables,
	 * units of both sides and, for scripted levels, trigger rules. It then loads the texts those
	 * triggers need, resets the turn state and centres the view on the start cell. Any exception
	 * returns false and leaves the fields partly filled.
	 */
	private static boolean loadLevel(int offset) {
		try {
			InputStream stream = appClass.getResourceAsStream("/gamedata.dat");
			stream.skip(offset);
			levelType = stream.read();
			stream.read();
			startX = stream.read();
			startY = stream.read();
			victoryType = stream.read();
			victoryParam = stream.read();
			areaX1 = stream.read();
			areaY1 = stream.read();
			areaX2 = stream.read();
			areaY2 = stream.read();
			minLeft = stream.read();
			requiredTurn = stream.read();
			minCount = stream.read();
			mapWidth = stream.read();
			mapHeight = stream.read();
			mapOffsetX = -8;
			mapOffsetY = 0;
			mapTiles = new byte[mapHeight][mapWidth];
			for (int i = 0; i < mapHeight; i++) {
				stream.read(mapTiles[i]);
			}
			tileTypeCount = stream.read();
			tileWidth = stream.read();
			tileHeight = stream.read();
			cellWidth = stream.read();
			rowStep = stream.read();
			// With a 128-pixel screen and 24-pixel columns this gives 6, and one more column is
			// added only if the last one would show less than a quarter; rows get an extra one
			// when the overshoot is smaller than `rowStep`.
			visibleCols = screenWidth / cellWidth + 1;
			if (visibleCols * cellWidth - screenWidth < cellWidth / 4) {
				visibleCols++;
			}
			visibleRows = screenHeight / tileHeight + 1;
			if (visibleRows * tileHeight - screenHeight < rowStep) {
				visibleRows++;
			}
			themeId = stream.read();
			switch (themeId) {
			case 9:
				textColor = 6541824;
				shadowColor = 2180608;
				break;
			case 10:
				textColor = 11026921;
				shadowColor = 0;
				break;
			case 11:
				textColor = 16718459;
				shadowColor = 4718660;
				break;
			default:
				break;
			}
			terrainTypeCount = stream.read();
			terrainTypes = new byte[terrainTypeCount][tileTypeCount];
			for (int i = 0; i < terrainTypeCount; i++) {
				stream.read(terrainTypes[i]);
			}
			overlayTypeCount = stream.read();
			overlayTypes = new byte[overlayTypeCount][tileTypeCount];
			for (int i = 0; i < overlayTypeCount; i++) {
				stream.read(overlayTypes[i]);
			}
			unitGrid = new Unit[mapHeight][mapWidth];
			unitCount = stream.read();
			enemyCount = stream.read();
			playerUnits = new Vector(unitCount);
			playerKeyUnits = new Vector();
			for (int i = 0; i < unitCount; i++) {
				Unit u = loadUnit(stream);
				playerUnits.addElement(u);
				if (u.importance > 0) {
					playerKeyUnits.addElement(u);
				}
			}
			playerLost = 0;
			team0Dead = 0;
			playerDamaged = 0;
			playerRemoved = 0;
			enemyUnits = new Vector(enemyCount);
			enemyKeyUnits = new Vector();
			for (int i = 0; i < enemyCount; i++) {
				Unit u = loadUnit(stream);
				enemyUnits.addElement(u);
				if (u.importance > 0) {
					enemyKeyUnits.addElement(u);
				}
			}
			enemyLost = 0;
			team1Dead = 0;
			enemyDamaged = 0;
			enemyRemoved = 0;
			playerCycle = 0;
			enemyCycle = 0;
			imageWanted[themeId] = true;
			loadImages();
			tileSprite = new SpriteAnimation(images[themeId], tileWidth, tileHeight);
			triggerRules = new byte[0][];
			if (levelType == 0) {
				// Per rule, only the fields its flags need are read, in the order area, turn,
				// count, watched units, followed by each action's text, two parameters and
				// portrait.
				byte ruleCount = (byte) stream.read();
				if (ruleCount > 0) {
					triggerRules = new byte[ruleCount][9];
					triggeredRule = 0;
					triggerActions = new byte[(byte) stream.read()][6];
					triggerActionIndex = 0;
					triggerTargets = new byte[(byte) stream.read()][2];
					triggerTargetCount = 0;
					for (byte rule = 0; rule < ruleCount; rule++) {
						byte flags = (byte) stream.read();
						triggerRules[rule][0] = flags;
						triggerRules[rule][8] = 0;
						if ((flags & 2) == 2) {
							byte x1 = (byte) stream.read();
							byte y1 = (byte) stream.read();
							byte x2 = (byte) stream.read();
							byte y2 = (byte) stream.read();
							triggerRules[rule][2] = x1;
							triggerRules[rule][3] = y1;
							triggerRules[rule][4] = x2;
							triggerRules[rule][5] = y2;
						}
						if ((flags & 4) == 4) {
							byte turn = (byte) stream.read();
							triggerRules[rule][7] = turn;
						}
						if ((flags & 0x20) == 32) {
							byte param = (byte) stream.read();
							triggerRules[rule][1] = param;
						}
						if ((flags & 0x40) == 64) {
							byte targetCount = (byte) stream.read();
							for (byte t = 0; t < targetCount; t++) {
								byte target = (byte) stream.read();
								triggerTargets[triggerTargetCount][0] = rule;
								triggerTargets[triggerTargetCount][1] = target;
								triggerTargetCount++;
							}
						}
						byte actionCount = (byte) stream.read();
						for (byte a = 0; a < actionCount; a++) {
							byte text = (byte) stream.read();
							byte p2 = (byte) stream.read();
							byte picture = (byte) stream.read();
							byte p4 = (byte) stream.read();
							triggerActions[triggerActionIndex][0] = rule;
							triggerActions[triggerActionIndex][1] = text;
							triggerActions[triggerActionIndex][2] = p2;
							triggerActions[triggerActionIndex][3] = picture;
							triggerActions[triggerActionIndex][4] = p4;
							triggerActions[triggerActionIndex][5] = 0;
							triggerActionIndex++;
						}
					}
				}
			}
			stream.close();
			// Drops the previous level's message texts (ids 119 and up) and requests only those
			// this level's trigger actions use.
			for (int i = 119; i < 224; i++) {
				textLoaded[i] = false;
			}
			if (triggerActions != null) {
				for (byte b = 0; b < triggerActions.length; b++) {
					textLoaded[(triggerActions[b][1] + 256) % 256] = true;
				}
			}
			loadStrings();
			levelLoaded = true;
		} catch (Exception e) {
			return false;
		}
		savedX = cursorX;
		savedY = cursorY;
		// In levels with `levelType` 1 the second side's saved view starts at its first unit;
		// otherwise both sides start at the same cursor position.
		if (levelType == 1 && enemyCount > 0) {
			Unit u = (Unit) enemyUnits.elementAt(0);
			altX = u.tileX;
			altY = u.tileY;
		} else {
			altX = cursorX;
			altY = cursorY;
		}
		currentTeam = 0;
		turnNumber = 1;
		lastCursorX = -1;
		hoverUnit = null;
		placing = false;
		showMinimap = true;
		centerView(startX, startY);
		return true;
	}

	private static boolean loadCampaignLevel(int index) {
		// Bounds check before indexing the offset table; `loadSkirmishLevel` does the same for the
		// second set.
		if (index >= 0 && index <= levelCount) {
			return loadLevel(levelOffsets[index]);
		}
		return false;
	}

	private static boolean loadSkirmishLevel(int index) {
		if (index >= 0 && index <= skirmishCount) {
			return loadLevel(skirmishOffsets[index]);
		}
		return false;
	}

	/**
	 * Frees the map, tile sheet, unit sprites and unit lists when a level is loaded; a second call
	 * does nothing.
	 */
	private static void unloadLevel() {
		if (levelLoaded) {
			mapTiles = null;
			unloadImage(themeId);
			for (int i = 12; i <= 20; i++) {
				unloadImage(i);
			}
			tileSprite = null;
			while (--unitCount >= 0) {
				freeSprite(((Unit) playerUnits.elementAt(unitCount)).spriteId);
			}
			while (--enemyCount >= 0) {
				freeSprite(((Unit) enemyUnits.elementAt(enemyCount)).spriteId);
			}
			unitGrid = null;
			playerUnits.removeAllElements();
			playerUnits = null;
			playerKeyUnits.removeAllElements();
			playerKeyUnits = null;
			enemyUnits.removeAllElements();
			enemyUnits = null;
			enemyKeyUnits.removeAllElements();
			enemyKeyUnits = null;
			selectedUnit = null;
			hoverUnit = null;
			levelLoaded = false;
			return;
		}
	}

	/**
	 * Writes seven bytes per unit of one side: x, y, facing, hit points and the three status
	 * flags; it returns the offset after the last unit.
	 */
	private static int writeUnits(byte[] data, int offset, int team) {
		Vector v = team == 0 ? playerUnits : enemyUnits;
		for (int i = 0; i < v.size(); i++) {
			Unit u = (Unit) v.elementAt(i);
			data[offset + 0] = u.tileX;
			data[offset + 1] = u.tileY;
			data[offset + 2] = u.facing;
			data[offset + 3] = u.hitPoints;
			data[offset + 4] = u.damaged ? (byte) 1 : (byte) 0;
			data[offset + 5] = u.removed ? (byte) 1 : (byte) 0;
			data[offset + 6] = u.alive ? (byte) 1 : (byte) 0;
			offset += 7;
		}
		return offset;
	}

	/**
	 * Builds a save image and writes it to store `number`. A finished save is 3 bytes: level, the
	 * flag 1, and unlocked index. An in-progress save adds cursor and view state, the turn number
	 * as 4 little-endian bytes, counters, 7 bytes per unit, and one fired flag per rule, so 5 and
	 * 6 units with 3 rules take 24 + 77 + 3 = 104 bytes.
	 */
	private static int saveGame(int number, boolean finished) {
		int ruleCount = 0;
		int size;
		if (finished) {
			size = 3;
		} else {
			if (triggerRules != null) {
				ruleCount = triggerRules.length;
			}
			size = 24 + 7 * (unitCount + enemyCount) + ruleCount;
		}
		byte[] data = new byte[size];
		data[0] = (byte) selectedIndex;
		data[1] = finished ? (byte) 1 : (byte) 0;
		data[2] = (byte) unlockedIndex;
		if (!finished) {
			data[3] = (byte) cursorX;
			data[4] = (byte) cursorY;
			data[5] = (byte) savedX;
			data[6] = (byte) savedY;
			data[7] = (byte) altX;
			data[8] = (byte) altY;
			data[9] = (byte) playerCycle;
			data[10] = (byte) enemyCycle;
			data[11] = (byte) (turnNumber & 0xff);
			data[12] = (byte) (turnNumber >>> 8 & 0xff);
			data[13] = (byte) (turnNumber >>> 16 & 0xff);
			data[14] = (byte) (turnNumber >>> 24 & 0xff);
			data[15] = (byte) turnResult;
			data[16] = (byte) playerLost;
			data[17] = (byte) team0Dead;
			data[18] = (byte) playerDamaged;
			data[19] = (byte) playerRemoved;
			data[20] = (byte) enemyLost;
			data[21] = (byte) team1Dead;
			data[22] = (byte) enemyDamaged;
			data[23] = (byte) enemyRemoved;
			int offset = writeUnits(data, writeUnits(data, 24, 0), 1);
			for (int i = 0; i < ruleCount; i++) {
				data[offset + i] = triggerRules[i][8];
			}
		}
		return saveRecord(data, number);
	}

	/**
	 * Restores one side's units from a save: each unit leaves its old grid cell only if it still
	 * occupies it, dead units are hidden, and live ones are placed in the grid with their facing
	 * frame.
	 */
	private static int readUnits(byte[] data, int offset, int team) {
		Vector v = team == 0 ? playerUnits : enemyUnits;
		for (int i = 0; i < v.size(); i++) {
			Unit u = (Unit) v.elementAt(i);
			if (unitGrid[u.tileY][u.tileX] == u) {
				unitGrid[u.tileY][u.tileX] = null;
			}
			u.tileX = data[offset + 0];
			u.tileY = data[offset + 1];
			u.facing = data[offset + 2];
			u.hitPoints = data[offset + 3];
			u.damaged = data[offset + 4] == 1;
			u.removed = data[offset + 5] == 1;
			u.alive = data[offset + 6] == 1;
			if (!u.alive) {
				getSprite(u.spriteId).setVisible(false);
			} else {
				unitGrid[u.tileY][u.tileX] = u;
				getSprite(u.spriteId).setFrame(u.facing);
			}
			u.updateScreenPosition();
			offset += 7;
		}
		return offset;
	}

	/**
	 * Loads the saved level fresh, then overlays the saved turn state unless byte 1 marks the save
	 * as finished; fired flags are restored only as far as the record is long.
	 */
	private static boolean loadGame(int number) {
		byte[] data = loadRecord(number, true);
		selectedIndex = data[0];
		unlockedIndex = data[2];
		boolean loaded;
		if (number == 1) {
			loaded = loadCampaignLevel(selectedIndex);
		} else {
			loaded = loadSkirmishLevel(selectedIndex);
		}
		if (!loaded) {
			return false;
		}
		if (data[1] != 1) {
			cursorX = data[3];
			cursorY = data[4];
			savedX = data[5];
			savedY = data[6];
			altX = data[7];
			altY = data[8];
			playerCycle = data[9];
			enemyCycle = data[10];
			turnNumber = (data[14] + 256) % 256 << 24 | (data[13] + 256) % 256 << 16 | (data[12] + 256) % 256 << 8
					| (data[11] + 256) % 256;
			turnResult = data[15];
			playerLost = data[16];
			team0Dead = data[17];
			playerDamaged = data[18];
			playerRemoved = data[19];
			enemyLost = data[20];
			team1Dead = data[21];
			enemyDamaged = data[22];
			enemyRemoved = data[23];
			int offset = readUnits(data, readUnits(data, 24, 0), 1);
			int ruleCount = 0;
			if (triggerRules != null) {
				ruleCount = triggerRules.length;
			}
			for (int i = 0; i < ruleCount && data.length > offset + i; i++) {
				triggerRules[i][8] = data[offset + i];
			}
			return true;
		}
		return true;
	}

	private static void loadSelectedIndex(int number) {
		selectedIndex = loadRecord(number, true)[0];
	}

	// Adjacency on the hex grid, where odd columns are shifted
	public static boolean isAdjacent(int x1, int y1, int x2, int y2) {
		// Even columns have their diagonal neighbours on the same row and the row below, odd
		// columns on the same row and the row above; so from even (2,5) the cell (1,4) is not
		// adjacent, but from odd (3,5) it is.
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
			if ((x1 & 1) == 0) {
				if (dx == 1 && dy == 1 || dx == -1 && dy == 1) {
					return false;
				}
			} else if (dx == 1 && dy == -1 || dx == -1 && dy == -1) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static void unloadImage(int i) {
		images[i] = null;
		imageWanted[i] = false;
	}

	public static void unloadAllImages() {
		for (int i = 28; i >= 0; i--) {
			images[i] = null;
			imageWanted[i] = false;
		}
	}

	/**
	 * Returns -1 when all 30 slots are in use; otherwise loads the sheet on demand and returns the
	 * first empty slot.
	 */
	public static byte spawnSprite(byte image, byte width, byte height) {
		if (spriteCount >= 30) {
			return -1;
		}
		if (images[image] == null) {
			imageWanted[image] = true;
			loadImages();
		}
		byte slot;
		for (slot = 0; slot < 30 && sprites[slot] != null; slot++) {
		}
		sprites[slot] = new SpriteAnimation(images[image], width, height);
		spriteCount++;
		return slot;
	}

	/**
	 * Reads the image slot and frame size from `spawnTable` at kind * 3.
	 */
	public static byte spawnSprite(byte kind) {
		if (kind >= 0 && kind < 4) {
			byte base = (byte) (kind * 3);
			return spawnSprite(spawnTable[base], spawnTable[base + 1], spawnTable[base + 2]);
		}
		return -1;
	}

	/**
	 * Callers must pass an occupied slot, since the count is decremented regardless.
	 */
	public static void freeSprite(int i) {
		sprites[i] = null;
		spriteCount--;
	}

	public static void unloadAllSprites() {
		for (int i = 29; i >= 0; i--) {
			sprites[i] = null;
		}
		spriteCount = 0;
	}

	public static SpriteAnimation getSprite(byte i) {
		return sprites[i];
	}

	// Converts tile coordinates to screen coordinates in place
	public static void toScreen(int[] pos) {
		// With viewY 0, tileHeight 28 and mapOffsetY -3, row 2 maps to y = 53, and an odd column
		// lifts it by `rowStep`.
		pos[1] = (pos[1] - viewY) * tileHeight + mapOffsetY;
		if ((pos[0] & 1) > 0) {
			pos[1] -= rowStep;
		}
		pos[0] = (pos[0] - viewX) * cellWidth + mapOffsetX;
	}

	public static void clampToMap(int[] pos) {
		if (pos[0] < 0) {
			pos[0] = 0;
		} else if (pos[0] >= mapWidth) {
			pos[0] = mapWidth - 1;
		}
		if (pos[1] < 0) {
			pos[1] = 0;
		} else if (pos[1] >= mapHeight) {
			pos[1] = mapHeight - 1;
		}
	}

	/**
	 * Returns a value between `min` and `max` inclusive, swapping them when reversed; (1, 4) gives
	 * a range of 4 and results 1 to 4.
	 */
	public static byte randomRange(byte min, byte max) {
		if (max < min) {
			byte t = min;
			min = max;
			max = t;
		}
		int range = Math.abs(max - min + 1);
		if (range == 0) {
			return 0;
		}
		return (byte) (min + Math.abs(random.nextInt()) % range);
	}

	/**
	 * Integer square root by setting result bits from 2^15 downwards and keeping each one whose
	 * square does not exceed the value; 50 gives 7.
	 */
	public static int isqrt(int value) {
		int r = 0;
		int bit = 32768;
		do {
			r ^= bit;
			if (r * r > value) {
				r ^= bit;
			}
		} while ((bit >>= 1) != 0);
		return r;
	}

	/**
	 * Inclusive on all sides and expects x1 <= x2 and y1 <= y2; reversed corners match nothing.
	 */
	public static boolean inRectangle(int x, int y, int x1, int y1, int x2, int y2) {
		if (x >= x1 && x <= x2 && y >= y1 && y <= y2) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a 16-bit big-endian count followed by that many 16-bit big-endian values.
	 */
	public static short[] readShortArray(InputStream stream) throws Exception {
		byte[] data = new byte[2];
		stream.read(data, 0, 2);
		short arraySize = (short) (data[0] << 8 & 0xff00 | data[1] & 0xff);
		short[] array = new short[arraySize];
		for (int i = 0; i < arraySize; i++) {
			stream.read(data, 0, 2);
			array[i] = (short) (data[0] << 8 & 0xff00 | data[1] & 0xff);
		}
		return array;
	}

	// Frees unflagged images and loads flagged ones from the packed resource "i"
	public static void loadImages() {
		InputStream stream = null;
		int last = -1;
		// The first pass frees unrequested images and finds the last slot that still needs
		// loading, so the stream is read no further than that.
		for (int i = 0; i < 29; i++) {
			if (!imageWanted[i]) {
				images[i] = null;
				System.gc();
			} else if (images[i] == null) {
				last = i;
			}
		}
		System.gc();
		try {
			if (last >= 0) {
				stream = appClass.getResourceAsStream("i");
				if (stream != null) {
					short[] imageSizes = readShortArray(stream);
					// Entries are stored back to back in slot order, so unwanted or already loaded
					// entries are skipped by their size to keep the stream position right.
					for (int i = 0; i <= last && i < imageSizes.length; i++) {
						if (imageWanted[i] && images[i] == null) {
							short dataSize = imageSizes[i];
							if (dataSize > 0) {
								byte[] data = new byte[dataSize];
								stream.read(data, 0, dataSize);
								images[i] = Image.createImage(data, 0, dataSize);
							}
						} else {
							stream.skip(imageSizes[i]);
						}
						System.gc();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Re-reads the language file and decodes only the flagged texts, then frees the raw bytes;
	 * changing `textLoaded` has no effect until this runs again.
	 */
	public static void loadStrings() {
		for (int i = 0; i < textLoaded.length; i++) {
			texts[i] = null;
		}
		System.gc();
		loadLanguage("CS".toLowerCase());
		for (int i = 0; i < textLoaded.length; i++) {
			if (textLoaded[i]) {
				texts[i] = readText(i);
			}
		}
		textData = null;
		System.gc();
	}

	/**
	 * Node arrays are sized width * height + 2 because node ids start at 1; grid arrays are
	 * indexed [x][y] with one spare row and column.
	 */
	private static final void allocatePathBuffers() {
		openHeap = new int[mapWidth * mapHeight + 2];
		nodeMarks = new int[mapWidth + 1][mapHeight + 1];
		nodeX = new int[mapWidth * mapHeight + 2];
		nodeY = new int[mapWidth * mapHeight + 2];
		parentX = new int[mapWidth + 1][mapHeight + 1];
		parentY = new int[mapWidth + 1][mapHeight + 1];
		fScore = new int[mapWidth * mapHeight + 2];
		gScore = new int[mapWidth + 1][mapHeight + 1];
		hScore = new int[mapWidth * mapHeight + 2];
		pathNodes = new int[mapWidth * mapHeight * 2];
	}

	private static final void freePathBuffers() {
		openHeap = null;
		nodeMarks = null;
		nodeX = null;
		nodeY = null;
		parentX = null;
		parentY = null;
		fScore = null;
		gScore = null;
		hScore = null;
		pathNodes = null;
	}

	/**
	 * A* search from the unit to the target cell. Sets pathResult (1 found, 2 no path),
	 * pathLength, pathCost and the steps in pathNodes.
	 */
	public static final void findPath(Unit u, int targetX, int targetY) {
		byte fromX = u.tileX;
		byte fromY = u.tileY;
		goalX = targetX;
		goalY = targetY;
		pathResult = 0;
		int nodeCount = 0;
		pathLength = 0;
		pathCost = 0;
		// Start equal to the target counts as found with length 0 and cost 0.
		if (fromX == targetX && fromY == targetY) {
			pathResult = 1;
			return;
		}
		// Reset the marks before the counter grows too large
		if (searchMark > 1000000) {
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					nodeMarks[x][y] = 0;
				}
			}
			searchMark = 10;
		}
		// Raising the mark by 2 invalidates every open and closed stamp of earlier searches at
		// once.
		searchMark += 2;
		int openMark = searchMark - 1;
		gScore[fromX][fromY] = 0;
		int heapSize = 1;
		openHeap[1] = 1;
		nodeX[1] = fromX;
		nodeY[1] = fromY;
		while (true) {
			if (heapSize == 0) {
				pathResult = 2;
				break;
			}
			// Pops the node with the lowest f from the heap, marks its cell closed, and sifts the
			// last heap entry down from the root.
			int x = nodeX[openHeap[1]];
			int y = nodeY[openHeap[1]];
			nodeMarks[x][y] = searchMark;
			heapSize--;
			openHeap[1] = openHeap[heapSize + 1];
			int child = 1;
			while (true) {
				int parent = child;
				if (2 * parent + 1 <= heapSize) {
					if (fScore[openHeap[parent]] >= fScore[openHeap[2 * parent]]) {
						child = 2 * parent;
					}
					if (fScore[openHeap[child]] >= fScore[openHeap[2 * parent + 1]]) {
						child = 2 * parent + 1;
					}
				} else if (2 * parent <= heapSize && fScore[openHeap[parent]] >= fScore[openHeap[2 * parent]]) {
					child = 2 * parent;
				}
				if (parent == child) {
					break;
				}
				int t = openHeap[parent];
				openHeap[parent] = openHeap[child];
				openHeap[child] = t;
			}
			// Visits the six hex neighbours given by the column parity, skipping cells off the
			// map, already closed, or rejected by `canEnter`.
			for (int n = 0; n < 12; n += 2) {
				int nx = x + neighbourOffsets[x & 1][n];
				int ny = y + neighbourOffsets[x & 1][n + 1];
				if (nx != -1 && ny != -1 && nx != mapWidth && ny != mapHeight && nodeMarks[nx][ny] != searchMark
						&& canEnter(u, nx, ny)) {
					if (nodeMarks[nx][ny] != openMark) {
						nodeCount++;
						int slot = heapSize + 1;
						openHeap[slot] = nodeCount;
						nodeX[nodeCount] = nx;
						nodeY[nodeCount] = ny;
						int step;
						// Terrain cost is weighted by 100, so it outweighs the small step weight
						// of 10 or 14 and the heuristic, ten times the Manhattan distance to the
						// target.
						if (Math.abs(nx - x) == 1 && Math.abs(ny - y) == 1) {
							step = 10;
						} else {
							step = 14;
						}
						int cost = step + terrainCost(u, nx, ny) * 100;
						gScore[nx][ny] = gScore[x][y] + cost;
						hScore[openHeap[slot]] = 10 * (Math.abs(nx - targetX) + Math.abs(ny - targetY));
						fScore[openHeap[slot]] = gScore[nx][ny] + hScore[openHeap[slot]];
						parentX[nx][ny] = x;
						parentY[nx][ny] = y;
						for (; slot != 1 && fScore[openHeap[slot]] <= fScore[openHeap[slot / 2]]; slot /= 2) {
							int t = openHeap[slot / 2];
							openHeap[slot / 2] = openHeap[slot];
							openHeap[slot] = t;
						}
						heapSize++;
						nodeMarks[nx][ny] = openMark;
						continue;
					}
					int step;
					if (Math.abs(nx - x) == 1 && Math.abs(ny - y) == 1) {
						step = 10;
					} else {
						step = 14;
					}
					int cost = step + terrainCost(u, nx, ny) * 100;
					int total = gScore[x][y] + cost;
					// A cheaper route to an open cell updates its parent and g, finds its heap
					// entry by linear scan, and sifts it up.
					if (total < gScore[nx][ny]) {
						parentX[nx][ny] = x;
						parentY[nx][ny] = y;
						gScore[nx][ny] = total;
						for (int k = 1; k <= heapSize; k++) {
							if (nodeX[openHeap[k]] == nx && nodeY[openHeap[k]] == ny) {
								fScore[openHeap[k]] = gScore[nx][ny] + hScore[openHeap[k]];
								for (int m = k; m != 1 && fScore[openHeap[m]] < fScore[openHeap[m / 2]]; m /= 2) {
									int t = openHeap[m / 2];
									openHeap[m / 2] = openHeap[m];
									openHeap[m] = t;
								}
								break;
							}
						}
					}
				}
			}
			// The search stops as soon as the target is opened rather than closed, so the path is
			// the first one reaching it.
			if (nodeMarks[targetX][targetY] == openMark) {
				pathResult = 1;
				break;
			}
		}
		// Walks parent links from the target back to the start twice: first to count the steps,
		// then to fill `pathNodes` from the end, so the list runs from the first step to the
		// target. `pathCost` sums the plain terrain costs, e.g. steps costing 1, 2 and 1 give 4.
		if (pathResult == 1) {
			int x = targetX;
			int y = targetY;
			do {
				int px = parentX[x][y];
				y = parentY[x][y];
				x = px;
				pathLength++;
			} while (x != fromX || y != fromY);
			x = targetX;
			y = targetY;
			int index = pathLength * 2;
			do {
				index -= 2;
				pathNodes[index] = x;
				pathNodes[index + 1] = y;
				pathCost += terrainCost(u, x, y);
				int px = parentX[x][y];
				y = parentY[x][y];
				x = px;
			} while (x != fromX || y != fromY);
			// The cost of an enemy-occupied target cell is not paid
			if (unitAt(targetX, targetY, u.team ^ 1) != null) {
				pathCost -= terrainCost(u, targetX, targetY);
			}
		}
		// Clearing the goal makes later `canEnter` calls outside a search treat enemy cells as
		// blocked.
		goalX = -1;
		goalY = -1;
	}

	// Key sequence that unlocks all campaign levels
	public static void checkCheatCode() {
		// Each matching key sets the bit for its step and advances; any other nonzero key restarts
		// the sequence.
		if (lastKey == cheatCode[cheatStep]) {
			cheatMask |= 1 << cheatStep;
			cheatStep++;
		} else if (lastKey != 0) {
			cheatMask = 0;
			cheatStep = 0;
		}
		// All six steps matched: vibrate if allowed, raise `unlockedIndex` to 8, and save a
		// finished campaign record, so the unlock persists.
		if (cheatMask == 63) {
			cheatUnlocked = true;
			if (settings[1]) {
				try {
					DeviceControl.startVibra(50, 100L);
				} catch (Exception e) {
				}
			}
			cheatMask = 0;
			cheatStep = 0;
			unlockedIndex = 8;
			errorCode = saveGame(1, true);
		}
		lastKey = 0;
	}

	/**
	 * Accessors for the loading handoff state that `enterState` sets.
	 */
	static int getNextState() {
		return nextState;
	}

	static boolean setLoading(boolean loading) {
		Strategy2.loading = loading;
		return loading;
	}

	static int setNextState(int nextState) {
		Strategy2.nextState = nextState;
		return nextState;
	}
}
