/*
 * Runs a turn-based strategy game on a hexagonal grid as a MIDlet, together with its menus, help
 * screens and saved games. Menu, form and alert screens are built from the packed screenTable by
 * createScreen, and the commands they raise come back through commandAction and runCommand, which
 * move between screens with gotoScreen, leaveScreen and showCurrentScreen. Once the game screen
 * (id 12) is showing, each tick() handles the last key and then advances a phase state machine,
 * and changePhase always runs leavePhase before enterPhase. Levels come from the gamedata.dat
 * resource, progress is kept in RecordStores as byte arrays, and an A* search over the hex map
 * serves both the move preview and the AI target helpers. Most state lives in shared fields, so
 * the order of calls matters: initGame before any text or image use, loadLevel before setupMap,
 * and setupMap (which sizes the path buffers) before any findPath.
 */
package unnamed;

import ui.Screens;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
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
 * The MIDlet is also the CommandListener of every screen it builds; commandAction drops events
 * whose source is not currentDisplayable, so a screen that has already been replaced cannot fire
 * commands.
 */
public class Strategy2 extends MIDlet implements CommandListener {
    /**
     * Id of the screen now shown, -1 until the first gotoScreen; tick() only runs game logic while
     * it is 12, and leaveScreen reads it to know what to tear down.
     */
    public int screenState;

    private List menuList;
    private Form form;
    private Image[] images;
    public boolean[] imageWanted;
    public boolean imagesLoaded;
    /**
     * Sprite templates as consecutive (image index, frame width, frame height) triples, indexed by
     * createSprite as type * 3.
     */
    private byte[] spriteTemplates;
    private Sprite[] sprites;
    private int spriteCount;
    /**
     * Runs parallel to the rows of menuList; entry i holds the command word that runCommand
     * receives when row i is selected.
     */
    private Vector listValues;
    /**
     * Remembered list selections, each packed as screen id << 8 | selected row, maintained by
     * setState and getState.
     */
    private Vector stateValues;
    /**
     * Screen ids pushed by runCommand before opening a sub-screen and popped by the back command,
     * giving a simple navigation history.
     */
    private Vector historyStack;
    /**
     * Data word of the last screen-defining table entry: bits 0-3 give the screen kind, and for
     * lists bits 4-7 give the list kind; leaveScreen reads it to decide what to save and release.
     */
    private int screenInfo;
    /**
     * Pairs of (data word, command word) describing every screen; see createScreen for how the bit
     * fields are used.
     */
    private int[] screenTable;
    private GameScreen gameScreen;
    /**
     * Option flags kept in BooleanStorage1; index 0 gates every vibrate call.
     */
    public static boolean[] vibrateFlags;
    public int timeScale;
    public boolean resumeFlag;
    public static byte[] langData;
    public boolean paused;
    /**
     * Result of the last store write (0 ok, 1 error, 2 full); while it is nonzero, gotoScreen and
     * gotoScreenChained divert to screen 16, which shows the message and clears it.
     */
    public static int pendingMode;
    public static Font textFont;
    public static Font titleFont;
    public static Random random;

    /**
     * Current game phase; values below 1000 drive the campaign flow, values from 1000 up drive the
     * flow started with menuMode 2, and -1 means no game is running.
     */
    public int phase;
    /**
     * When set, showCurrentScreen shows screen 14 and starts a GameThread instead of building the
     * requested screen directly.
     */
    private boolean chained;
    private int savedScreen;
    /**
     * Selects the game flow when screen 12 opens: 1 starts phase 0 using store 1, 2 starts phase
     * 1000 using store 2.
     */
    private int menuMode;
    /**
     * 1 resumes the saved game from the store, 2 starts the level or puzzle in selectedIndex from
     * scratch.
     */
    private int menuSub;
    /**
     * Tick countdown used as a short pause between AI units (phase 9) and before the result check
     * in phase 1004.
     */
    private int delayTimer;
    /**
     * Key code captured by onKey and consumed by handleKeyAction, which resets it to 0 on every
     * tick, so each press acts only once.
     */
    private int lastKey;
    /**
     * True while changePhase or a loading phase runs; onKey stores 0 instead of the key while it
     * is set, so presses made during loading are dropped.
     */
    private boolean busy;

    /**
     * Counts and 32-bit offsets of levels and puzzles inside gamedata.dat, plus the text ids of
     * their names, filled by loadGameData and loadLevelNames.
     */
    private int levelCount;
    private int[] levelIds;
    private int[] levelNameIds;
    private int puzzleCount;
    private int[] puzzleIds;
    private int[] puzzleNameIds;

    /**
     * Map geometry read by loadLevel: cell size in pixels, the horizontal step between columns and
     * the vertical shift applied to odd columns.
     */
    public int terrainCount;
    public int cellW;
    public int cellH;
    public int columnStep;
    public int columnShift;
    /**
     * Number of columns and rows drawn, chosen so the 128-pixel view is always covered, including
     * partial cells.
     */
    public int viewCols;
    public int viewRows;
    public int mapStyle;
    private Sprite tileRenderer;
    /**
     * Toggled by any key while units move in phases 7, 9 and 1004, and reset whenever one of those
     * phases begins or ends.
     */
    public boolean fastMode;
    /**
     * State of the scrolling unit name in paintSelectedUnit: first character shown, number shown,
     * how many fit, and time of the last step.
     */
    private int textOffset;
    private int textLength;
    private int textMax;
    private long lastScrollTime;

    /**
     * Text colours for overlay numbers, chosen by mapStyle in loadLevel; styles other than 9, 10
     * and 11 leave the previous values.
     */
    public int lightColor;
    public int darkColor;

    /**
     * One row per movement class, one byte per terrain type: bit 7 marks the terrain impassable
     * and the low 7 bits give its movement cost.
     */
    public int tileDataCount;
    public byte[][] tileData;
    public int overlayCount;
    public byte[][] overlayData;

    /**
     * Terrain index per cell, indexed [row][column]; the same value is used as the frame of
     * tileRenderer.
     */
    public byte[][] mapGrid;
    public int mapW;
    public int mapH;
    public int viewX;
    public int viewY;
    /**
     * Pixel offsets added to every cell position so the map edges can be shown against the border
     * tiles; set by updateViewport.
     */
    public int offsetX;
    public int offsetY;
    private boolean mapLoaded;
    private int selectedIndex;
    private int mapType;

    private int startX;
    private int startY;
    private int goalType;
    private int winParam;
    private int areaX1;
    private int areaY1;
    private int areaX2;
    private int areaY2;
    private int countNeeded;
    private int turnLimit;
    private int unitLimit;
    private int furthestLevel;
    /**
     * Occupant of each cell, indexed [row][column]; getUnitAt ignores entries whose unit is no
     * longer alive.
     */
    public Unit[][] unitGrid;
    private int spawnCount;
    private int spawnBase;
    private byte[] spawnData;

    /**
     * Per-side counters: playerLosses and enemyDeaths count units removed by removeUnit, and the
     * others are totals kept by endTurn and restored by loadGame.
     */
    public int unitCount;
    public int playerLost;
    public int playerLosses;
    public int playerDamaged;
    public int playerRemoved;
    public Vector playerUnits;
    public Vector importantUnits;
    public int enemyCount;
    public int enemyLost;
    public int enemyDeaths;
    public int enemyDamaged;
    public int enemyRemoved;
    public Vector enemyUnits;
    public Vector enemyImportantUnits;

    /**
     * Slot in the sprites table of the map cursor, created by createSprite(0) when a level starts.
     */
    private int cursorSprite;
    private int cursorX;
    private int cursorY;
    private int lastCursorX;
    private int lastCursorY;
    /**
     * Scratch pair filled by updateCursor with the cursor's screen position; the paint code also
     * reads it to place overlays.
     */
    private int[] screenPos;
    public Unit selectedUnit;
    public Unit hoverUnit;
    /**
     * True only while a reachable path to the cursor has been found for selectedUnit; the select
     * key then makes the unit follow pathBuffer.
     */
    private boolean pathMode;
    /**
     * Cursor positions of the two sides in the 1005 turn swap: the position of the side giving up
     * the turn is kept and the other side's is restored.
     */
    private int saveX;
    private int saveY;
    private int bookmarkX;
    private int bookmarkY;
    private int cycleIndex;
    private int cycleEnemyIndex;
    private boolean minimapOn;
    private boolean turnReady;
    /**
     * Index into enemyUnits of the AI unit now acting in phase 9, -1 before the first one starts.
     */
    private int actingIndex;
    private Unit actingUnit;
    /**
     * Side whose turn it is, 0 or 1, flipped with ^= 1.
     */
    private int turn;
    private int turnCount;
    /**
     * Outcome set by checkWinCondition: -1 undecided, 0 won, 1 lost, 2 both sides eliminated.
     */
    private int winState;
    private boolean levelDone;
    private Sprite borderSprite;
    private int panelHeight;
    private int panelInner;
    private Displayable currentDisplayable;
    /**
     * Four effect slots of eight ints each, see initEffects; effectCount counts the busy ones and
     * several phases wait for it to reach 0.
     */
    private int[] effectSlots;
    private int effectCount;

    /**
     * Typewriter dialog state: wrapped lines, an off-screen 112x60 image they are drawn into, and
     * the position of the next character.
     */
    private String[] textLines;
    private Image textImage;
    private Graphics textGraphics;
    private int charIndex;
    public int textPosition;
    private int lastLine;
    private int drawX;
    private int drawY;
    private int lineHeight;
    public boolean backgroundDrawn;
    private boolean textDirty;
    private boolean textReady;
    private int scrollOffset;
    private int iconIndex;
    private char textChar;
    private int charWidth;

    /**
     * Trigger rules, nine bytes each: [0] flag bits, [1] required count, [2..5] area x1, y1, x2,
     * y2, [7] minimum turn, [8] set to 1 once the rule has fired.
     */
    public byte[][] triggers;
    /**
     * (rule index, unit id) pairs linking trigger rules to specific units.
     */
    public byte[][] triggerUnits;
    /**
     * Dialog actions, six bytes each: [0] owning rule, [1] text id, [3] icon offset, [5] set to 1
     * once shown.
     */
    public byte[][] triggerActions;
    public byte triggeredRule;
    public byte linkCount;
    public byte actionIndex;

    public boolean dialogActive;

    // Hex neighbour offsets (dx, dy pairs) for even and odd columns
    private static final int[][] neighborOffsets = { { 0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0 },
            { 0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1 } };
    /**
     * Target tile of the findPath call in progress, read by canEnterTile so that an occupied
     * target can still be entered; reset to -1 when the search ends.
     */
    private int targetX;
    private int targetY;

    /**
     * One-based binary min-heap of node numbers ordered by fCost, with nodeX and nodeY giving each
     * node's cell.
     */
    private int[] openHeap;
    /**
     * Per-cell marker indexed [x][y]: pathStamp means closed and pathStamp - 1 means open in the
     * current search, so the array never has to be cleared between searches.
     */
    private int[][] closedStamp;
    private int[] nodeX;
    private int[] nodeY;
    private int[][] parentX;
    private int[][] parentY;
    private int[] fCost;
    private int[][] gCost;
    private int[] hCost;
    /**
     * Path found by findPath as x, y pairs from the first step to the target; pathLength counts
     * the pairs, and pathCost sums their terrain costs.
     */
    public int[] pathBuffer;
    public int pathResult;
    public int pathLength;
    public int pathCost;
    /**
     * Starts at 10 and grows by 2 per search, so every search gets two marker values that no
     * earlier search used.
     */
    private int pathStamp;
    /**
     * One bit per correctly entered key of cheatCode; all six bits set (63) completes the
     * sequence.
     */
    public byte cheatMask;
    public static final int[] cheatCode = { '0', '3', '2', '7', '4', '2' };
    public byte cheatIndex;
    public boolean cheatActivated;
    private boolean initDone;

    /**
     * Runs once, from resumeGame. The order matters: imageWanted is filled before loadImages, the
     * language loads before any getText call, the fonts exist before panelHeight is derived, and
     * loadGameData fills levelIds before loadLevelNames reads them.
     */
    public void initGame() {
        images = new Image[33];
        imageWanted = new boolean[33];
        imagesLoaded = false;

        // Sprite templates: image index, frame width, frame height
        spriteTemplates = new byte[] { 0, 18, 21, 4, 15, 17 };
        // Each pair is (data word, command word); the low 10 bits of the command word give the
        // screen id, and createScreen walks all pairs for that id in order, so the entry that
        // creates the screen must come before its commands and items.
        screenTable = new int[] { 49152032, 1025, 49152064, 1026, 3602, 4, -16612011, 1028, -16677819, 1028, -16662139,
                1028, -16645931, 1028, -16760459, 4, 21778, 10, -16431851, 1034, -16382955, 1034, 8224755, 10, -956235517,
                1034, 20754, 21, 8224755, 21, 16941315, 1045, 20498, 22, 8224755, 22, 16941315, 1046, 1057, 23, -16776923,
                23, -16776971, 23, 361875, 1047, 17122355, 1047, 16658, 24, 8224755, 24, 16941315, 1048, 20498, 25, 8224755,
                25, 16941315, 1049, 1057, 26, -16776923, 26, -16776971, 26, 411027, 1050, 17171507, 1050, 17458, 6,
                -16775803, 6, 8224755, 6, 16843011, 1030, 6162, 7, -16318235, 7, -16301435, 7, -16285035, 7, -16268683, 7,
                8224755, 7, 16843011, 1031, 225, 17, 8224755, 17, 16892163, 1041, 641, 18, 8224755, 18, 16892163, 1042, 657,
                19, 8224755, 19, 16892163, 1043, 625, 20, 8224755, 20, 16892163, 1044, 209, 8, -16775819, 8, 8224755, 8,
                16843011, 1032, 0, 4108, 1121, 13, -16776971, 13, 16926099, 13, -972880845, 1037, 0, 4110, 321, 16,
                -972930813, 16 };

        // 1.0 in 16.16 fixed point, the same format the health bar and scroll-thumb arithmetic
        // use.
        this.timeScale = 65536;
        fastMode = false;
        textOffset = 0;
        textLength = 1;
        textMax = 0;
        lastScrollTime = 0L;
        lastCursorX = -1;

        screenPos = new int[2];

        minimapOn = true;
        turnReady = false;
        backgroundDrawn = false;
        textDirty = false;
        textReady = false;
        scrollOffset = 0;
        dialogActive = true;
        // Start value of the search stamp; findPath resets it to 10 as well once it passes one
        // million.
        pathStamp = 10;
        cheatMask = 0;
        cheatIndex = 0;
        cheatActivated = false;

        System.out.println("Compiled on 07/04/05 13:04:41");

        screenState = -1;
        phase = -1;
        historyStack = new Vector();
        stateValues = new Vector();

        sprites = new Sprite[30];

        // Marking every image as wanted makes loadImages read all 33 from the packed resource.
        for (int i = 0; i < 33; i++)
            imageWanted[i] = true;

        loadImages();
        loadLanguage("EN".toLowerCase());
        // One flag, defaulting to true when BooleanStorage1 is missing.
        vibrateFlags = readFlags(1, 1);

        titleFont = Font.getDefaultFont();
        textFont = Font.getDefaultFont();

        // Rounds down to a multiple of 5 so the panel matches the 5x5 border tiles; a 13-pixel
        // font gives 26 / 5 * 5 = 25, and panelInner becomes 20.
        panelHeight = textFont.getHeight() * 2 / 5 * 5;
        panelInner = panelHeight - 5;
        random = new Random();
        loadGameData();
        loadLevelNames();
    }

    /**
     * Initialization runs only on the first call, guarded by initDone; the title screen opens only
     * while no screen has been shown yet, so later calls keep the current screen.
     */
    public void resumeGame() {
        if (!initDone) {
            initDone = true;
            initGame();
        }
        if (screenState == -1)
            gotoScreen(1);
    }

    /**
     * Pausing during the game shows the pause overlay until a key is pressed, and clearing
     * backgroundDrawn makes the dialog background repaint afterwards.
     */
    public void pauseApp() {
        if (screenState == 12)
            paused = true;
        backgroundDrawn = false;
    }

    public void destroyApp(boolean unconditional) {
        Screens.release();
        Screens.release();
    }

    /**
     * Remembers a screen id for the back command.
     */
    public void pushState(int state) {
        historyStack.addElement(new Integer(state));
    }

    /**
     * The stack must not be empty, since lastElement throws on an empty Vector.
     */
    private int popState() {
        int value = ((Integer) (historyStack.lastElement())).intValue();
        historyStack.removeElement(historyStack.lastElement());
        return value;
    }

    /**
     * For a list selection the command word comes from listValues at the selected row; for a
     * GameCommand it is rebuilt as priority << 13 | flags | target, masked to 14 bits so the 1024
     * and 2048 flags survive. BACK commands pass back = true.
     */
    public void commandAction(Command command, Displayable source) {
        if (source != currentDisplayable)
            return;
        if (command == List.SELECT_COMMAND) {
            runCommand(((Integer) listValues.elementAt(menuList.getSelectedIndex())).intValue() & 16383, false);
        } else if (command instanceof GameCommand) {
            GameCommand gc = (GameCommand) command;
            runCommand((gc.getPriority() << 13 | gc.flags | gc.target) & 16383,
                    command.getCommandType() == Command.BACK);
        }
    }

    // Create a screen from the resource tables
    private Displayable createScreen(int id) {
        // Builds screen id from every matching table pair. Bits 0-3 of the data word select the
        // entry kind: 0 GameScreen, 1 Form, 2 List, 3 a command added to the screen built earlier
        // in this scan, 5 an item appended to the current form or list, 6 an Alert. Text ids sit
        // in bits 4-13 unless noted.
        Displayable screen = null;
        for (int k = 0; k < screenTable.length; k += 2) {
            int data = screenTable[k];
            int command = screenTable[k + 1];
            if (id != (command & 1023))
                continue;
            switch (data & 15) {
            case 0:
                // The GameScreen receives the data word's upper bits and a value combining the
                // command's flag bits 10-13 with the text id.
                screen = new GameScreen(this, data >>> 14, command & 0x3c00 | data >> 4 & 1023);
                screen.setCommandListener(this);
                screenInfo = data;
                break;

            case 1:
                form = new Form(getText(data >> 4 & 1023));
                screen = form;
                screen.setCommandListener(this);
                screenInfo = data;
                break;

            case 2: {
                int listType;
                // Bits 4-7 select the List type; any other value passes 0 to the List constructor.
                switch (data >> 4 & 15) {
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
                    menuList = new List(getText(data >> 8 & 1023), listType);
                    listValues = new Vector();
                    screen = menuList;
                    screen.setCommandListener(this);
                } catch (Exception e) {
                    Alert alert = new Alert("Error", e.toString() + "list: " + menuList + "(" + (data >> 8 & 1023)
                            + ")" + listType + "(" + langData + ")", null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    Screens.show(Display.getDisplay(this), alert);
                }
                screenInfo = data;
                break;
            }

            case 3:
                // Bit 24 selects type 2 (Command.BACK) instead of 1 (Command.SCREEN); bits 25 and
                // up become the priority, and bits 14-23 become the target screen that
                // commandAction later rebuilds.
                screen.addCommand(new GameCommand(getText(data >> 4 & 1023),
                        (data >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN, data >>> 25, command & 0x3c00, data >> 14 & 1023));
                break;

            case 5: {
                Image image = null;
                // Image index 255 means the item has no image.
                if (data >>> 24 != 255)
                    image = images[data >>> 24];
                // The form is checked first, so an item goes to the form when both form and
                // menuList are set; leaveScreen clears whichever one the previous screen used.
                if (form != null) {
                    if (image != null)
                        form.append(image);
                    else if (id == 8)
                        form.append(getText(data >> 4 & 1023) + "\n" + getAppProperty("MIDlet-Version"));
                    else
                        form.append(getText(data >> 4 & 1023));
                    break;
                }
                if (menuList != null) {
                    menuList.append(getText(data >> 4 & 1023), image);
                    // The row's command word is the target id in bits 14-23 of the data word
                    // combined with the command word's flag bits.
                    listValues.addElement(new Integer(data >> 14 & 1023 | command & 0x3c00));
                }
                break;
            }

            case 6: {
                Alert alert = new Alert(getText(data >> 4 & 1023));
                alert.setString(getText(data >> 14 & 1023));
                // The timeout is counted in units of 50 ms, and 0 becomes -2 (Alert.FOREVER); for
                // example a value of 40 gives 2000 ms.
                int alertTimeout = (data >>> 24) * 50;
                alert.setTimeout(alertTimeout == 0 ? Alert.FOREVER : alertTimeout);
                screen = alert;
                break;
            }

            default:
                break;
            }
        }

        return screen;
    }

    /**
     * Shows a table screen without changing screenState or currentDisplayable, so commands from it
     * are ignored by commandAction.
     */
    private void showScreen(int screenId) {
        Screens.show(Display.getDisplay(this), createScreen(screenId));
    }

    /**
     * Opens without creating, so an exception means the store does not exist.
     */
    private boolean storeExists(int storeId) {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, false);
        } catch (Exception e) {
            return false;
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        return true;
    }

    /**
     * Record 1 is deleted before the store itself; all failures are ignored.
     */
    private void deleteStore(int storeId) {
        if (!storeExists(storeId))
            return;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, false);
            if (recordStore.getNumRecords() == 1)
                recordStore.deleteRecord(1);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + storeId);
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1, or a one-byte array {0} on any failure, so callers always get a non-null
     * array of at least one byte and check its length before reading the progress bytes.
     */
    private byte[] readStore(int storeId, boolean askRetry) {
        RecordStore recordStore = null;
        byte[] buffer;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, false);
            buffer = recordStore.getRecord(1);
        } catch (Exception e) {
            buffer = new byte[1];
            buffer[0] = 0;
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        return buffer;
    }

    private int writeStore(byte[] data, int storeId) {
        return writeStore(data, storeId, -1, false);
    }

    // Returns 0 on success, 1 on error, 2 when storage is full
    private int writeStore(byte[] data, int storeId, int unused, boolean askRetry) {
        // A missing record 1 is first created with one byte so setRecord(1, ...) has a target; if
        // the real data then does not fit (free space below twice its length) the new store is
        // deleted again, so storeExists stays false for a store that was never written.
        int result = 0;
        RecordStore recordStore = null;
        boolean createdNew = false;
        try {
            recordStore = RecordStore.openRecordStore("ByteStorage" + storeId, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
                createdNew = true;
            }
            if (recordStore.getSizeAvailable() < data.length * 2) {
                result = 2;
            } else {
                recordStore.setRecord(1, data, 0, data.length);
                createdNew = false;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
                result = 2;
            } else {
                result = 1;
            }
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
                if (createdNew)
                    deleteStore(storeId);
            } catch (Exception e2) {
            }
        return result;
    }

    /**
     * A stored byte of 0 means true; if the store or record is missing, every flag defaults to
     * true.
     */
    private boolean[] readFlags(int storeId, int count) {
        boolean[] flags = new boolean[count];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("BooleanStorage" + storeId, false);
            byte[] data = recordStore.getRecord(1);
            for (int i = 0; i < count; i++)
                if (data[i] == 0)
                    flags[i] = true;
        } catch (Exception e) {
            for (int i = 0; i < count; i++)
                flags[i] = true;
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        return flags;
    }

    /**
     * Writes with the inverse of readFlags' encoding (true becomes 0) and the same placeholder,
     * space check and return codes as writeStore.
     */
    private int writeFlags(boolean[] flags, int storeId) {
        byte[] data = new byte[flags.length];
        for (int i = 0; i < flags.length; i++)
            data[i] = (byte) (flags[i] ? 0 : 1);

        int result = 0;
        RecordStore recordStore = null;
        boolean createdNew = false;
        try {
            recordStore = RecordStore.openRecordStore("BooleanStorage" + storeId, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
                createdNew = true;
            }
            if (recordStore.getSizeAvailable() < data.length * 2) {
                result = 2;
            } else {
                recordStore.setRecord(1, data, 0, data.length);
                createdNew = false;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
                result = 2;
            } else {
                result = 1;
            }
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
                if (createdNew)
                    RecordStore.deleteRecordStore("BooleanStorage" + storeId);
            } catch (Exception e2) {
            }
        return result;
    }

    // Load a language file: 2-byte total size header, then data
    private void loadLanguage(String name) {
        // The two header bytes give, little-endian, the size of the whole file including the
        // header: bytes 0x10, 0x02 give 0x0210 - 2 = 526 data bytes. langData stays unchanged
        // unless exactly that many bytes are read, and while it is null every text lookup returns
        // an empty string.
        try {
            InputStream stream = getClass().getResourceAsStream("/" + name + ".lng");
            byte[] header = new byte[2];
            stream.read(header, 0, 2);
            int size = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
            byte[] data = new byte[size];
            if (stream.read(data) == size)
                langData = data;
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Single entry point for localized text; all text ids in the screen table and the game code go
     * through here.
     */
    public static String getText(int id) {
        return lookupText(id);
    }

    // Look up text string by id from language file
    public static String lookupText(int id) {
        // langData[0] selects the encoding, and two-byte little-endian offsets into langData
        // follow it; string k starts at the offset stored in bytes 2k+3..2k+4 and ends at the one
        // in bytes 2k+5..2k+6.
        if (langData == null)
            return "";
        // Id 1023, the largest 10-bit value, is treated as a single space.
        if (id == 1023)
            return " ";
        id++;
        // Example: id 4 becomes 5, so the end offset comes from bytes 14 and 13 and the start
        // offset from bytes 12 and 11.
        int endOff = (langData[(id * 2) + 4] + 256) % 256 << 8 | (langData[(id * 2) + 3] + 256) % 256;
        int startOff = (langData[(id * 2) + 2] + 256) % 256 << 8 | (langData[(id * 2) + 1] + 256) % 256;
        byte[] buf = new byte[endOff - startOff];
        System.arraycopy(langData, startOff, buf, 0, buf.length);
        // Encoding 0 uses the platform default charset, 1 reads little-endian UTF-16 pairs, and 2
        // adds a big-endian length prefix so DataInputStream.readUTF can decode modified UTF-8;
        // any other value, or a decode failure, yields null. Carriage returns always become
        // newlines.
        switch (langData[0]) {
        case 0:
            return new String(buf, 0, buf.length).replace('\r', '\n');

        case 1: {
            StringBuffer sb = new StringBuffer(buf.length / 2);
            for (int i = 0; i < buf.length - 1; i += 2)
                sb.append((char) ((buf[i + 1] + 256) % 256 << 8 | (buf[i] + 256) % 256));

            return sb.toString().replace('\r', '\n');
        }

        case 2: {
            byte[] out = new byte[buf.length + 2];
            out[0] = (byte) (buf.length >>> 8);
            out[1] = (byte) buf.length;
            System.arraycopy(buf, 0, out, 2, buf.length);
            try {
                DataInputStream utf = new DataInputStream(new ByteArrayInputStream(out));
                return utf.readUTF().replace('\r', '\n');
            } catch (Exception e) {
            }
            break;
        }

        default:
            break;
        }
        return null;
    }

    /**
     * Linear search on the id part (bits 8 and up) of each stored value.
     */
    private int findStateIndex(int id) {
        for (int i = 0; i < stateValues.size(); i++)
            if ((((Integer) stateValues.elementAt(i)).intValue() >>> 8) == id)
                return i;

        return -1;
    }

    /**
     * Only the low 8 bits of val survive getState; example: id 22 with value 3 is stored as 22 <<
     * 8 | 3 = 5635.
     */
    private void setState(int id, int val) {
        int newVal = val | (id << 8);
        int index = findStateIndex(id);
        if (index == -1)
            stateValues.addElement(new Integer(newVal));
        else
            stateValues.setElementAt(new Integer(newVal), index);
    }

    /**
     * Unknown ids give 0, so a list shown for the first time opens on its first row.
     */
    private int getState(int id) {
        int index = findStateIndex(id);
        if (index == -1)
            return 0;
        else
            return ((Integer) stateValues.elementAt(index)).intValue() & 255;
    }

    // Word-wrap text for form display by inserting line breaks
    private String wrapText(String text, int width) {
        // Moves through the text word by word, where a word starts at a space and ends at the next
        // space or newline. Words pile up in output until output plus the word measures at least
        // width - 2 pixels in the default font, or the word starts at a newline; then the
        // character at the word's start is replaced by a newline and a new line begins. The
        // rebuilt text is returned once the end is reached.
        String line = "";
        String output = "";
        int pos = 0;
        int nextNewline = text.indexOf("\n");
        boolean done = false;
        boolean forceBreak = false;
        while (true) {
            int space;
            if (done) {
                line = "";
                pos = 0;
                space = -1;
            } else {
                output = output + line;
                space = pos;
                if (pos > -1)
                    pos = text.indexOf(' ', pos + 1);
                // A newline that comes before the next space ends the word there, and nextNewline
                // moves on to the following newline.
                if ((pos > nextNewline && nextNewline != -1) || pos == -1) {
                    pos = nextNewline;
                    if (nextNewline > -1)
                        nextNewline = text.indexOf('\n', nextNewline + 1);
                }
                // With neither spaces nor newlines left, the last word runs to the end of the text
                // and this is the final pass.
                if (pos == -1 && nextNewline == -1) {
                    pos = text.length();
                    done = true;
                }
                if (pos > -1 && space > -1)
                    line = text.substring(space, pos);
                // A word that is exactly " =" is extended by two characters so it stays joined to
                // what follows.
                if (line.compareTo(" =") == 0) {
                    pos += 2;
                    line = text.substring(space, pos);
                }
                if (!done && text.charAt(space) == '\n')
                    forceBreak = true;
                if (Font.getDefaultFont().stringWidth(output + line) < width - 2 && !forceBreak)
                    continue;
            }
            String head;
            if (space > 0) {
                head = text.substring(0, space) + "\n";
            } else {
                head = "";
            }
            // The character at position space is dropped and a newline takes its place, so the
            // text keeps its length and later positions stay valid.
            text = head + text.substring(space + 1, text.length());
            output = "";
            forceBreak = false;
            if (done)
                return text;
        }
    }

    // Run a command: 0x400 opens a sub-screen, 0x800 shows a screen directly
    public void runCommand(int command, boolean back) {
        // Flag 1024 opens a sub-screen and pushes the current one for back; target 12 (the game)
        // goes through the chained path so the loading screen and GameThread are used.
        if ((command & 1024) != 0) {
            pushState(screenState);
            if ((command & 1023) == 12) {
                gotoScreenChained(command & 1023, true);
            } else
                gotoScreen(command & 1023);
            return;
        }
        // Flag 2048 shows a screen outside the history and does not change screenState.
        if ((command & 2048) != 0) {
            showScreen(command & 1023);
            return;
        }
        // Back: the remembered selection of this screen is reset, and its list-kind bits in
        // screenInfo are cleared so leaveScreen does not store the current row again before the
        // previous screen is popped.
        if (back && command == 6) {
            setState(screenState, 0);
            screenInfo &= ~0xf0;
            gotoScreen(popState());
            return;
        }
        // The remaining values are plain actions: 1 exits, 9 returns to the main menu, 10 and 14
        // continue a saved game or puzzle, 12 and 16 start the selected level or puzzle, and 11,
        // 13, 15, 17 and 28-31 open further screens.
        switch (command & 1023) {
        case 1:
            destroyApp(true);
            break;

        case 9:
            returnToMenu();
            break;

        case 10:
            menuMode = 1;
            menuSub = 1;
            gotoScreenChained(12, true);
            break;

        case 11:
            gotoScreen(22);
            break;

        // Starting a level afresh discards the saved campaign; the selected row is used as the
        // level index.
        case 12:
            deleteStore(1);
            menuMode = 1;
            menuSub = 2;
            selectedIndex = menuList.getSelectedIndex();
            gotoScreenChained(12, true);
            break;

        case 13:
            gotoScreen(23);
            break;

        case 14:
            menuMode = 2;
            menuSub = 1;
            gotoScreenChained(12, true);
            break;

        case 15:
            gotoScreen(25);
            break;

        case 16:
            menuMode = 2;
            menuSub = 2;
            selectedIndex = menuList.getSelectedIndex();
            gotoScreenChained(12, true);
            break;

        case 17:
            gotoScreen(26);
            break;

        case 28:
            gotoScreenChained(17, true);
            break;

        case 29:
            gotoScreenChained(18, true);
            break;

        case 30:
            gotoScreenChained(19, true);
            break;

        case 31:
            gotoScreenChained(20, true);
            break;

        default:
            break;
        }
    }

    /**
     * leaveScreen must run first, while screenState still names the old screen, so its selection
     * and options are saved.
     */
    public void gotoScreen(int screenId) {
        leaveScreen();
        if (pendingMode != 0)
            screenId = 16;
        screenState = screenId;
        showCurrentScreen();
    }

    /**
     * Same as gotoScreen, but requests the chained path through screen 14 and a GameThread;
     * savedScreen keeps the real target, which getSavedScreen exposes.
     */
    public void gotoScreenChained(int screenId, boolean chain) {
        leaveScreen();
        if (pendingMode != 0)
            screenId = 16;
        chained = chain;
        savedScreen = screenId;
        screenState = screenId;
        showCurrentScreen();
    }

    /**
     * Builds and shows the displayable for screenState and fills in content that depends on game
     * state. Screen 12 is not built here because the single gameScreen instance is reused.
     */
    private void showCurrentScreen() {
        Displayable displayable = null;
        Thread thread = null;

        // In the chained path screenState becomes 14, and the thread started at the end of this
        // method takes over from there.
        if (chained) {
            thread = new GameThread(this);
            screenState = 14;
            displayable = createScreen(screenState);
            ((GameScreen) displayable).setup(false, true);
        } else if (screenState != 12)
            displayable = createScreen(screenState);

        switch (screenState) {
        case 1:
            try {
                images[27] = Image.createImage("/icon27.png");
            } catch (Exception e) {
            }
            ((GameScreen) displayable).setup(true, true);
            break;

        case 2:
            try {
                images[28] = Image.createImage("/icon28.png");
            } catch (Exception e) {
            }
            ((GameScreen) displayable).setup(true, true);
            break;

        case 6:
            menuList.setSelectedFlags(vibrateFlags);
            break;

        case 8: {
            char[] date = "07/04/05 13:04:41".toCharArray();
            StringItem stringItem = new StringItem(null, "(c) 20" + date[6] + date[7] + ",\n" + getText(87) + "\n"
                    + getText(14) + "\n" + getAppProperty("MIDlet-Version"));
            form.set(0, stringItem);
            break;
        }

        case 12:
            // The game screen is created once and kept; later visits only turn its repainting back
            // on.
            if (gameScreen == null) {
                gameScreen = (GameScreen) createScreen(screenState);
                gameScreen.setup(true, true);
            } else {
                gameScreen.repaintEnabled = true;
            }
            displayable = gameScreen;
            // The load phase starts only when no map is loaded, so coming back from the in-game
            // menu resumes the game in progress.
            if (!mapLoaded) {
                if (menuMode == 1) {
                    changePhase(0);
                    break;
                }
                if (menuMode == 2)
                    changePhase(1000);
            }
            break;

        case 15:
            ((GameScreen) displayable).setup(true, true);
            break;

        // Error screen for a failed store write: text 21 when pendingMode is 2, otherwise 22.
        // Clearing pendingMode afterwards stops gotoScreen from diverting here again.
        case 16: {
            int msgId;
            switch (pendingMode) {
            case 2:
                msgId = 21;
                break;

            default:
                msgId = 22;
                break;
            }
            form.append(getText(msgId));
            pendingMode = 0;
            break;
        }

        case 17: {
            // Wrapped at 120 pixels, then each line is appended as its own item; a line that does
            // not end in a space gets a leading newline to force a break, and empty lines become
            // blank rows.
            String msg = wrapText(getText(25), 120) + "\n";
            for (int k = 0; k < msg.length() && msg.indexOf('\n', k) != -1; k = msg.indexOf('\n', k) + 1) {
                String line = msg.substring(k, msg.indexOf('\n', k));
                if (line.length() == 0)
                    form.append("\n \n");
                else if (line.charAt(line.length() - 1) != ' ')
                    line = "\n" + line;
                form.append(line);
            }
            break;
        }

        case 18:
            form.append(images[29]);
            form.append(" \n");
            form.append(getText(26));
            form.append(" \n\n");
            form.append(images[30]);
            form.append(" \n");
            form.append(getText(27));
            form.append(" \n\n");
            form.append(images[31]);
            form.append(" \n");
            form.append(getText(28));
            form.append(" \n\n");
            form.append(images[32]);
            form.append(" \n");
            form.append(getText(29));
            break;

        case 19:
            // Images 12-20 wider than 100 pixels are treated as strips and cut to one sixth of
            // their width, so each legend icon shows frame 1 of its strip, followed by text 18 +
            // k.
            for (int k = 12; k <= 20; k++)
                if (images[k] != null) {
                    int imgW = images[k].getWidth();
                    int imgH = images[k].getHeight();
                    if (imgW > 100)
                        imgW /= 6;
                    Image icon = Image.createImage(imgW, imgH);
                    Graphics iconGraphics = icon.getGraphics();
                    // Image 19 gets a black background before its frame is drawn.
                    if (k == 19) {
                        iconGraphics.setColor(0);
                        iconGraphics.fillRect(0, 0, imgW, imgH);
                    }
                    Sprite strip = new Sprite(images[k], imgW, imgH);
                    strip.setFrame(1);
                    strip.setPosition(0, 0);
                    strip.paint(iconGraphics);
                    Image newImage = Image.createImage(icon);
                    if (icon != null) {
                        form.append(newImage);
                        form.append(" \n");
                        form.append(getText(18 + k));
                        if (k != 20)
                            form.append("\n\n");
                    }
                }
            break;

        case 20: {
            String msg = getText(44) + ", " + getText(51) + ": " + getText(75) + "\n\n" + getText(45) + ", "
                    + getText(53) + ": " + getText(76) + "\n\n" + getText(46) + ", " + getText(49) + ": " + getText(77)
                    + "\n\n" + getText(43) + ", " + getText(55) + ": " + getText(72) + "\n\n" + getText(48) + ": "
                    + getText(78) + "\n\n" + getText(50) + ": " + getText(79) + "\n\n" + getText(54) + ": "
                    + getText(74) + "\n\n" + getText(56) + ": " + getText(73) + "\n\n" + getText(42) + ", "
                    + getText(52) + ": " + getText(71) + "\n\n" + getText(60) + ", " + getText(47) + ": " + getText(19)
                    + "\n\n" + getText(57) + ": " + getText(86) + "\n\n" + getText(58) + ": " + getText(64) + "\n\n"
                    + getText(61) + ": " + getText(70);
            String wrapped = wrapText(msg, 120) + "\n";
            for (int k = 0; k < wrapped.length() && wrapped.indexOf('\n', k) != -1; k = wrapped.indexOf('\n', k) + 1) {
                String line = wrapped.substring(k, wrapped.indexOf('\n', k));
                if (line.length() == 0)
                    form.append("\n ");
                else if (line.charAt(line.length() - 1) != ' ')
                    line = "\n" + line;
                form.append(line);
            }
            break;
        }

        case 21: {
            // Campaign menu: "continue" (value 10) appears only when store 1 exists and its saved
            // index (byte 0) does not exceed the furthest level (byte 2); a short buffer reads as
            // 0 and 0.
            byte[] buffer = readStore(1, true);
            byte maxFurthest = 0;
            byte furthest = 0;
            if (buffer != null && buffer.length > 2) {
                furthest = buffer[0];
                maxFurthest = buffer[2];
            }
            if (storeExists(1) && furthest <= maxFurthest) {
                menuList.append(getText(17), null);
                listValues.addElement(new Integer(10));
                menuList.append(getText(66), null);
                listValues.addElement(new Integer(13));
                break;
            }
            menuList.append(getText(66), null);
            listValues.addElement(new Integer(11));
            break;
        }

        case 22: {
            // Once the cheat is active every level is listed; otherwise only levels 0 up to the
            // saved furthest level, so with byte 2 = 3 the first four are offered. Every row
            // carries command 12.
            if (cheatActivated) {
                for (int k = 0; k < levelCount; k++) {
                    menuList.append(getText(levelNameIds[k]), null);
                    listValues.addElement(new Integer(12));
                }
                break;
            }
            byte[] buffer = readStore(1, true);
            byte maxFurthest = 0;
            if (buffer != null && buffer.length > 2) {
                maxFurthest = buffer[2];
                furthestLevel = maxFurthest;
            }
            for (int k = 0; k <= maxFurthest && k < levelCount; k++) {
                menuList.append(getText(levelNameIds[k]), null);
                listValues.addElement(new Integer(12));
            }
            break;
        }

        case 24:
            // Puzzle menu: "continue" (value 14) only when store 2 exists.
            if (storeExists(2)) {
                menuList.append(getText(17), null);
                listValues.addElement(new Integer(14));
                menuList.append(getText(66), null);
                listValues.addElement(new Integer(17));
                break;
            }
            menuList.append(getText(66), null);
            listValues.addElement(new Integer(15));
            break;

        case 25:
            // Entering the puzzle list discards any puzzle in progress.
            deleteStore(2);
            for (int k = 0; k < puzzleCount; k++) {
                menuList.append(getText(puzzleNameIds[k]), null);
                listValues.addElement(new Integer(16));
            }
            break;

        default:
            break;
        }

        if (displayable != null) {
            // Implicit lists reopen on their remembered row, clamped to the last one; a stored 5
            // in a three-row list selects row 2.
            if ((displayable instanceof List) && ((screenInfo >> 4 & 15) == 1) && ((List) displayable).size() > 0) {
                int selected = getState(screenState);
                if (selected >= ((List) displayable).size())
                    selected = ((List) displayable).size() - 1;
                try {
                    ((List) displayable).setSelectedIndex(selected, true);
                } catch (Exception e) {
                }
            }

            Screens.show(Display.getDisplay(this), displayable);

            currentDisplayable = displayable;
        }
        // The thread starts after the loading screen is on display.
        if (thread != null)
            thread.start();
    }

    /**
     * Runs before screenState and screenInfo change, since both still describe the screen being
     * left.
     */
    private void leaveScreen() {
        switch (screenState) {
        case 1:
            images[27] = null;
            break;

        case 2:
            images[28] = null;
            break;

        case 6:
            menuList.getSelectedFlags(vibrateFlags);
            // The options list writes its checkbox states back into vibrateFlags, and a failed
            // write goes to pendingMode so the next screen becomes the error screen.
            pendingMode = writeFlags(vibrateFlags, 1);
            break;

        default:
            break;
        }
        // Forms and lists are dropped, and for implicit lists the selected row is stored first
        // under the old screen id.
        switch (screenInfo & 15) {
        case 1:
            form = null;
            break;

        case 2:
            if ((screenInfo >> 4 & 15) == 1)
                setState(screenState, menuList.getSelectedIndex());
            menuList = null;
            listValues = null;
            break;

        default:
            break;
        }
    }

    /**
     * While paused, the first key press only unpauses and is then discarded; game logic runs only
     * on screen 12.
     */
    public void tick() {
        if (paused) {
            if (lastKey != 0) {
                paused = false;
                lastKey = 0;
            }
        } else if (screenState == 12) {
            handleKeyAction();
            runPhase();
        }
    }

    public void onKey(int keyCode) {
        // In the dialog phase, -117 and -116 are swallowed, so they neither open the menu nor
        // scroll.
        if (phase == 1 && (keyCode == -117 || keyCode == -116)) {
            lastKey = 0;
            return;
        }
        // -116 is ignored in phases 7 and 1004, while a unit is moving.
        if ((phase != 1004 && phase != 7) || keyCode != -116) {
            if (paused) {
                if (keyCode == -117) {
                    lastKey = 0;
                    gotoScreen(13);
                } else
                    lastKey = keyCode;
                return;
            }
            switch (screenState) {
            case 12:
                if (keyCode == -117) {
                    resumeFlag = paused;
                    // -117 opens the in-game menu (screen 13) except during loading and the
                    // end-turn prompts; in those phases it falls through and is stored as a normal
                    // key.
                    if (phase != 8 && phase != 1005 && phase != 0 && phase != 3 && phase != 1000) {
                        gameScreen.repaintEnabled = false;
                        gotoScreen(13);
                        return;
                    }
                }
                // Presses made during a phase change are dropped.
                if (busy)
                    lastKey = 0;
                else
                    lastKey = keyCode;
                break;

            default:
                break;
            }
            return;
        }
        lastKey = 0;
    }

    public void onKeyRelease(int keyCode) {
    }

    // Handle cursor movement keys on the hex map
    private void handleMoveKey() {
        // Digits 2/4/6/8 and their codes move by whole cells. The diagonals 1/3/7/9 depend on
        // column parity, because odd columns are drawn columnShift higher: from odd x = 3, y = 2,
        // key 1 goes to (2, 1), while from even x = 2, y = 2 it goes to (1, 2).
        switch (lastKey) {
        case -127:
        case '6':
            if (cursorX < mapW - 1)
                cursorX++;
            break;

        case -126:
        case '4':
            if (cursorX > 0)
                cursorX--;
            break;

        // Asks to end the turn: phase 8 in campaign maps, otherwise the side-swap prompt 1005.
        case -116:
        case '0':
            if (mapType == 0)
                changePhase(8);
            else
                changePhase(1005);
            break;

        case -115:
        case '8':
            if (cursorY < mapH - 1)
                cursorY++;
            break;

        case -114:
        case '2':
            if (cursorY > 0)
                cursorY--;
            break;

        // Jumps to the next unit of the side to move that can still move, and clears the selection
        // frame of the cursor.
        case '#':
            getSprite(cursorSprite).setFrame(0);
            selectNextUnit();
            break;

        case '*':
            minimapOn = !minimapOn;
            break;

        case '1':
            if ((cursorX & 1) == 1) {
                if (cursorY > 0 && cursorX > 0) {
                    cursorX--;
                    cursorY--;
                }
            } else if (cursorX > 0)
                cursorX--;
            break;

        case '3':
            if ((cursorX & 1) == 1) {
                if (cursorY > 0 && cursorX < mapW - 1) {
                    cursorX++;
                    cursorY--;
                }
            } else if (cursorX < mapW - 1)
                cursorX++;
            break;

        case '7':
            if ((cursorX & 1) == 0) {
                if (cursorY < mapH - 1 && cursorX > 0) {
                    cursorX--;
                    cursorY++;
                }
            } else if (cursorX > 0)
                cursorX--;
            break;

        case '9':
            if ((cursorX & 1) == 0) {
                if (cursorY < mapH - 1 && cursorX < mapW - 1) {
                    cursorX++;
                    cursorY++;
                }
            } else if (cursorX < mapW - 1)
                cursorX++;
            break;

        default:
            break;
        }
    }

    // Handle key actions in the current phase
    private void handleKeyAction() {
        // Acts on lastKey according to the current phase; the key is always cleared at the end, so
        // it is used at most once.
        switch (phase) {
        case 1:
            // Down: textPosition is clamped to the last line, and once three lines are on screen
            // the scroll offset follows, up to lines - 4; textReady and textDirty make runPhase
            // redraw the page.
            if (lastKey == '8' || lastKey == -115) {
                textPosition++;
                if (textPosition >= textLines.length - 1)
                    textPosition = textLines.length - 1;
                if (textPosition >= 3 && scrollOffset < (textLines.length - 3) - 1)
                    scrollOffset++;
                textReady = true;
                textDirty = true;
            } else if (lastKey == '2' || lastKey == -114) {
                textPosition--;
                scrollOffset--;
                if (textPosition >= textLines.length - 1) {
                    textPosition--;
                    scrollOffset--;
                }
                if (scrollOffset < 0)
                    scrollOffset = 0;
                textReady = true;
                textDirty = true;
            } else if (lastKey != 0) {
                // Any other key first completes the current message. The next press shows the
                // rule's next action through startDialog; when none is left, the next rule is
                // tried through checkTriggers, and when no rule matches the dialog ends, going to
                // the map (6) while the outcome is undecided, else to the level end (10).
                if (dialogActive) {
                    textReady = true;
                    textDirty = true;
                    dialogActive = false;
                } else if (startDialog()) {
                    textReady = false;
                } else if (!checkTriggers()) {
                    if (winState == -1)
                        changePhase(6);
                    else
                        changePhase(10);
                } else
                    textReady = !startDialog();
            }
            break;

        // The turn banner closes on any key and leads into the dialog check.
        case 5:
            if (lastKey != 0)
                changePhase(1);
            break;

        // Map browsing in the campaign: move keys first, then the select key.
        case 6:
            handleMoveKey();
            switch (lastKey) {
            // With a path preview the selected unit follows pathBuffer and phase 7 waits for it.
            // Without one, selecting the selected unit deselects it, and selecting another unit of
            // the side to move selects that unit.
            case -122:
            case '5':
                if (pathMode) {
                    getSprite(cursorSprite).setVisible(false);
                    selectedUnit.followPath(pathBuffer, pathLength);
                    pathMode = false;
                    getSprite(cursorSprite).setFrame(1);
                    textOffset = 0;
                    textLength = 1;
                    changePhase(7);
                    break;
                }
                if (hoverUnit != null) {
                    if (hoverUnit == selectedUnit) {
                        selectedUnit = null;
                        getSprite(cursorSprite).setFrame(0);
                    } else if (hoverUnit.team == turn) {
                        selectedUnit = hoverUnit;
                        getSprite(cursorSprite).setFrame(1);
                        updateCursor();
                    }
                }
                break;

            default:
                break;
            }
            break;

        // While units move, '*' toggles the minimap and any other key except -117 toggles
        // fastMode.
        case 7:
        case 9:
        case 1004:
            if (lastKey == '*')
                minimapOn = !minimapOn;
            else if (lastKey != 0 && lastKey != -117)
                fastMode = !fastMode;
            break;

        // End-turn prompt: -117 returns to the map, -116 passes the turn to the AI (phase 9).
        // Every key here is also fed to the cheat sequence.
        case 8:
            switch (lastKey) {
            case -117:
                changePhase(6);
                break;

            case -116:
                turn ^= 1;
                changePhase(9);
                break;

            default:
                break;
            }
            // updateCheat clears lastKey itself.
            updateCheat();
            break;

        case 1002:
            if (lastKey != 0)
                changePhase(1003);
            break;

        // Map browsing in the 1000 flow; same as phase 6, but a completed move leads to phase
        // 1004.
        case 1003:
            handleMoveKey();
            switch (lastKey) {
            case -122:
            case '5':
                if (pathMode) {
                    selectedUnit.followPath(pathBuffer, pathLength);
                    pathMode = false;
                    getSprite(cursorSprite).setFrame(1);
                    changePhase(1004);
                    break;
                }
                if (hoverUnit != null) {
                    if (hoverUnit == selectedUnit) {
                        selectedUnit = null;
                        getSprite(cursorSprite).setFrame(0);
                    } else if (hoverUnit.team == turn) {
                        selectedUnit = hoverUnit;
                        getSprite(cursorSprite).setFrame(1);
                        updateCursor();
                    }
                }
                break;

            default:
                break;
            }
            break;

        // Side swap: the outgoing side's cursor is saved and the incoming side's restored (saveX/Y
        // hold side 0's, bookmarkX/Y side 1's), so each side resumes where it left off.
        case 1005:
            if (lastKey == -116) {
                if (turn == 0) {
                    saveX = cursorX;
                    saveY = cursorY;
                    cursorX = bookmarkX;
                    cursorY = bookmarkY;
                } else {
                    bookmarkX = cursorX;
                    bookmarkY = cursorY;
                    cursorX = saveX;
                    cursorY = saveY;
                }
                selectedUnit = null;
                centerView(cursorX, cursorY);
                refreshMap(false);
                pathMode = false;
                turn ^= 1;
                changePhase(1006);
                break;
            }
            if (lastKey == -117)
                changePhase(1003);
            break;

        // Result screen: any key returns to the main menu.
        case 1007:
            if (lastKey != 0)
                returnToMenu();
            break;

        default:
            break;
        }
        lastKey = 0;
    }

    // Transition to a new phase: leave the old one, then enter the new one
    public void changePhase(int newPhase) {
        // onKey drops presses while busy is set. enterPhase may call changePhase again, as phase 1
        // going straight on to 6 does; each nested call runs its own leave and enter.
        busy = true;
        leavePhase();
        phase = newPhase;
        enterPhase();
        busy = false;
    }

    /**
     * One-time work on entering a phase; the per-tick work lives in runPhase.
     */
    private void enterPhase() {
        switch (phase) {
        case 1:
            pathMode = false;
            getSprite(cursorSprite).setVisible(false);
            // With no trigger to show, the dialog is skipped at once.
            if (!checkTriggers()) {
                if (winState == -1)
                    changePhase(6);
                else
                    changePhase(10);
                break;
            }
            startDialog();
            break;

        // The AI turn is over: turn counters are updated, the turn goes back to the player, and
        // the full game is saved to store 1.
        case 2:
            endTurn();
            turn ^= 1;
            pendingMode = saveGame(1, false);
            if (pendingMode != 0)
                gotoScreen(16);
            break;

        case 5:
        case 1002:
            getSprite(cursorSprite).setVisible(false);
            break;

        // Forcing refreshMap recomputes the hover unit and path even though the cursor has not
        // moved.
        case 6:
        case 1003:
            refreshMap(true);
            pathMode = false;
            break;

        case 7:
            fastMode = false;
            turnReady = false;
            break;

        case 9:
            fastMode = false;
            saveX = cursorX;
            saveY = cursorY;
            pathMode = false;
            actingIndex = -1;
            actingUnit = null;
            getSprite(cursorSprite).setVisible(false);
            break;

        // Level finished. A win moves selectedIndex to the next level (clamped to the last) and
        // raises furthestLevel; in both cases progress alone is saved, so continuing later
        // restarts the level at that index.
        case 10:
            checkWinCondition();
            if (winState == 0) {
                selectedIndex++;
                if (selectedIndex >= levelCount)
                    selectedIndex = levelCount - 1;
                if (furthestLevel < selectedIndex)
                    furthestLevel = selectedIndex;
                pendingMode = saveGame(1, true);
            } else {
                if (furthestLevel <= selectedIndex && selectedIndex < levelCount)
                    furthestLevel = selectedIndex;
                pendingMode = saveGame(1, true);
            }
            if (pendingMode != 0)
                gotoScreen(16);
            // A win with more levels left loads the next one (phase 0 with menuSub 2); an outcome
            // that is neither a loss nor the last level returns to the map, and anything else goes
            // back to the menu.
            if (winState == 0 && !levelDone) {
                menuSub = 2;
                changePhase(0);
                break;
            }
            if (!levelDone && winState != 1) {
                changePhase(6);
                break;
            }
            returnToMenu();
            break;

        case 1004:
            fastMode = false;
            getSprite(cursorSprite).setVisible(false);
            // Two ticks of pause before phase 1004 checks the result.
            delayTimer = 2;
            break;

        // Hot-seat turn change: only handing the turn back to side 0 autosaves to store 2.
        case 1006:
            endTurn();
            if (turn == 0)
                pendingMode = saveGame(2, false);
            if (pendingMode != 0)
                gotoScreen(16);
            break;

        // Puzzle over: the saved puzzle is discarded and the device vibrates if enabled.
        case 1007:
            deleteStore(2);
            if (vibrateFlags[0])
                Display.getDisplay(this).vibrate(550);
            break;

        default:
            break;
        }
    }

    /**
     * Undoes what enterPhase set up for the phase being left; phase still holds the old value
     * here.
     */
    private void leavePhase() {
        switch (phase) {
        case 1:
            pathMode = false;
            getSprite(cursorSprite).setVisible(true);
            resetDialog();
            break;

        case 5:
        case 1002:
            getSprite(cursorSprite).setVisible(true);
            getSprite(cursorSprite).setFrame(0);
            break;

        case 7:
        case 1004:
            pathMode = false;
            getSprite(cursorSprite).setVisible(true);
            fastMode = false;
            break;

        // Leaving the AI turn restores the player's cursor saved when phase 9 began.
        case 9:
            cursorX = saveX;
            cursorY = saveY;
            selectedUnit = null;
            centerView(cursorX, cursorY);
            getSprite(cursorSprite).setVisible(true);
            refreshMap(false);
            pathMode = false;
            fastMode = false;
            break;

        // Leaving the level end frees the map, its units, sprites and path buffers.
        case 10:
            levelDone = false;
            unloadMap();
            clearMapData();
            break;

        default:
            break;
        }
    }

    /**
     * One step of the current phase per tick; loading phases finish in one call and chain onward.
     */
    private void runPhase() {
        switch (phase) {
        // Loads a campaign level. menuSub 1 takes the index from store 1 and restores the saved
        // state; menuSub 2 loads the chosen level fresh, keeps the stored furthest level and
        // writes a full save. Either way a new cursor sprite is made and phase 3 builds the view.
        case 0:
            busy = true;
            if (menuSub == 1)
                loadSelectedIndex(1);
            if (menuSub == 2) {
                loadLevelById(selectedIndex);
                byte[] levelData = readStore(1, true);
                if (levelData.length >= 2)
                    furthestLevel = levelData[2];
                if (furthestLevel < selectedIndex && selectedIndex < levelCount)
                    furthestLevel = selectedIndex;
                pendingMode = saveGame(1, false);
            } else
                loadGame(1);
            cursorSprite = createSprite(0);
            getSprite(cursorSprite).setVisible(false);
            changePhase(3);
            busy = false;
            break;

        case 1:
            // After a scroll the whole page is redrawn; otherwise one more character is typed.
            if (textImage != null) {
                if (textReady) {
                    redrawDialog();
                    break;
                }
                drawDialogChar();
            }
            break;

        // The phase is left only once no load is running.
        case 2:
            if (!busy)
                changePhase(5);
            break;

        // Sets up the map (effects, path buffers, cursor), positions the view and shows the turn
        // banner (phase 5).
        case 3:
            busy = true;
            setupMap();
            refreshMap(true);
            updateUnits();
            updateViewport();
            changePhase(5);
            busy = false;
            break;

        case 6:
            refreshMap(false);
            updateUnits();
            updateEffects();
            break;

        // Waits for the moving unit to stop, and then for all effects, before checking the outcome
        // and showing any triggered dialog.
        case 7:
            updateUnits();
            updateEffects();
            // With no unit selected (for example after it was removed while moving) the wait ends
            // only when all player units are lost; removeUnit also sets turnReady.
            if (selectedUnit == null) {
                if (unitCount - playerLosses == 0)
                    turnReady = true;
            } else if (!turnReady) {
                if (!selectedUnit.moving)
                    turnReady = true;
                break;
            }
            if (turnReady && effectCount == 0) {
                checkWinCondition();
                if (winState == 0 && selectedIndex >= levelCount - 1)
                    levelDone = true;
                turnReady = false;
                changePhase(1);
            }
            break;

        // AI turn: enemy units act one at a time in list order. Each living unit gets startTurn,
        // and the next one begins only once the current unit has stopped moving and attacking, all
        // effects are done and delayTimer has run out; after the last unit the outcome is checked.
        case 9:
            if (enemyCount > 0) {
                actingUnit = null;
                // First tick of the turn: index 0 starts at once.
                if (actingIndex == -1) {
                    actingIndex++;
                    actingUnit = (Unit) enemyUnits.elementAt(actingIndex);
                    if (actingUnit.alive) {
                        actingUnit.startTurn();
                        delayTimer = 2;
                    }
                } else {
                    actingUnit = (Unit) enemyUnits.elementAt(actingIndex);
                    // A dead unit counts as finished, so the turn moves straight past it.
                    if (effectCount == 0 && !actingUnit.moving && !actingUnit.attacking || !actingUnit.alive) {
                        if (delayTimer <= 0) {
                            if (actingIndex < enemyCount - 1) {
                                actingIndex++;
                                actingUnit = (Unit) enemyUnits.elementAt(actingIndex);
                                if (actingUnit.alive) {
                                    this.fastMode = false;
                                    actingUnit.startTurn();
                                    delayTimer = 2;
                                }
                            } else if (effectCount == 0) {
                                checkWinCondition();
                                if (winState == -1) {
                                    changePhase(2);
                                } else {
                                    if (winState == 0 && selectedIndex >= levelCount - 1)
                                        levelDone = true;
                                    // Phase 1 may go straight on to the result, which unloads the level, so the tick
                                    // ends here.
                                    changePhase(1);
                                    break;
                                }
                            }
                        }
                        // Counts down on every tick the current unit is idle, so with delayTimer =
                        // 2 the next unit starts on the third idle tick.
                        delayTimer--;
                    }
                }
                refreshMap(false);
                updateUnits();
                updateEffects();
            }
            break;

        // Loads a puzzle, either the selected one from scratch or the saved one from store 2,
        // builds the view and shows the turn banner (1002).
        case 1000:
            busy = true;
            if (menuSub == 2)
                loadPuzzle(selectedIndex);
            else
                loadGame(2);
            cursorSprite = createSprite(0);
            setupMap();
            refreshMap(true);
            updateUnits();
            updateViewport();
            changePhase(1002);
            busy = false;
            break;

        case 1002:
            updateUnits();
            updateViewport();
            updateEffects();
            break;

        case 1003:
            refreshMap(false);
            updateUnits();
            updateEffects();
            break;

        // After a move in the 1000 flow, waits for the unit and its effects plus the two-tick
        // delay, then either returns to map control (1003) or shows the result (1007).
        case 1004: {
            updateUnits();
            updateEffects();
            boolean done;
            if (selectedUnit == null)
                done = true;
            else
                done = !selectedUnit.moving;
            if (done) {
                if (effectCount == 0 && delayTimer <= 0) {
                    checkWinCondition();
                    if (winState == -1)
                        changePhase(1003);
                    else
                        changePhase(1007);
                }
                delayTimer--;
            }
            break;
        }

        // Refreshes the view after the side swap and shows the next side's banner once nothing is
        // loading.
        case 1006:
            refreshMap(false);
            updateUnits();
            updateViewport();
            if (!busy)
                changePhase(1002);
            break;

        // Restarts loading through phase 0.
        case 2000:
            changePhase(0);
            break;

        default:
            break;
        }
    }

    /**
     * Requires a loaded level with at least one player unit, since firstElement throws on an empty
     * Vector; the path buffers are sized from the current mapW and mapH.
     */
    private void setupMap() {
        if (getSprite(cursorSprite) == null)
            cursorSprite = createSprite(0);
        initEffects();
        allocPathBuffers();
        Unit firstUnit = (Unit) playerUnits.firstElement();
        if (firstUnit != null) {
            cursorX = firstUnit.tileX;
            cursorY = firstUnit.tileY;
        }
        winState = -1;
    }

    /**
     * clearSprites frees every slot, the cursor included, so a new cursor must be created before
     * the next level is drawn.
     */
    private void clearMapData() {
        borderSprite = null;
        clearEffects();
        clearSprites();
        freePathBuffers();
    }

    /**
     * Changing to phase -1 runs the leave handler of the current phase first (leaving 10 already
     * unloads the map); unloadMap does nothing when no map is loaded, and dropping gameScreen
     * makes the next game build a new one.
     */
    private void returnToMenu() {
        busy = false;
        paused = false;
        changePhase(-1);
        unloadMap();
        clearMapData();
        if (gameScreen != null) {
            gameScreen.repaintEnabled = false;
            gameScreen.running = false;
            gameScreen = null;
        }
        gotoScreen(4);
    }

    // Can a unit enter a tile; occupied tiles are only enterable under special rules
    public boolean canEnterTile(Unit unit, int tx, int ty) {
        // An occupied tile can be entered when it is the search target and holds a unit not
        // belonging to the side to move (an attack), or when the unit's moveMode is 0 and the tile
        // is not the target. An empty tile is blocked only when bit 7 of its terrain entry is set.
        Unit tileUnit = getUnitAtCell(tx, ty);
        if (tileUnit != null) {
            if (tileUnit.team != turn && tx == targetX && ty == targetY
                    || unit.moveMode == 0 && (tx != targetX || ty != targetY))
                return true;
            return false;
        }
        return (tileData[unit.moveClass][mapGrid[ty][tx]] & 128) == 0;
    }

    /**
     * Low 7 bits of the terrain entry for the unit's movement class; findPath multiplies it by 100
     * for the search cost and sums it unscaled into pathCost.
     */
    public int getTileCost(Unit unit, int tx, int ty) {
        return tileData[unit.moveClass][mapGrid[ty][tx]] & 127;
    }

    // Update cursor sprite position based on current grid cell
    public void updateCursor() {
        // The +11 and -12 place the cursor sprite relative to the cell's top-left corner.
        screenPos[0] = cursorX;
        screenPos[1] = cursorY;
        toScreenCoords(screenPos);
        getSprite(cursorSprite).setPosition(screenPos[0] + 11, screenPos[1] - 12);
    }

    // Scroll the viewport to keep the cursor visible
    public void updateViewport() {
        // Scrolls by at most one cell per call, keeping the cursor one cell away from the view
        // edge; with viewCols 6 and viewX 0, a cursor at x = 5 moves viewX to 1. The clamps below
        // keep the view inside the map.
        if (cursorX < viewX + 1)
            viewX--;
        else if (cursorX >= viewX + viewCols - 1)
            viewX++;
        if (cursorY < viewY + 1)
            viewY--;
        else if (cursorY >= viewY + viewRows - 1)
            viewY++;
        if (viewX < 0)
            viewX = 0;
        else if (viewX > mapW - viewCols)
            viewX = mapW - viewCols;
        if (viewY < 0)
            viewY = 0;
        else if (viewY > mapH - viewRows)
            viewY = mapH - viewRows;

        // Adjust pixel offset at the map edges
        if (cursorX == 0)
            offsetX = 0;
        else if (cursorX == mapW - 1)
            offsetX = 128 - (viewCols * columnStep + cellW / 4);
        else
            offsetX = -cellW / 4;
        // At the first and last column or row the offsets change so the border tiles outside the
        // map show; in between a fixed inset is used, plus an extra upward shift when the drawn
        // rows overhang the screen by more than one cell.
        if (cursorY == 0)
            offsetY = columnShift;
        else if (cursorY == mapH - 1)
            offsetY = 128 - (viewRows * cellH + 3);
        else {
            offsetY = -3;
            int bottom = viewRows * cellH - 128;
            if (bottom > cellH)
                offsetY -= bottom - cellH;
        }
    }

    // Recalculate hover unit and path preview when the cursor moved
    private void refreshMap(boolean force) {
        // Nothing is recomputed while the cursor stays put, unless forced.
        if (cursorX == lastCursorX && cursorY == lastCursorY && !force)
            return;

        lastCursorX = cursorX;
        lastCursorY = cursorY;

        updateViewport();
        updateCursor();
        // Hover and path state are recomputed only after the view and cursor sprite are updated,
        // because the paint code reads screenPos.
        hoverUnit = getUnitAtCell(cursorX, cursorY);

        if (selectedUnit != null) {
            pathMode = false;

            if (selectedUnit.movePoints > 0) {
                int[] minPos = new int[2];
                int[] maxPos = new int[2];
                // The search runs only when the cursor lies inside the unit's move box, which
                // saves an A* run for cells that cannot be reached anyway.
                selectedUnit.getMoveRange(minPos, maxPos, selectedUnit.movePoints);

                if (inRect(cursorX, cursorY, minPos[0], minPos[1], maxPos[0], maxPos[1])) {
                    findPath(selectedUnit, cursorX, cursorY);

                    // pathMode needs a found path of at least one step whose cost the unit's
                    // movePoints can pay.
                    if (pathResult == 1 && pathLength > 0 && selectedUnit.movePoints >= pathCost
                            && selectedUnit.movePoints > 0)
                        pathMode = true;
                }
            }
        }
    }

    // Center view on given coordinates
    public void centerView(int x, int y) {
        // Centres the view on the cell, clamped to the map, and moves the cursor there. With
        // viewCols 6 and x = 2: 2 - 3 = -1, clamped to 0.
        viewX = x - viewCols / 2;
        if (viewX < 0)
            viewX = 0;
        else if (viewX + viewCols >= mapW)
            viewX = mapW - viewCols;
        viewY = y - viewRows / 2;
        if (viewY < 0)
            viewY = 0;
        else if (viewY + viewRows >= mapH)
            viewY = mapH - viewRows;
        cursorX = x;
        cursorY = y;
    }

    // Move the cursor to the next unit of the current side that can still move
    private void selectNextUnit() {
        // Starts after the selected unit, or else after the hovered one, and wraps around. At most
        // one full lap is tried, skipping dead units and units without movePoints, and the method
        // returns unchanged when none qualify. A unit not in the list gives index -1, so the
        // search starts at 0.
        if (turn == 0) {
            if (unitCount > 0) {
                if (selectedUnit != null)
                    cycleIndex = playerUnits.indexOf(selectedUnit);
                else if (hoverUnit != null && hoverUnit.team == 0)
                    cycleIndex = playerUnits.indexOf(hoverUnit);
                int remaining = unitCount;
                Unit unit;
                do {
                    if (--remaining < 0)
                        return;
                    cycleIndex++;
                    if (cycleIndex >= unitCount)
                        cycleIndex = 0;
                    unit = (Unit) playerUnits.elementAt(cycleIndex);
                } while (!unit.alive || unit.movePoints == 0);
                selectedUnit = null;
                pathMode = false;
                centerView(unit.tileX, unit.tileY);
            }
        } else if (enemyCount > 0) {
            if (selectedUnit != null)
                cycleEnemyIndex = enemyUnits.indexOf(selectedUnit);
            else if (hoverUnit != null && hoverUnit.team == 1)
                cycleEnemyIndex = enemyUnits.indexOf(hoverUnit);
            int remaining = enemyCount;
            Unit unit;
            do {
                if (--remaining < 0)
                    return;
                cycleEnemyIndex++;
                if (cycleEnemyIndex >= enemyCount)
                    cycleEnemyIndex = 0;
                unit = (Unit) enemyUnits.elementAt(cycleEnemyIndex);
            } while (!unit.alive || unit.movePoints == 0);
            selectedUnit = null;
            pathMode = false;
            centerView(unit.tileX, unit.tileY);
        }
    }

    // End current turn: update per-turn counters and the turn counter
    private void endTurn() {
        // Per-turn counts are rebuilt from the units' damaged and removed flags before resetTurn
        // clears them; playerLost and enemyLost accumulate and are capped at the size of their
        // side.
        playerDamaged = 0;
        playerRemoved = 0;
        enemyDamaged = 0;
        enemyRemoved = 0;
        for (int i = unitCount; --i >= 0;) {
            Unit unit = (Unit) playerUnits.elementAt(i);
            if (unit.damaged)
                playerDamaged++;
            if (unit.removed)
                playerRemoved++;
            unit.resetTurn();
        }
        playerLost += playerDamaged;
        if (playerLost > unitCount)
            playerLost = unitCount;
        for (int i = enemyCount; --i >= 0;) {
            Unit unit = (Unit) enemyUnits.elementAt(i);
            if (unit.damaged)
                enemyDamaged++;
            if (unit.removed)
                enemyRemoved++;
            unit.resetTurn();
        }
        enemyLost += enemyDamaged;
        if (enemyLost > enemyCount)
            enemyLost = enemyCount;
        // Counts completed turn pairs; the turn-limit goals compare against it.
        turnCount++;
    }

    // Sets winState: -1 undecided, 0 won, 1 lost, 2 both sides eliminated
    private void checkWinCondition() {
        // In maps other than type 1, goalType chooses the goal and the two checks after the
        // switch can still turn the result into a loss; type 1 maps are decided only by
        // elimination.
        winState = -1;
        int playerRemaining = unitCount - playerLosses;
        int enemyRemaining = enemyCount - enemyDeaths;

        if (mapType != 1) {
            switch (goalType) {
            // Goal 0: eliminate every enemy.
            case 0:
                if (enemyRemaining == 0)
                    winState = 0;
                break;

            // Goal 1: kill at least winParam enemies.
            case 1:
                if (enemyDeaths >= winParam)
                    winState = 0;
                break;

            // Goal 2: kill every enemy marked important.
            case 2:
                winState = 0;
                for (int i = enemyImportantUnits.size(); --i >= 0;) {
                    if (((Unit) enemyImportantUnits.elementAt(i)).alive) {
                        winState = -1;
                        break;
                    }
                }
                break;

            // Goal 3: bring every player unit into the area without losing any.
            case 3:
                if (playerLosses > 0) {
                    winState = 1;
                    break;
                }
                winState = 0;
                for (int i = unitCount; --i >= 0;) {
                    Unit unit = (Unit) playerUnits.elementAt(i);
                    if (!inRect(unit.tileX, unit.tileY, areaX1, areaY1, areaX2, areaY2)) {
                        winState = -1;
                        break;
                    }
                }
                break;

            // Goal 4: bring countNeeded units into the area; it is lost once fewer than that
            // remain.
            case 4: {
                if (playerRemaining < countNeeded) {
                    winState = 1;
                    break;
                }
                int inside = 0;
                for (int i = unitCount; --i >= 0;) {
                    Unit unit = (Unit) playerUnits.elementAt(i);
                    if (unit.alive && inRect(unit.tileX, unit.tileY, areaX1, areaY1, areaX2, areaY2))
                        inside++;
                }
                if (inside >= countNeeded)
                    winState = 0;
                break;
            }

            // Goal 5: bring every important player unit into the area; the death of one of them
            // sets a loss.
            case 5: {
                int inside = 0;
                for (int i = importantUnits.size(); --i >= 0;) {
                    Unit unit = (Unit) importantUnits.elementAt(i);
                    if (!unit.alive) {
                        winState = 1;
                        break;
                    }
                    if (inRect(unit.tileX, unit.tileY, areaX1, areaY1, areaX2, areaY2))
                        inside++;
                }
                if (inside == importantUnits.size())
                    winState = 0;
                break;
            }

            // Goal 6: survive to turnLimit without losses; the win is recognised only during side
            // 1's turn.
            case 6:
                if (playerLosses > 0) {
                    winState = 1;
                    break;
                }
                if (turnCount >= turnLimit && turn == 1)
                    winState = 0;
                break;

            // Goal 7: keep at least unitLimit units alive until turnLimit.
            case 7:
                if (unitCount - playerLosses < unitLimit) {
                    winState = 1;
                    break;
                }
                if (turnCount >= turnLimit && turn == 1)
                    winState = 0;
                break;

            // Goal 8: keep every important player unit alive until turnLimit.
            case 8:
                for (int i = importantUnits.size(); --i >= 0;) {
                    if (!((Unit) importantUnits.elementAt(i)).alive) {
                        winState = 1;
                        break;
                    }
                }
                if (winState == -1 && turnCount >= turnLimit && turn == 1)
                    winState = 0;
                break;

            default:
                break;
            }

            // Losing the first rank-0 player unit loses the game
            for (int k = 0; k < unitCount; k++) {
                // Only the first rank-0 unit in list order is checked; the loop stops at it
                // whether it is alive or not.
                Unit unit = (Unit) playerUnits.elementAt(k);
                if (unit.rank != 0)
                    continue;
                if (!unit.alive)
                    winState = 1;
                break;
            }

            // Losing every player unit is a loss whenever the goal is still open.
            if (winState == -1 && playerRemaining == 0)
                winState = 1;
            return;
        }
        // Type 1 maps: the side with units left wins, and if both are wiped out the result is 2.
        if (playerRemaining == 0 && enemyRemaining == 0)
            winState = 2;
        else if (playerRemaining == 0)
            winState = 1;
        else if (enemyRemaining == 0)
            winState = 0;
    }

    /**
     * All drawing assumes a 128 x 128 screen; anchors such as 3 (HCENTER|VCENTER), 17
     * (TOP|HCENTER) and 20 (TOP|LEFT) are the standard Graphics constants.
     */
    public void paint(Graphics g) {
        switch (screenState) {
        case 1:
            if (images[27] != null)
                g.drawImage(images[27], 64, 64, 3);
            break;

        case 2:
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            if (images[28] != null)
                g.drawImage(images[28], 64, 64, 3);
            break;

        case 12:
            paintScreen(g);
            break;

        case 14:
        case 15:
            paintTitle(g, 11075328, 468480);
            break;

        default:
            break;
        }
    }

    public void paintScreen(Graphics g) {
        // The pause overlay replaces the whole game picture until a key unpauses it.
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(11075328);
            g.drawString(getText(103), 64, (128 - g.getFont().getHeight()) / 2, 17);
            g.drawString(getText(108), 64, (128 - g.getFont().getHeight()) / 2 + g.getFont().getHeight() + 3, 17);
            return;
        }
        switch (screenState) {
        case 12:
            switch (phase) {
            case 0:
            case 3:
            case 1000:
            case 2000:
                paintTitle(g, 11075328, 468480);
                break;

            case 1:
                // Map, units and frame are drawn once per message and stay on screen below the
                // text box; startDialog and pauseApp clear backgroundDrawn to force a repaint.
                if (!backgroundDrawn) {
                    paintTiles(g);
                    paintUnits(g);
                    paintDialogFrame(g);
                    backgroundDrawn = true;
                }

                if (textImage != null)
                    g.drawImage(textImage, 6, 58, 20);

                g.setColor(4216884);
                g.fillRect(118, 58, 3, 60);

                // The thumb moves along the 60-pixel track in 16.16 fixed point (3932160 = 60 <<
                // 16): with 9 lines and scrollOffset 2 it sits at 58 + (655360 * 2 >> 16) = 78,
                // and at the last offset it is pinned to 116.
                if (textLines.length > 3) {
                    g.setColor(11075328);
                    int thumbY;
                    if (scrollOffset >= textLines.length - 3 - 1)
                        thumbY = 116;
                    else
                        thumbY = 58 + (3932160 / (textLines.length - 3) * scrollOffset >> 16);
                    g.fillRect(118, thumbY, 3, 2);
                }
                // Speaker icon of the current action, anchored RIGHT|BOTTOM above the text box.
                if (images[iconIndex] != null)
                    g.drawImage(images[iconIndex], 120, 54, 40);
                break;

            case 5:
                paintTiles(g);
                paintUnits(g);
                drawButton(g, titleFont, getText(turn == 0 ? 104 : 92), 64, (128 - titleFont.getHeight()) / 2, 17, 2,
                        2676992, 0, 468480);
                paintMinimap(g);
                break;

            case 6:
            case 1003:
                paintSelection(g);
                break;

            case 7:
            case 1004:
                paintTiles(g);
                paintUnits(g);
                if (selectedUnit != null && screenPos[1] < 128 - 2 * cellH)
                    paintSelectedUnit(g, selectedUnit);
                if (hoverUnit != null && hoverUnit != selectedUnit && effectCount == 0)
                    paintUnitStatus(g, hoverUnit);
                paintMinimap(g);
                break;

            case 8:
            case 1005: {
                paintTiles(g);
                paintUnits(g);
                // Button height rounded up to a whole number of 5-pixel border tiles: a 13-pixel
                // font gives (17 / 5 + 1) * 5 = 20.
                int footerHeight = ((titleFont.getHeight() + 4) / 5 + 1) * 5;
                drawButton(g, titleFont, getText(95), 64, (128 - footerHeight) / 2, 17, 1,
                        turn == 0 ? 2676992 : 16596226, 0, 468480);
                drawButton(g, titleFont, getText(96), 0, 128 - footerHeight, 20, 2, turn == 0 ? 2676992 : 16596226,
                        0, 468480);
                // Anchored with RIGHT|TOP at x = 133, so drawButton's right shift places this
                // button near the right edge.
                drawButton(g, titleFont, getText(94), 133, 128 - footerHeight, 24, 2,
                        turn == 0 ? 2676992 : 16596226, 0, 468480);
                break;
            }

            case 9:
                paintTiles(g);
                // Image 2 marks screenPos while the AI unit moves or effects play.
                if (images[2] != null && (actingUnit != null && actingUnit.moving || effectCount > 0))
                    g.drawImage(images[2], screenPos[0], screenPos[1], 20);
                paintUnits(g);
                // The target's status box is shown only while the acting AI unit is busy and no
                // effect is running.
                if (actingUnit != null && actingUnit.alive && (actingUnit.moving || effectCount > 0)
                        && actingUnit.target != null && actingUnit.target.alive && effectCount == 0)
                    paintUnitStatus(g, actingUnit.target);
                if (images[3] != null)
                    g.drawImage(images[3], 112, 0, 20);
                paintMinimap(g);
                break;

            case 1002:
                paintTiles(g);
                paintUnits(g);
                drawButton(g, titleFont, getText(turn == 0 ? 105 : 106), 64, (128 - titleFont.getHeight()) / 2, 17,
                        2, turn == 0 ? 2676992 : 16596226, 0, 468480);
                paintMinimap(g);
                break;

            case 1007:
                g.setFont(titleFont);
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

    private void paintTitle(Graphics g, int textColor, int bgColor) {
        g.setColor(bgColor);
        g.fillRect(0, 0, 128, 128);
        g.setFont(titleFont);
        String gameText;
        // Screen 12 shows text 107 during loading; other screens show text 69.
        if (screenState != 12)
            gameText = getText(69);
        else
            gameText = getText(107);

        g.setColor(textColor);
        if (gameText != null)
            g.drawString(gameText, 64, (128 - titleFont.getHeight()) / 2, 17);
    }

    // Draw the visible tiles plus border tiles around the map edges
    private void paintTiles(Graphics g) {
        // Fills the background in the style's colour, then draws each visible cell, plus frame 1
        // one step outside the map for cells on an edge or corner, so the map edge is framed.
        if (tileRenderer == null)
            return;
        switch (mapStyle) {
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
        g.fillRect(0, 0, 128, 128);

        int firstCol = this.viewX;
        int row = this.viewY;
        int firstX = this.offsetX;
        int rowY = this.offsetY;
        // Fewer cells are drawn when the map is smaller than the view.
        int cols = Math.min(viewCols, mapW - firstCol);
        int rows = Math.min(viewRows, mapH - row);
        while (rows > 0) {
            int col = cols;
            int tileX = firstCol;
            int curX = firstX;
            while (col > 0) {
                byte tile = mapGrid[row][tileX];
                // Odd columns are drawn columnShift pixels higher, giving the staggered hex
                // layout.
                int curY = (tileX & 1) > 0 ? rowY - columnShift : rowY;

                tileRenderer.setFrame(tile);
                tileRenderer.setPosition(curX, curY);
                tileRenderer.paint(g);

                if (tileX == 0) {
                    tileRenderer.setFrame(1);
                    tileRenderer.setPosition(curX - columnStep, curY - columnShift);
                    tileRenderer.paint(g);
                }
                if (tileX == mapW - 1) {
                    tileRenderer.setFrame(1);
                    tileRenderer.setPosition(curX + columnStep, curY + columnShift);
                    tileRenderer.paint(g);
                }
                if (row == 0) {
                    tileRenderer.setFrame(1);
                    tileRenderer.setPosition(curX, curY - cellH);
                    tileRenderer.paint(g);
                }
                if (row == mapH - 1) {
                    tileRenderer.setFrame(1);
                    tileRenderer.setPosition(curX, curY + cellH);
                    tileRenderer.paint(g);
                }
                if (tileX == 0 && row == mapH - 1) {
                    tileRenderer.setFrame(1);
                    tileRenderer.setPosition(curX - columnStep, curY + columnShift);
                    tileRenderer.paint(g);
                }
                if (tileX == mapW - 1 && row == 0) {
                    tileRenderer.setFrame(1);
                    tileRenderer.setPosition(curX + columnStep, curY - columnShift);
                    tileRenderer.paint(g);
                }
                col--;
                tileX++;
                curX += columnStep;
            }
            rows--;
            row++;
            rowY += cellH;
        }
    }

    // Draw the minimap when enabled
    private void paintMinimap(Graphics g) {
        // Two pixels per map cell with a one-pixel margin; player units, enemies and the cursor
        // are drawn in fixed colours and then framed.
        if (minimapOn) {
            g.setColor(0);
            g.fillRect(1, 1, mapW * 2 + 1 + 1, mapH * 2 + 1 + 1);
            int i = unitCount;
            g.setColor(2676992);
            while (--i >= 0) {
                Unit unit = (Unit) playerUnits.elementAt(i);
                if (unit.alive && unit != null)
                    g.fillRect(1 + unit.tileX * 2, 1 + unit.tileY * 2, 2, 2);
            }
            int k = enemyCount;
            g.setColor(16596226);
            while (--k >= 0) {
                Unit enemy = (Unit) enemyUnits.elementAt(k);
                if (enemy.alive && enemy != null)
                    g.fillRect(1 + enemy.tileX * 2, 1 + enemy.tileY * 2, 2, 2);
            }
            g.setColor(16776960);
            g.fillRect(1 + cursorX * 2, 1 + cursorY * 2, 2, 2);
            g.setColor(16777215);
            g.drawRect(0, 0, mapW * 2 + 1 + 1, mapH * 2 + 1 + 1);
        }
    }

    // Paint info box for a unit under the cursor
    private void paintUnitStatus(Graphics g, Unit unit) {
        // The box goes to the unit's left when the cursor is within three columns of the right
        // view edge, and lower when it is near the top.
        int xPos;
        if (cursorX - this.viewX - viewCols + 3 > 0)
            xPos = unit.screenX - cellW;
        else
            xPos = unit.screenX + cellW;
        int yPos;
        if (cursorY - viewY < 2)
            yPos = unit.screenY + cellH + cellH / 2;
        else
            yPos = unit.screenY;

        g.setColor(18194);
        g.drawRect(xPos - 1, yPos - 26 - 1, 33, 36);
        g.setColor(6007153);
        g.fillRect(xPos, yPos - 26, 32, 35);
        // Bar width is 29 * health / maxHealth in 16.16: health 5 of 8 gives (327680 / 8) * 29 >>
        // 16 = 18 pixels; with maxHealth 0 no bar is drawn.
        int healthWidth = 0;
        if (unit.maxHealth > 0)
            healthWidth = (unit.health << 16) / unit.maxHealth * 29 >> 16;
        g.setColor(16776960);
        g.fillRect(xPos + 1, yPos - 1, healthWidth, 3);
        for (int star = 0; star < unit.stars; star++)
            g.drawImage(images[7], xPos + 6 * star, yPos + 4, 20);

        // Image 8 frames the health bar and image 21 + rank is the unit portrait, so a rank must
        // stay within the loaded images.
        g.drawImage(images[8], xPos, yPos - 2, 20);
        g.drawImage(images[21 + unit.rank], xPos + 7, yPos - 26, 20);

        // Remaining movement points for own units
        if (unit.team == turn && (mapType == 0 && turn == 1 ? 1 : 0) == 0) {
            // Move points are shown for units of the side to move, except for side 1 in campaign
            // maps.
            String s = String.valueOf(unit.movePoints);
            g.setFont(textFont);
            g.setColor(darkColor);
            g.drawString(s, xPos + 7, yPos - 23, 24);
            g.setColor(lightColor);
            g.drawString(s, xPos + 1 + 7, yPos - 1 - 23, 24);
        }
    }

    // Draw selected unit details in the bottom panel
    private void paintSelectedUnit(Graphics g, Unit unit) {
        // Draws the bottom panel with the selected unit's health, stars, portrait and name.
        paintPanel(g);
        int healthWidth = 0;
        if (unit.maxHealth > 0)
            healthWidth = (unit.health << 16) / unit.maxHealth * 29 >> 16;
        g.setColor(16776960);
        g.fillRect(11, 120, healthWidth, 3);
        for (int k = 0; k < unit.stars; k++)
            g.drawImage(images[7], 43 + 6 * k, 120, 20);

        g.drawImage(images[8], 10, 119, 20);
        g.drawImage(images[21 + unit.rank], 10, 128 - panelHeight, 36);

        // Unit name, scrolling if too long for the panel
        g.setFont(textFont);
        g.setColor(5701775);
        // Name text id is 109 + unit type; textMax is how many characters of average width fit
        // into 52 pixels.
        String unitName = getText(109 + unit.type);
        if (unitName != null)
            textMax = 52 / (textFont.stringWidth(unitName) / unitName.length());

        // A long name scrolls: every 500 ms the window grows by one character up to textMax, then
        // slides one position, and it starts again once it has passed the end. A 12-character name
        // with textMax 8 grows 1 to 8, slides to offset 4, then resets.
        if (unitName.length() > textMax) {
            if (textOffset + textLength <= unitName.length()) {
                g.drawChars(unitName.toCharArray(), textOffset, textLength, 119, 126, 40);
                g.setColor(11026921);
                g.drawChars(unitName.toCharArray(), textOffset, textLength, 120, 125, 40);
            }
            if (System.currentTimeMillis() - lastScrollTime > 500L) {
                if (textLength >= textMax)
                    textOffset++;
                textLength++;
                if (textLength > textMax)
                    textLength = textMax;
                if (textOffset > unitName.length() - textMax) {
                    textLength = 1;
                    textOffset = 0;
                }
                lastScrollTime = System.currentTimeMillis();
            }
        } else {
            g.drawString(unitName, 119, 126, 40);
            g.setColor(11026921);
            g.drawString(unitName, 120, 125, 40);
        }
    }

    // Draw a cross mark on the given tile
    private void paintHighlight(Graphics g, int tileX, int tileY, int color) {
        // Skipped when the cell lies wholly off screen.
        int[] coords = { tileX, tileY };
        toScreenCoords(coords);
        int highlightX = coords[0];
        int highlightY = coords[1];
        if (coords[0] >= 128 || coords[1] >= 128 || coords[0] + cellW < 0 || coords[1] + cellH < 0)
            return;
        g.setColor(color);
        int x1 = highlightX + 3;
        int x2 = x1 + 23;
        int y1 = highlightY + 9;
        int y2 = y1 + 15;

        // Five crossing pairs of lines, each pair one pixel further in, draw a thick X over the
        // cell.
        for (int i = 0; i < 5; i++) {
            g.setColor(color);
            g.drawLine(x1 + i, y1, x2 - i, y2);
            g.drawLine(x2 - i, y1, x1 + i, y2);
        }
    }

    /**
     * Draws text in a box sized in multiples of 5 pixels to fit the 5x5 border frames: frames 0-3
     * are corners, 4 and 5 the top and bottom edges, 6 and 7 the sides. Text 40 pixels wide with
     * padding 2 gives textWidth 62 and fillWidth 65.
     */
    private void drawButton(Graphics g, Font font, String text, int x, int y, int anchor, int padding, int textColor,
            int shadowColor, int bgColor) {
        g.setFont(font);
        int textHeight = font.getHeight() + 8;
        int textWidth = font.stringWidth(text) + padding + 20;
        int fillHeight = (textHeight / 5 + 1) * 5;
        int fillWidth = (textWidth / 5 + 1) * 5;
        // RIGHT (8) and HCENTER (1) shift x left, while BOTTOM (32) and VCENTER (2) shift y up.
        if ((anchor & 8) > 0)
            x -= textWidth;
        else if ((anchor & 1) > 0)
            x -= textWidth / 2;
        if ((anchor & 32) > 0)
            y -= textHeight - 5;
        else if ((anchor & 2) > 0)
            y -= textHeight / 2;
        int left = x - 5;
        int top = y - 5;
        g.setColor(bgColor);
        g.fillRect(x, y, fillWidth - 5, fillHeight);
        if (borderSprite == null)
            borderSprite = new Sprite(images[1], 5, 5);
        int borderX;
        // borderX ends one step past the last border column; the side loop below uses
        // borderX - 5 as the right border.
        for (borderX = left; borderX <= left + fillWidth; borderX += 5) {
            if (borderX == left)
                borderSprite.setFrame(0);
            else if (borderX == left + fillWidth)
                borderSprite.setFrame(1);
            else
                borderSprite.setFrame(4);
            borderSprite.setPosition(borderX, top);
            borderSprite.paint(g);
            if (borderX == left)
                borderSprite.setFrame(3);
            else if (borderX == left + fillWidth)
                borderSprite.setFrame(2);
            else
                borderSprite.setFrame(5);
            borderSprite.setPosition(borderX, top + fillHeight);
            borderSprite.paint(g);
        }
        for (int k = y; k < y + fillHeight - 5; k += 5) {
            borderSprite.setFrame(6);
            borderSprite.setPosition(left, k);
            borderSprite.paint(g);
            borderSprite.setFrame(7);
            borderSprite.setPosition(borderX - 5, k);
            borderSprite.paint(g);
        }

        g.setColor(shadowColor);
        g.drawString(text, x + 10, y + 4, 20);
        g.setColor(textColor);
        g.drawString(text, x + 1 + 10, y - 1 + 4, 20);
    }

    // Draw the map while a unit is being selected and moved
    private void paintSelection(Graphics g) {
        // The selected unit gets a highlight image under it, except while effects play.
        paintTiles(g);
        if (selectedUnit != null && effectCount == 0)
            g.drawImage(images[5], selectedUnit.screenX + 1, selectedUnit.screenY + 1, 20);
        paintUnits(g);
        if (selectedUnit != null && screenPos[1] < 128 - 2 * cellH)
            paintSelectedUnit(g, selectedUnit);
        // With a path preview the path cost and the unit's movePoints are drawn at the cursor as
        // "cost/points"; otherwise a cross marks an unreachable cell when a unit is selected.
        if (pathMode) {
            g.setColor(0);
            g.setFont(textFont);
            String s = pathCost + "/" + selectedUnit.movePoints;
            g.setColor(darkColor);
            g.drawString(s, screenPos[0] + cellW / 2 + 2 - 1, screenPos[1] + (cellH - 1) / 2 + 1, 17);
            g.setColor(lightColor);
            g.drawString(s, screenPos[0] + cellW / 2 + 2, screenPos[1] + (cellH - 1) / 2, 17);
        } else if (selectedUnit != null && selectedUnit != hoverUnit) {
            paintHighlight(g, cursorX, cursorY, 16723968);
        }
        if (hoverUnit != null && hoverUnit != selectedUnit && effectCount == 0)
            paintUnitStatus(g, hoverUnit);
        paintMinimap(g);
    }

    /**
     * Title text 118 plus text 105 for a win, 106 for a loss or 93 otherwise, with the button
     * colour chosen by whether the puzzle was won.
     */
    private void paintResult(Graphics g) {
        int height = g.getFont().getHeight();
        g.setColor(16777215);
        int top = (128 - height * 2) / 2;
        drawButton(g, titleFont, getText(118), 64, top, 17, 2, winState == 0 ? 2676992 : 16596226, 0, 468480);
        int msgId = 93;
        if (winState == 0)
            msgId = 105;
        else if (winState == 1)
            msgId = 106;
        drawButton(g, titleFont, getText(msgId), 64, top + height + titleFont.getHeight(), 17, 2,
                winState == 0 ? 2676992 : 16596226, 0, 468480);
    }

    /**
     * Fills the text area 6..121 x 58..118 and frames it with border tiles from y 53 to 118.
     */
    public void paintDialogFrame(Graphics g) {
        g.setColor(468480);
        g.fillRect(6, 58, 115, 60);
        if (borderSprite == null)
            borderSprite = new Sprite(images[1], 5, 5);
        int x;
        for (x = 1; x < 125; x += 5) {
            borderSprite.setPosition(1, 53);
            if (x == 1)
                borderSprite.setFrame(0);
            else if (x >= 120)
                borderSprite.setFrame(1);
            else
                borderSprite.setFrame(4);
            borderSprite.setPosition(x, 53);
            borderSprite.paint(g);
            if (x == 1)
                borderSprite.setFrame(3);
            else if (x >= 120)
                borderSprite.setFrame(2);
            else
                borderSprite.setFrame(5);
            borderSprite.setPosition(x, 118);
            borderSprite.paint(g);
        }
        for (int y = 58; y < 118; y += 5) {
            borderSprite.setFrame(6);
            borderSprite.setPosition(1, y);
            borderSprite.paint(g);
            borderSprite.setFrame(7);
            borderSprite.setPosition(x - 5, y);
            borderSprite.paint(g);
        }
    }

    /**
     * Bottom panel of height panelHeight framed with the same 5x5 border frames.
     */
    public void paintPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(2, 128 - panelInner, 120, panelInner);
        if (borderSprite == null)
            borderSprite = new Sprite(images[1], 5, 5);
        int x;
        for (x = 2; x < 123; x += 5) {
            borderSprite.setPosition(2, 128 - panelHeight);
            if (x == 2)
                borderSprite.setFrame(0);
            else if (x < 118)
                borderSprite.setFrame(4);
            else
                borderSprite.setFrame(1);
            borderSprite.setPosition(x, 128 - panelHeight);
            borderSprite.paint(g);
        }
        for (int y = 128 - panelInner; y <= 128; y += 5) {
            borderSprite.setFrame(6);
            borderSprite.setPosition(2, y);
            borderSprite.paint(g);
            borderSprite.setFrame(7);
            borderSprite.setPosition(x - 5, y);
            borderSprite.paint(g);
        }
    }

    /**
     * Slots are drawn in index order, so lower slots appear below higher ones; empty slots are
     * skipped.
     */
    public void paintUnits(Graphics g) {
        for (int i = 0; i < 30; i++)
            if (sprites[i] != null)
                sprites[i].paint(g);
        paintFlags(g);
    }

    /**
     * Side markers (images 25 and 26) are drawn at the top-left of every living unit.
     */
    public void paintFlags(Graphics g) {
        int i = unitCount;
        while (--i >= 0) {
            Unit unit = (Unit) playerUnits.elementAt(i);
            if (unit.alive && images[25] != null && unit != null)
                g.drawImage(images[25], unit.screenX, unit.screenY, 20);
        }
        int k = enemyCount;
        while (--k >= 0) {
            Unit enemy = (Unit) enemyUnits.elementAt(k);
            if (enemy.alive && images[26] != null && enemy != null)
                g.drawImage(images[26], enemy.screenX, enemy.screenY, 20);
        }
    }

    /**
     * The unit's sprite uses image spawnBase + type, with the frame width and height taken from
     * spawnData[type * 2] and [type * 2 + 1].
     */
    private Unit readUnit(InputStream stream) throws IOException {
        Unit unit = new Unit(this);
        unit.read(stream);
        unit.spriteIndex = addSprite(spawnBase + unit.type, spawnData[unit.type * 2], spawnData[unit.type * 2 + 1]);
        getSprite(unit.spriteIndex).setFrame(unit.facing);
        unit.updatePosition();
        return unit;
    }

    /**
     * Only living units are updated, enemies after player units.
     */
    private void updateUnits() {
        int i = unitCount;
        while (--i >= 0) {
            Unit unit = (Unit) playerUnits.elementAt(i);
            if (unit.alive)
                unit.update();
        }
        int k = enemyCount;
        while (--k >= 0) {
            Unit enemy = (Unit) enemyUnits.elementAt(k);
            if (enemy.alive)
                enemy.update();
        }
    }

    /**
     * The unit stays in its list; it is hidden, any selection or hover on it is dropped, and the
     * loss is counted for its side.
     */
    public void removeUnit(Unit unit) {
        getSprite(unit.spriteIndex).setVisible(false);
        if (selectedUnit == unit) {
            selectedUnit = null;
            getSprite(cursorSprite).setFrame(0);
            turnReady = true;
        }
        if (hoverUnit == unit)
            hoverUnit = null;
        // These counts are what checkWinCondition measures the sides by.
        if (unit.team == 0)
            playerLosses++;
        else
            enemyDeaths++;
    }

    /**
     * Player units are searched before enemies, and dead units are skipped.
     */
    public Unit findUnitById(int id) {
        int i = unitCount;
        while (--i >= 0) {
            Unit unit = (Unit) playerUnits.elementAt(i);
            if (unit.id == id && unit.alive)
                return unit;
        }
        int k = enemyCount;
        while (--k >= 0) {
            Unit enemy = (Unit) enemyUnits.elementAt(k);
            if (enemy.id == id && enemy.alive)
                return enemy;
        }
        return null;
    }

    // Get unit at tile with owner filter (0=player, 1=enemy, -1=any)
    public Unit getUnitAt(int tx, int ty, int teamFilter) {
        // Dead units left in the grid are treated as empty cells.
        Unit unit = unitGrid[ty][tx];
        if (unit != null && unit.alive && (unit.team == teamFilter || teamFilter == -1))
            return unit;
        return null;
    }

    /**
     * Any side.
     */
    public Unit getUnitAtCell(int tx, int ty) {
        return getUnitAt(tx, ty, -1);
    }

    /**
     * Runs a full A* search per living candidate and keeps the lowest pathCost; unreachable
     * candidates are skipped, and the search overwrites the shared path fields.
     */
    public Unit findNearestUnit(Unit fromUnit, Vector unitList) {
        Unit nearest = null;
        int minDist = 100000;
        for (int k = unitList.size(); --k >= 0;) {
            Unit targetUnit = (Unit) unitList.elementAt(k);
            if (targetUnit.alive) {
                findPath(fromUnit, targetUnit.tileX, targetUnit.tileY);
                if (pathResult == 1 && (pathCost < minDist || nearest == null)) {
                    nearest = targetUnit;
                    minDist = pathCost;
                }
            }
        }
        return nearest;
    }

    /**
     * Searches the opposite side.
     */
    public Unit findNearestTarget(Unit fromUnit) {
        return findNearestUnit(fromUnit, fromUnit.team == 1 ? playerUnits : enemyUnits);
    }

    /**
     * Nearest opposing unit standing inside the area.
     */
    public Unit findUnitInArea(Unit fromUnit, int[] areaStart, int[] areaEnd) {
        Vector vector = new Vector();
        collectUnitsFor(fromUnit, vector, areaStart[0], areaStart[1], areaEnd[0], areaEnd[1]);
        return findNearestUnit(fromUnit, vector);
    }

    // Weakest unit in a list, nearest path breaking ties
    public Unit findWeakestUnit(Unit fromUnit, Vector unitList) {
        // The health comparison does not look at pathResult, so the weakest unit is kept even when
        // no path to it exists; pathResult only matters for the distance tie-break.
        Unit weakest = null;
        int minDist = 100000;
        int minHealth = 100000;
        for (int k = unitList.size(); --k >= 0;) {
            Unit targetUnit = (Unit) unitList.elementAt(k);
            if (!targetUnit.alive)
                continue;
            findPath(fromUnit, targetUnit.tileX, targetUnit.tileY);
            if (targetUnit.health < minHealth) {
                weakest = targetUnit;
                minDist = pathCost;
                minHealth = targetUnit.health;
                continue;
            }
            if (targetUnit.health == minHealth && pathResult == 1 && pathCost < minDist) {
                weakest = targetUnit;
                minDist = pathCost;
                minHealth = targetUnit.health;
            }
        }
        return weakest;
    }

    /**
     * Weakest unit of the opposite side.
     */
    public Unit findWeakestTarget(Unit fromUnit) {
        return findWeakestUnit(fromUnit, fromUnit.team == 1 ? playerUnits : enemyUnits);
    }

    /**
     * Weakest opposing unit inside the area.
     */
    public Unit findWeakestInArea(Unit fromUnit, int[] areaStart, int[] areaEnd) {
        Vector vector = new Vector();
        collectUnitsFor(fromUnit, vector, areaStart[0], areaStart[1], areaEnd[0], areaEnd[1]);
        return findWeakestUnit(fromUnit, vector);
    }

    // Strongest unit in a list, nearest path breaking ties
    public Unit findStrongestUnit(Unit fromUnit, Vector unitList) {
        // Same scheme as findWeakestUnit with the health comparison reversed; units with health 0
        // are never chosen, because the first test needs health above 0.
        Unit strongest = null;
        int minDist = 100000;
        int maxHealth = 0;
        for (int k = unitList.size(); --k >= 0;) {
            Unit targetUnit = (Unit) unitList.elementAt(k);
            if (!targetUnit.alive)
                continue;
            findPath(fromUnit, targetUnit.tileX, targetUnit.tileY);
            if (targetUnit.health > maxHealth) {
                strongest = targetUnit;
                minDist = pathCost;
                maxHealth = targetUnit.health;
                continue;
            }
            if (targetUnit.health == maxHealth && pathResult == 1 && pathCost < minDist) {
                strongest = targetUnit;
                minDist = pathCost;
                maxHealth = targetUnit.health;
            }
        }
        return strongest;
    }

    /**
     * Strongest unit of the opposite side.
     */
    public Unit findStrongestTarget(Unit fromUnit) {
        return findStrongestUnit(fromUnit, fromUnit.team == 1 ? playerUnits : enemyUnits);
    }

    /**
     * Strongest opposing unit inside the area.
     */
    public Unit findStrongestInArea(Unit fromUnit, int[] areaStart, int[] areaEnd) {
        Vector vector = new Vector();
        collectUnitsFor(fromUnit, vector, areaStart[0], areaStart[1], areaEnd[0], areaEnd[1]);
        return findStrongestUnit(fromUnit, vector);
    }

    // Collect living units standing inside the given tile rectangle
    public boolean collectUnits(Vector units, Vector out, int minX, int minY, int maxX, int maxY) {
        // Appends to out without clearing it; the result is true when out holds anything
        // afterwards.
        for (int k = units.size(); --k >= 0;) {
            Unit unit = (Unit) units.elementAt(k);
            if (unit.alive && inRect(unit.tileX, unit.tileY, minX, minY, maxX, maxY))
                out.addElement(unit);
        }
        return out.size() > 0;
    }

    // Collect opposing units of the given unit inside the rectangle
    public boolean collectUnitsFor(Unit unit, Vector out, int minX, int minY, int maxX, int maxY) {
        // Team 1 looks among player units and any other team among enemy units.
        return collectUnits(unit.team == 1 ? playerUnits : enemyUnits, out, minX, minY, maxX, maxY);
    }

    // Find the reachable tile with the lowest path cost in a rectangle; returns that cost or -1
    public int findClosestTile(Unit unit, int x1, int y1, int x2, int y2, int[] coordsOut) {
        // Both corners must lie inside the map or -1 is returned; reversed corners are swapped.
        // One search per cell, so an area of w x h cells costs w * h searches.
        if (x1 >= 0 && x1 < mapW && x2 >= 0 && x2 < mapW && y1 >= 0 && y1 < mapH && y2 >= 0 && y2 < mapH) {
            if (x1 > x2) {
                int temp = x1;
                x1 = x2;
                x2 = temp;
            }
            if (y1 > y2) {
                int temp = y1;
                y1 = y2;
                y2 = temp;
            }
            // coordsOut stays at -1, -1 when no cell is reachable.
            coordsOut[0] = -1;
            coordsOut[1] = -1;
            int minCost = -1;
            for (int y = y1; y <= y2; y++) {
                for (int x = x1; x <= x2; x++) {
                    findPath(unit, x, y);
                    if (pathResult == 1 && (pathCost < minCost || minCost == -1)) {
                        coordsOut[0] = x;
                        coordsOut[1] = y;
                        minCost = pathCost;
                    }
                }
            }
            if (coordsOut[0] != -1 && coordsOut[1] != -1)
                return minCost;
            return -1;
        }
        return -1;
    }

    // Count path steps a unit can take within a movement budget
    public int countReachable(Unit unit, int moveLimit) {
        // Walks the path left by the last findPath and counts the steps whose total cost stays
        // within moveLimit: costs 1, 2, 3 with a limit of 4 give 2.
        int tileCount = 0;
        int cumulativeCost = 0;
        for (int k = 0; k < pathLength * 2; k += 2) {
            cumulativeCost += getTileCost(unit, pathBuffer[k], pathBuffer[k + 1]);
            if (cumulativeCost > moveLimit)
                break;
            tileCount++;
        }
        return tileCount;
    }

    // Four effect slots of 8 ints: sprite, tile x, tile y, dx, dy, frame (-1 = free), timer, speed
    private void initEffects() {
        // Each slot takes a sprite from template 1 and starts hidden with frame -1 (free); the
        // slots hold their sprites until clearEffects.
        effectSlots = new int[32];
        effectCount = 0;
        int k = 0;
        for (int slot = 4; slot > 0; slot--) {
            effectSlots[k + 0] = createSprite(1);
            effectSlots[k + 5] = -1;
            getSprite(effectSlots[k + 0]).setVisible(false);
            k += 8;
        }
    }

    private void clearEffects() {
        if (effectSlots != null) {
            for (int k = effectSlots.length - 8; k >= 0; k -= 8)
                removeSprite(effectSlots[k]);
            effectSlots = null;
        }
    }

    // Start up to the given number of effects at a tile with random offsets
    public void spawnEffects(int tx, int ty, int rangeX, int rangeY, int amount) {
        // At most four effects run at once, and extra requests are dropped.
        int count = Math.min(4 - effectCount, amount);
        effectCount += count;

        // Vibration grows with the number of effects: 4 gives 100 + ((262144 / 6) * 450 >> 16) =
        // 399 ms.
        if (vibrateFlags[0])
            Display.getDisplay(this).vibrate(100 + ((count << 16) / 6 * 450 >> 16));
        int slot = 0;
        // Takes free slots in order; the cap above guarantees enough free slots for count.
        while (count > 0) {
            if (effectSlots[slot + 5] == -1) {
                effectSlots[slot + 5] = 0;
                effectSlots[slot + 1] = tx;
                effectSlots[slot + 2] = ty;
                effectSlots[slot + 3] = randomInRange(0, rangeX);
                effectSlots[slot + 4] = randomInRange(0, rangeY);
                effectSlots[slot + 6] = randomInRange(0, 10);
                effectSlots[slot + 7] = randomInRange(1, 4);
                getSprite(effectSlots[slot]).setVisible(false);
                count--;
            }
            slot += 8;
        }
    }

    /**
     * Spreads the effects over an 11 x 14 pixel area of the unit's cell.
     */
    public void spawnHitEffects(Unit unit, int amount) {
        spawnEffects(unit.tileX, unit.tileY, 11, 14, amount);
    }

    /**
     * Each slot's timer drops by its speed each tick. When it runs out, frames 0-2 are shown in
     * turn at the cell plus the random offset; after frame 2 the sprite hides for a timer of 5,
     * and then the slot is freed and effectCount drops.
     */
    private void updateEffects() {
        int k = 0;
        for (int slot = 4; slot > 0; slot--) {
            if (effectSlots[k + 5] != -1) {
                if (effectSlots[k + 6] <= 0) {
                    Sprite sprite = getSprite(effectSlots[k]);
                    if (effectSlots[k + 5] == 3) {
                        effectSlots[k + 6] = 5;
                        effectSlots[k + 5]++;
                        sprite.setVisible(false);
                    } else if (effectSlots[k + 5] > 3) {
                        effectSlots[k + 5] = -1;
                        effectCount--;
                    } else {
                        int[] pos = { effectSlots[k + 1], effectSlots[k + 2] };
                        toScreenCoords(pos);
                        sprite.setPosition(pos[0] + effectSlots[k + 3], pos[1] + effectSlots[k + 4]);
                        sprite.setFrame(effectSlots[k + 5]);
                        sprite.setVisible(true);
                        effectSlots[k + 6] = effectSlots[k + 7];
                        effectSlots[k + 5]++;
                    }
                } else {
                    effectSlots[k + 6] -= effectSlots[k + 7];
                }
            }
            k += 8;
        }
    }

    // Find the first unfired trigger whose condition holds
    private boolean checkTriggers() {
        // Checks unfired rules in order and fires the first whose condition holds, marking it in
        // byte 8 so it never fires again. Flag bit 1 checks enemy state, bit 2 the player's
        // position in the area, bit 4 turn-based conditions; bits 16, 32 and 64 select the check
        // within each group.
        boolean triggered = false;
        triggeredRule = -1;
        for (byte rule = 0; rule < triggers.length; rule++) {
            if (triggers[rule][8] == 0) {
                if ((triggers[rule][0] & 1) == 1) {
                    // Enemy group: 16 means every enemy is dead.
                    if ((triggers[rule][0] & 16) == 16 && enemyCount - enemyDeaths == 0) {
                        triggeredRule = rule;
                        break;
                    }
                    // 32 means at least [1] enemies killed; after a loss only a rule whose [1] is
                    // 100 matches.
                    if ((triggers[rule][0] & 32) == 32) {
                        if (winState == 1) {
                            if (triggers[rule][1] == 100) {
                                triggeredRule = rule;
                                break;
                            }
                        } else if (enemyDeaths >= triggers[rule][1]) {
                            triggeredRule = rule;
                            break;
                        }
                    }
                    // 64 means every linked enemy unit is dead.
                    if ((triggers[rule][0] & 64) == 64) {
                        int k = enemyUnits.size();
                        boolean linksOk = false;
                        for (int link = 0; link < triggerUnits.length; link++) {
                            if (triggerUnits[link][0] == rule) {
                                while (--k >= 0) {
                                    Unit unit = (Unit) enemyUnits.elementAt(k);
                                    if (unit.id == triggerUnits[link][1]) {
                                        if (unit.alive) {
                                            linksOk = false;
                                            continue;
                                        }
                                        linksOk = true;
                                        break;
                                    }
                                }
                            }
                            if (!linksOk && triggerUnits[link][0] == rule)
                                break;
                            k = enemyUnits.size();
                        }
                        if (linksOk) {
                            triggeredRule = rule;
                            break;
                        }
                    }
                }
                // Area group, using the rectangle in bytes 2-5.
                if ((triggers[rule][0] & 2) == 2) {
                    // 16 means every living player unit stands in the area. Unlike the other checks,
                    // this one and the count check below do not stop the loop, so a later matching
                    // rule replaces the choice.
                    if ((triggers[rule][0] & 16) == 16) {
                        int k = unitCount;
                        boolean allInside = true;
                        while (--k >= 0) {
                            Unit unit = (Unit) playerUnits.elementAt(k);
                            if (unit.alive && !inRect(unit.tileX, unit.tileY, triggers[rule][2], triggers[rule][3], triggers[rule][4],
                                    triggers[rule][5])) {
                                allInside = false;
                                break;
                            }
                        }
                        if (allInside)
                            triggeredRule = rule;
                    }
                    // 32 means at least [1] player units in the area.
                    if ((triggers[rule][0] & 32) == 32) {
                        int k = unitCount;
                        int inside = 0;
                        while (--k >= 0) {
                            Unit unit = (Unit) playerUnits.elementAt(k);
                            if (unit.alive && inRect(unit.tileX, unit.tileY, triggers[rule][2], triggers[rule][3], triggers[rule][4],
                                    triggers[rule][5]))
                                inside++;
                        }
                        if (inside >= triggers[rule][1])
                            triggeredRule = rule;
                    }
                    // 64 means every linked player unit is in the area.
                    if ((triggers[rule][0] & 64) == 64) {
                        int k = unitCount;
                        boolean linksOk = false;
                        for (int link = 0; link < triggerUnits.length; link++) {
                            if (triggerUnits[link][0] == rule) {
                                while (--k >= 0) {
                                    Unit unit = (Unit) playerUnits.elementAt(k);
                                    if (unit.id == triggerUnits[link][1]) {
                                        if (unit.alive && inRect(unit.tileX, unit.tileY, triggers[rule][2], triggers[rule][3],
                                                triggers[rule][4], triggers[rule][5])) {
                                            linksOk = true;
                                            continue;
                                        }
                                        linksOk = false;
                                        break;
                                    }
                                }
                            }
                            if (!linksOk && triggerUnits[link][0] == rule)
                                break;
                            k = playerUnits.size();
                        }
                        if (linksOk) {
                            triggeredRule = rule;
                            break;
                        }
                    }
                }
                // Turn group, all gated by turnCount >= [7]: 16 also needs playerLost to be 0, 32
                // needs at least [1] surviving player units, and 64 needs the linked player units
                // alive.
                if ((triggers[rule][0] & 4) == 4) {
                    if ((triggers[rule][0] & 16) == 16 && playerLost == 0 && turnCount >= triggers[rule][7]) {
                        triggeredRule = rule;
                        break;
                    }
                    if ((triggers[rule][0] & 32) == 32 && unitCount - playerLosses >= triggers[rule][1]
                            && turnCount >= triggers[rule][7]) {
                        triggeredRule = rule;
                        break;
                    }
                    if ((triggers[rule][0] & 64) == 64 && turnCount >= triggers[rule][7]) {
                        int k = playerUnits.size();
                        boolean linksOk = false;
                        for (int link = 0; link < triggerUnits.length; link++) {
                            if (triggerUnits[link][0] == rule) {
                                while (--k >= 0) {
                                    Unit unit = (Unit) playerUnits.elementAt(k);
                                    if (unit.id == triggerUnits[link][1]) {
                                        if (unit.alive) {
                                            linksOk = true;
                                            continue;
                                        }
                                        linksOk = false;
                                        break;
                                    }
                                }
                            }
                            if (!linksOk && triggerUnits[link][0] == rule)
                                break;
                            k = playerUnits.size();
                        }
                        if (linksOk) {
                            triggeredRule = rule;
                            break;
                        }
                    }
                }
            }
        }

        // Firing also opens the dialog, so the first key press is taken as completing a message.
        if (triggeredRule > -1 && triggeredRule < triggers.length) {
            triggered = true;
            dialogActive = true;
            triggers[triggeredRule][8] = 1;
        }
        return triggered;
    }

    // Prepare the next unshown dialog message of the triggered rule
    private boolean startDialog() {
        // Finds the fired rule's first unshown action and marks it shown; when none is left, false
        // tells the caller to look for another rule.
        if (triggeredRule >= 0 && triggeredRule < triggers.length) {
            actionIndex = -1;
            for (byte k = 0; k < triggerActions.length; k++) {
                if (triggerActions[k][5] == 0 && triggerActions[k][0] == triggeredRule) {
                    triggerActions[k][5] = 1;
                    actionIndex = k;
                    break;
                }
            }

            if (actionIndex < 0)
                return false;
            // Icon image index is 8 plus the action's icon byte; the text id byte is read as
            // unsigned (0-255).
            iconIndex = triggerActions[actionIndex][3] + 8;
            int textId = (triggerActions[actionIndex][1] + 256) % 256;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(getText(textId));
            // Wrapped to 106 pixels so the lines fit the 112-pixel text image with margins.
            textLines = splitText(stringBuffer.toString(), textFont, 106);
            textPosition = 0;
            scrollOffset = 0;
            lastLine = 0;
            backgroundDrawn = false;
            // The text image is made once per dialog and reused for each message; resetDialog
            // drops it.
            if (textImage == null) {
                textImage = Image.createImage(112, 60);
                textGraphics = textImage.getGraphics();
            }
            textGraphics.setColor(16777215);
            textGraphics.fillRect(0, 0, 112, 60);
            textGraphics.setColor(468480);
            textGraphics.fillRect(0, 0, 112, 60);
            textGraphics.setFont(textFont);
            charIndex = 0;
            textPosition = 0;
            scrollOffset = 0;
            lastLine = 0;
            // Characters are typed on the bottom line (y 42 = 3 lines of 14 pixels) and older
            // lines scroll upward.
            drawX = 3;
            lineHeight = 14;
            drawY = 42;
            dialogActive = true;
            return true;
        }
        return false;
    }

    // Typewriter effect: draw the next character of the dialog
    private boolean drawDialogChar() {
        // Types one character per tick; after the last line dialogActive is cleared and false
        // returned.
        if (textPosition >= textLines.length) {
            dialogActive = false;
            return false;
        }
        if (textLines[textPosition].length() != 0)
            textChar = textLines[textPosition].charAt(charIndex);
        else
            textChar = ' ';
        charWidth = textFont.charWidth(textChar);
        // On a new line the image is copied onto itself one line higher and the bottom strip is
        // cleared.
        if (textPosition != lastLine) {
            // Scroll the text image up by one line
            textGraphics.drawImage(textImage, 0, -lineHeight, 20);
            textGraphics.setColor(468480);
            textGraphics.fillRect(0, drawY, 112, lineHeight);
            drawX = 3;
            lastLine = textPosition;
        }
        textGraphics.setColor(11075328);
        textGraphics.drawChar(textChar, drawX, drawY, 20);
        drawX += charWidth;
        charIndex++;
        // After the line's last character the next line begins, and after the fourth line
        // scrollOffset starts to follow.
        if (charIndex >= textLines[textPosition].length()) {
            textPosition++;
            if (textPosition > 3)
                scrollOffset++;
            charIndex = 0;
        }
        return true;
    }

    // Redraw the visible dialog lines after scrolling
    public boolean redrawDialog() {
        // Redraws four lines ending at textPosition, which is raised to at least 3 so a full page
        // is shown; with no pending change it only ends the message.
        if (textDirty) {
            textGraphics.setColor(468480);
            textGraphics.fillRect(0, 0, 112, 60);

            if (scrollOffset >= textLines.length - 3)
                scrollOffset = textLines.length - 3 - 1;
            if (textPosition < 3)
                textPosition = 3;
            if (textPosition >= textLines.length)
                textPosition = textLines.length - 1;

            textGraphics.setColor(11075328);
            int drawLine = 0;
            for (int line = textPosition >= 3 ? textPosition - 3 : 0; line <= textPosition; line++) {
                if (textLines[line].length() == 0)
                    textGraphics.drawString(" ", 3, drawLine * lineHeight, 20);
                else
                    textGraphics.drawString(textLines[line], 3, drawLine * lineHeight, 20);
                drawLine++;
            }

            textDirty = false;
            return true;
        }
        dialogActive = false;
        return false;
    }

    /**
     * Drops all dialog buffers; startDialog rebuilds them.
     */
    private void resetDialog() {
        textLines = null;
        textReady = false;
        textDirty = false;
        backgroundDrawn = false;
        textImage = null;
        textGraphics = null;
    }

    /**
     * Sum of character widths; null gives 0.
     */
    public static int measureText(String text, Font font) {
        int totalWidth = 0;
        if (text == null)
            return 0;
        for (int i = 0; i < text.length(); i++)
            totalWidth += font.charWidth(text.charAt(i));
        return totalWidth;
    }

    /**
     * Width of the widest character; null gives 0.
     */
    public static int maxCharWidth(String text, Font font) {
        int maxWidth = 0;
        if (text == null)
            return 0;
        for (int i = 0; i < text.length(); i++)
            if (maxWidth < font.charWidth(text.charAt(i)))
                maxWidth = font.charWidth(text.charAt(i));
        return maxWidth;
    }

    // Word-wrap text to fit within given pixel width
    public static String[] splitText(String text, Font font, int maxWidth) {
        // Returns a single space when the text is empty or some character is wider than maxWidth.
        // Otherwise lines are collected in pageText, separated by newlines, and split into an
        // array at the end.
        int totalWidth = measureText(text, font);
        if (maxWidth >= maxCharWidth(text, font) && totalWidth != 0) {
            // Characters after which a line may break; the newline itself breaks before the next
            // character.
            char[] breakChars = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };
            String pageText = "";
            int width = 0;
            int breakPos = -1;
            int lineStart = 0;
            int numLines = 0;
            int wordWidth = 0;
            int overflowPos = -1;
            int lastFit = 0;
            for (int i = 0; i < text.length(); i++) {
                char currentChar = text.charAt(i);
                // A newline ends the line there, and one space following it is skipped.
                if (currentChar == '\n' && i != text.length() - 1 && width <= maxWidth) {
                    String line = pageText + text.substring(lineStart, i);
                    pageText = line + "\n";
                    numLines++;
                    lineStart = i + 1;
                    // Skip a space after the newline
                    if (text.charAt(i + 1) == ' ' && i + 1 != text.length() - 1) {
                        i += 2;
                        lineStart = i;
                    }
                    breakPos = -1;
                    width = font.charWidth(text.charAt(i));
                    if (width <= maxWidth && overflowPos == -1)
                        lastFit = i;
                } else {
                    width += font.charWidth(currentChar);
                    if (overflowPos == -1)
                        wordWidth += font.charWidth(currentChar);
                    if (width <= maxWidth && overflowPos == -1)
                        lastFit = i;
                    if (width > maxWidth && i == text.length() - 1)
                        overflowPos = i;
                    // On overflow the line breaks at the last break character when the word since
                    // then fits; otherwise it breaks at lastFit, the last position that still
                    // fitted.
                    if (width > maxWidth * 2 || width > maxWidth && breakPos == -1 || overflowPos != -1) {
                        String line;
                        if (breakPos != -1) {
                            if (lineStart == breakPos) {
                                lastFit++;
                                line = pageText + text.substring(lineStart, lastFit);
                                lineStart = lastFit;
                                i = lastFit;
                            } else if (breakPos < lineStart) {
                                line = pageText + text.substring(breakPos, lineStart);
                                breakPos++;
                            } else {
                                if (overflowPos != -1 && text.charAt(overflowPos) == ' '
                                        && wordWidth - font.charWidth(' ') <= maxWidth)
                                    wordWidth -= font.charWidth(' ');
                                if (wordWidth <= maxWidth) {
                                    breakPos++;
                                    line = pageText + text.substring(lineStart, breakPos);
                                    lineStart = breakPos;
                                    i = breakPos;
                                } else {
                                    lastFit++;
                                    line = pageText + text.substring(lineStart, lastFit);
                                    lineStart = lastFit;
                                    i = lastFit;
                                }
                            }
                            breakPos = -1;
                            overflowPos = -1;
                            lastFit = 0;
                            wordWidth = 0;
                        } else {
                            line = pageText + text.substring(lineStart, i);
                            lineStart = i;
                        }
                        if (text.charAt(i) == ' ' && i != text.length() - 1) {
                            i++;
                            lineStart = i;
                        }
                        width = font.charWidth(text.charAt(i));
                        if (width <= maxWidth && overflowPos == -1)
                            lastFit = i;
                        pageText = line + "\n";
                        numLines++;
                    }
                }
                // A break character seen within the width records a new break position; one seen
                // after the width was exceeded marks the overflow point instead.
                if (i != text.length() - 1) {
                    for (int k = 0; k < breakChars.length; k++) {
                        if (text.charAt(i) == breakChars[k]) {
                            if (width <= maxWidth) {
                                if (text.charAt(i) == '\n')
                                    breakPos = i + 1;
                                else
                                    breakPos = i;
                                wordWidth = 0;
                                overflowPos = -1;
                            } else if (breakPos != -1) {
                                overflowPos = i;
                            }
                        }
                    }
                }
                // The rest of the text always becomes the last line.
                if (i == text.length() - 1) {
                    String line = pageText + text.substring(lineStart, i + 1);
                    numLines++;
                    pageText = line + "\n";
                }
            }
            // numLines counts exactly the newlines added to pageText, so the array is filled
            // completely.
            String[] lines = new String[numLines];
            int lineNum = 0;
            int start = 0;
            for (int i = 0; i < pageText.length(); i++) {
                if (pageText.charAt(i) == '\n' && lineNum < lines.length) {
                    lines[lineNum] = pageText.substring(start, i);
                    start = i + 1;
                    lineNum++;
                }
            }
            return lines;
        }
        return new String[] { " " };
    }

    // Load the level and puzzle index from gamedata.dat
    private boolean loadGameData() {
        // Layout: the magic "STY0", a level count byte followed by 4-byte little-endian offsets, a
        // puzzle count with its offsets, then spawnCount, spawnBase and spawnCount frame-size
        // pairs. Offset bytes 10 01 00 00 give 272.
        InputStream stream = getClass().getResourceAsStream("/gamedata.dat");
        if (stream == null)
            return false;
        try {
            byte[] buffer = new byte[4];
            stream.read(buffer);
            // Without the magic the counts stay 0 and no level can be chosen.
            if (new String(buffer, 0, 4).compareTo("STY0") != 0) {
                stream.close();
                return false;
            }
            // Counts are single bytes, so at most 255 levels or puzzles.
            levelCount = stream.read();
            if (levelCount > 0) {
                levelIds = new int[levelCount];
                for (int i = 0; i < levelCount; i++) {
                    stream.read(buffer);
                    levelIds[i] = (buffer[3] + 256) % 256 << 24 | (buffer[2] + 256) % 256 << 16
                            | (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256;
                }
                levelNameIds = new int[levelCount];
            }
            puzzleCount = stream.read();
            if (puzzleCount > 0) {
                puzzleIds = new int[puzzleCount];
                for (int i = 0; i < puzzleCount; i++) {
                    stream.read(buffer);
                    puzzleIds[i] = (buffer[3] + 256) % 256 << 24 | (buffer[2] + 256) % 256 << 16
                            | (buffer[1] + 256) % 256 << 8 | (buffer[0] + 256) % 256;
                }
                puzzleNameIds = new int[puzzleCount];
            }
            // Unit sprite setup used by readUnit.
            spawnCount = stream.read();
            spawnBase = stream.read();
            spawnData = new byte[spawnCount * 2];
            stream.read(spawnData);
            stream.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reads the second byte of a level record, which loadLevel skips and which serves as the
     * level's name text id; returns -1 if the resource cannot be read.
     */
    private int readLevelByte(int levelOffset) {
        int val;
        try {
            InputStream stream = getClass().getResourceAsStream("/gamedata.dat");
            // Offsets are absolute in gamedata.dat, so skipping offset + 1 reaches the record's
            // second byte.
            stream.skip(levelOffset + 1L);
            val = stream.read();
            stream.close();
        } catch (Exception e) {
            val = -1;
        }
        return val;
    }

    // Load level name string ids from level metadata
    private void loadLevelNames() {
        // Must run after loadGameData has allocated the arrays.
        for (int i = levelCount; --i >= 0;)
            levelNameIds[i] = readLevelByte(levelIds[i]);

        for (int i = puzzleCount; --i >= 0;)
            puzzleNameIds[i] = readLevelByte(puzzleIds[i]);
    }

    // Load level data: terrain, units and triggers
    private boolean loadLevel(int levelOffset) {
        // Reads one level record in a fixed field order: header bytes, map grid, geometry, style,
        // terrain tables, units and, for campaign maps, trigger rules. Any exception leaves the
        // level partly loaded and returns false.
        try {
            InputStream levelStream = getClass().getResourceAsStream("/gamedata.dat");
            levelStream.skip(levelOffset);
            // Type 0 maps are played against the AI with triggers; type 1 maps use the side-swap
            // flow.
            mapType = levelStream.read();
            // Name text id, already read by loadLevelNames.
            levelStream.read();
            startX = levelStream.read();
            startY = levelStream.read();
            goalType = levelStream.read();
            winParam = levelStream.read();
            areaX1 = levelStream.read();
            areaY1 = levelStream.read();
            areaX2 = levelStream.read();
            areaY2 = levelStream.read();
            countNeeded = levelStream.read();
            turnLimit = levelStream.read();
            unitLimit = levelStream.read();
            // One byte per cell, row by row.
            mapW = levelStream.read();
            mapH = levelStream.read();
            // Start offsets; updateViewport sets them again once the cursor moves.
            offsetX = -8;
            offsetY = 0;
            mapGrid = new byte[mapH][mapW];
            for (int i = 0; i < mapH; i++)
                levelStream.read(mapGrid[i]);
            // terrainCount is the length of each terrain table row.
            terrainCount = levelStream.read();
            cellW = levelStream.read();
            cellH = levelStream.read();
            columnStep = levelStream.read();
            columnShift = levelStream.read();
            // Enough columns to cover 128 pixels, plus one when the overhang is under a quarter of
            // a column: a step of 24 gives 128 / 24 + 1 = 6, and 6 * 24 - 128 = 16 is not below 6,
            // so 6 columns.
            viewCols = 128 / columnStep + 1;
            if (viewCols * columnStep - 128 < columnStep / 4)
                viewCols++;
            // Rows likewise: cellH 28 gives 5, and since 5 * 28 - 128 = 12 is below a columnShift
            // of 14, viewRows becomes 6.
            viewRows = 128 / cellH + 1;
            if (viewRows * cellH - 128 < columnShift)
                viewRows++;
            mapStyle = levelStream.read();
            switch (mapStyle) {
            case 9:
                lightColor = 6541824;
                darkColor = 2180608;
                break;

            case 10:
                lightColor = 11026921;
                darkColor = 0;
                break;

            case 11:
                lightColor = 16718459;
                darkColor = 4718660;
                break;

            default:
                break;
            }
            // One terrain table per movement class; a unit's moveClass must be below
            // tileDataCount.
            tileDataCount = levelStream.read();
            tileData = new byte[tileDataCount][terrainCount];
            for (int i = 0; i < tileDataCount; i++)
                levelStream.read(tileData[i]);

            overlayCount = levelStream.read();
            overlayData = new byte[overlayCount][terrainCount];
            for (int i = 0; i < overlayCount; i++)
                levelStream.read(overlayData[i]);

            // Units are read after the grid exists; the two counts come first, and the player
            // units are listed before the enemies.
            unitGrid = new Unit[mapH][mapW];
            unitCount = levelStream.read();
            enemyCount = levelStream.read();
            playerUnits = new Vector(unitCount);
            importantUnits = new Vector();
            for (int i = 0; i < unitCount; i++) {
                Unit unit = readUnit(levelStream);
                playerUnits.addElement(unit);
                // Units with importance above 0 go into the lists the survival and escort goals
                // check.
                if (unit.importance > 0)
                    importantUnits.addElement(unit);
            }

            playerLost = 0;
            playerLosses = 0;
            playerDamaged = 0;
            playerRemoved = 0;
            enemyUnits = new Vector(enemyCount);
            enemyImportantUnits = new Vector();
            for (int i = 0; i < enemyCount; i++) {
                Unit unit = readUnit(levelStream);
                enemyUnits.addElement(unit);
                if (unit.importance > 0)
                    enemyImportantUnits.addElement(unit);
            }

            enemyLost = 0;
            enemyDeaths = 0;
            enemyDamaged = 0;
            enemyRemoved = 0;
            cycleIndex = 0;
            cycleEnemyIndex = 0;
            // The map style doubles as the index of the tile-set image.
            tileRenderer = new Sprite(images[mapStyle], cellW, cellH);
            triggers = new byte[0][];

            // Map triggers
            if (mapType == 0) {
                // Counts are read as signed bytes, so rules, actions and links must each number at
                // most 127.
                byte trigCount = (byte) levelStream.read();
                if (trigCount > 0) {
                    triggers = new byte[trigCount][9];
                    triggeredRule = 0;
                    triggerActions = new byte[(byte) levelStream.read()][6];
                    actionIndex = 0;
                    triggerUnits = new byte[(byte) levelStream.read()][2];
                    linkCount = 0;

                    // Optional fields follow the flag byte in a fixed order: the area if bit 2,
                    // the minimum turn if bit 4, the count if bit 32, linked unit ids if bit 64,
                    // then a list of four-byte actions.
                    for (byte i = 0; i < trigCount; i++) {
                        byte tflags = (byte) levelStream.read();
                        triggers[i][0] = tflags;
                        triggers[i][8] = 0;

                        // Area bounds
                        if ((tflags & 2) == 2) {
                            // Area corners as x1, y1, x2, y2.
                            triggers[i][2] = (byte) levelStream.read();
                            triggers[i][3] = (byte) levelStream.read();
                            triggers[i][4] = (byte) levelStream.read();
                            triggers[i][5] = (byte) levelStream.read();
                        }

                        // Minimum turn
                        if ((tflags & 4) == 4) {
                            triggers[i][7] = (byte) levelStream.read();
                        }

                        // Required count
                        if ((tflags & 32) == 32) {
                            triggers[i][1] = (byte) levelStream.read();
                        }

                        // Linked unit ids
                        if ((tflags & 64) == 64) {
                            // Links from all rules go into one shared table in rule order;
                            // linkCount is its write index.
                            byte ulinkCount = (byte) levelStream.read();
                            for (byte l = 0; l < ulinkCount; l++) {
                                triggerUnits[linkCount][0] = i;
                                triggerUnits[linkCount][1] = (byte) levelStream.read();
                                linkCount++;
                            }
                        }

                        // Actions from all rules are likewise stored in one table, tagged with the
                        // owning rule.
                        byte actionCount = (byte) levelStream.read();
                        for (byte l = 0; l < actionCount; l++) {
                            triggerActions[actionIndex][0] = i;
                            triggerActions[actionIndex][1] = (byte) levelStream.read();
                            triggerActions[actionIndex][2] = (byte) levelStream.read();
                            triggerActions[actionIndex][3] = (byte) levelStream.read();
                            triggerActions[actionIndex][4] = (byte) levelStream.read();
                            triggerActions[actionIndex][5] = 0;
                            actionIndex++;
                        }
                    }
                }
            }

            levelStream.close();
            mapLoaded = true;
        } catch (Exception e) {
            return false;
        }
        // Both side positions start from the cursor, except in type 1 maps, where side 1's starts
        // at the first enemy unit. centerView then moves the cursor to the level's start cell.
        saveX = cursorX;
        saveY = cursorY;
        if (mapType == 1 && enemyCount > 0) {
            Unit enemy = (Unit) enemyUnits.elementAt(0);
            bookmarkX = enemy.tileX;
            bookmarkY = enemy.tileY;
        } else {
            bookmarkX = cursorX;
            bookmarkY = cursorY;
        }
        turn = 0;
        turnCount = 1;
        lastCursorX = -1;
        hoverUnit = null;
        pathMode = false;
        minimapOn = true;
        centerView(startX, startY);
        return true;
    }

    /**
     * Loads the level record whose offset sits at this index.
     */
    private boolean loadLevelById(int index) {
        if (index >= 0 && index <= levelCount)
            return loadLevel(levelIds[index]);
        return false;
    }

    /**
     * Loads a puzzle record through the same loader.
     */
    private boolean loadPuzzle(int index) {
        if (index >= 0 && index <= puzzleCount)
            return loadLevel(puzzleIds[index]);
        return false;
    }

    /**
     * Frees a loaded map. The two loops leave unitCount and enemyCount at -1, and loadLevel sets
     * them again.
     */
    private void unloadMap() {
        if (mapLoaded) {
            mapGrid = null;
            tileRenderer = null;
            while (--unitCount >= 0)
                removeSprite(((Unit) playerUnits.elementAt(unitCount)).spriteIndex);
            while (--enemyCount >= 0)
                removeSprite(((Unit) enemyUnits.elementAt(enemyCount)).spriteIndex);
            unitGrid = null;
            playerUnits.removeAllElements();
            playerUnits = null;
            importantUnits.removeAllElements();
            importantUnits = null;
            enemyUnits.removeAllElements();
            enemyUnits = null;
            enemyImportantUnits.removeAllElements();
            enemyImportantUnits = null;
            selectedUnit = null;
            hoverUnit = null;
            mapLoaded = false;
        }
    }

    /**
     * Seven bytes per unit: x, y, facing, health, damaged, removed, alive; returns the next free
     * offset.
     */
    private int writeUnits(byte[] dst, int k, int side) {
        Vector vector = side == 0 ? playerUnits : enemyUnits;
        for (int l = 0; l < vector.size(); l++) {
            Unit unit = (Unit) vector.elementAt(l);
            dst[k + 0] = (byte) unit.tileX;
            dst[k + 1] = (byte) unit.tileY;
            dst[k + 2] = (byte) unit.facing;
            dst[k + 3] = (byte) unit.health;
            dst[k + 4] = (byte) (unit.damaged ? 1 : 0);
            dst[k + 5] = (byte) (unit.removed ? 1 : 0);
            dst[k + 6] = (byte) (unit.alive ? 1 : 0);
            k += 7;
        }
        return k;
    }

    // Save level progress, and unless progressOnly also map, units and trigger state
    private int saveGame(int storeId, boolean progressOnly) {
        // A progress-only save is three bytes: level index, 1, furthest level. A full save adds
        // the cursor and counter fields, 7 bytes per unit and one fired flag per rule: 3 player
        // units, 4 enemies and 5 rules give 24 + 49 + 5 = 78 bytes.
        int trigCount = 0;
        int size;
        if (progressOnly) {
            size = 3;
        } else {
            if (triggers != null)
                trigCount = triggers.length;
            size = 24 + 7 * (unitCount + enemyCount) + trigCount;
        }
        byte[] data = new byte[size];

        // Values are stored as single bytes, so coordinates and counts above 127 come back
        // negative on loading.
        data[0] = (byte) selectedIndex;
        data[1] = (byte) (progressOnly ? 1 : 0);
        data[2] = (byte) furthestLevel;
        if (!progressOnly) {
            data[3] = (byte) cursorX;
            data[4] = (byte) cursorY;
            data[5] = (byte) saveX;
            data[6] = (byte) saveY;
            data[7] = (byte) bookmarkX;
            data[8] = (byte) bookmarkY;
            data[9] = (byte) cycleIndex;
            data[10] = (byte) cycleEnemyIndex;
            // turnCount is stored little-endian over four bytes.
            data[11] = (byte) (turnCount & 255);
            data[12] = (byte) ((turnCount >>> 8) & 255);
            data[13] = (byte) ((turnCount >>> 16) & 255);
            data[14] = (byte) ((turnCount >>> 24) & 255);
            data[15] = (byte) winState;
            data[16] = (byte) playerLost;
            data[17] = (byte) playerLosses;
            data[18] = (byte) this.playerDamaged;
            data[19] = (byte) playerRemoved;
            data[20] = (byte) enemyLost;
            data[21] = (byte) enemyDeaths;
            data[22] = (byte) enemyDamaged;
            data[23] = (byte) enemyRemoved;

            // Player units first, then enemies, in the order loadLevel created them; readUnits
            // relies on the same order.
            int n = writeUnits(data, writeUnits(data, 24, 0), 1);
            for (int i = 0; i < trigCount; i++)
                data[n + i] = triggers[i][8];
        }
        return writeStore(data, storeId);
    }

    /**
     * Each unit is taken off its old cell (only if the cell still points to it) and placed on its
     * saved one; dead units are hidden and not put back in the grid.
     */
    private int readUnits(byte[] data, int k, int side) {
        Vector vector = side == 0 ? playerUnits : enemyUnits;
        for (int i = 0; i < vector.size(); i++) {
            Unit unit = (Unit) vector.elementAt(i);
            if (unitGrid[unit.tileY][unit.tileX] == unit)
                unitGrid[unit.tileY][unit.tileX] = null;

            unit.tileX = data[k + 0];
            unit.tileY = data[k + 1];
            unit.facing = data[k + 2];
            unit.health = data[k + 3];
            unit.damaged = data[k + 4] == 1;
            unit.removed = data[k + 5] == 1;
            unit.alive = data[k + 6] == 1;
            if (!unit.alive) {
                getSprite(unit.spriteIndex).setVisible(false);
            } else {
                unitGrid[unit.tileY][unit.tileX] = unit;
                getSprite(unit.spriteIndex).setFrame(unit.facing);
            }
            unit.updatePosition();
            k += 7;
        }
        return k;
    }

    /**
     * Loads the saved level fresh, then overlays the saved state unless byte 1 marks a
     * progress-only save, in which case the level starts from the beginning.
     */
    private boolean loadGame(int storeId) {
        byte[] data = readStore(storeId, true);
        selectedIndex = data[0];
        furthestLevel = data[2];
        boolean ok;
        if (storeId == 1)
            ok = loadLevelById(selectedIndex);
        else
            ok = loadPuzzle(selectedIndex);
        if (!ok)
            return false;
        if (data[1] != 1) {
            cursorX = data[3];
            cursorY = data[4];
            saveX = data[5];
            saveY = data[6];
            bookmarkX = data[7];
            bookmarkY = data[8];
            cycleIndex = data[9];
            cycleEnemyIndex = data[10];
            // Rebuilds the four little-endian bytes written by saveGame.
            turnCount = (data[14] + 256) % 256 << 24 | (data[13] + 256) % 256 << 16 | (data[12] + 256) % 256 << 8
                    | (data[11] + 256) % 256;
            winState = data[15];
            playerLost = data[16];
            playerLosses = data[17];
            playerDamaged = data[18];
            playerRemoved = data[19];
            enemyLost = data[20];
            enemyDeaths = data[21];
            enemyDamaged = data[22];
            enemyRemoved = data[23];
            int n = readUnits(data, readUnits(data, 24, 0), 1);
            int k = 0;
            if (triggers != null)
                k = triggers.length;
            // Fired flags are restored only as far as the saved data reaches.
            for (int i = 0; i < k && data.length > n + i; i++)
                triggers[i][8] = data[n + i];
        }
        return true;
    }

    /**
     * Byte 0 of the save is the level index; a missing store gives index 0.
     */
    private void loadSelectedIndex(int storeId) {
        selectedIndex = readStore(storeId, true)[0];
    }

    // Is tile (x, y) a hex neighbour of (otherX, otherY) or the same tile
    public boolean isAdjacent(int x, int y, int otherX, int otherY) {
        // Cells with coordinates one apart count as adjacent, except that for an even x the other
        // cell may not be at (x ± 1, y - 1), and for an odd x not at (x ± 1, y + 1); the same cell
        // also counts. From (2, 2), (1, 3) is adjacent but (1, 1) is not.
        int dx = x - otherX;
        int dy = y - otherY;
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
            if ((x & 1) == 0) {
                if (dx == 1 && dy == 1 || dx == -1 && dy == 1)
                    return false;
            } else if (dx == 1 && dy == -1 || dx == -1 && dy == -1)
                return false;
            return true;
        }
        return false;
    }

    // Add a sprite to the fixed table of 30 slots
    public int addSprite(int imageIndex, int frameW, int frameH) {
        // Takes the first empty slot of 30 and returns its index, or -1 when all are used.
        if (spriteCount >= 30)
            return -1;
        int index;
        for (index = 0; index < 30 && sprites[index] != null; index++)
            ;
        sprites[index] = new Sprite(images[imageIndex], frameW, frameH);
        spriteCount++;
        return index;
    }

    // Create a sprite from one of the templates
    public int createSprite(int type) {
        // Types 0 to 3 are accepted; type * 3 indexes a triple in spriteTemplates.
        if (type >= 0 && type < 4) {
            int k = type * 3;
            return addSprite(spriteTemplates[k], spriteTemplates[k + 1], spriteTemplates[k + 2]);
        }
        return -1;
    }

    /**
     * The caller must pass a slot that is in use, or spriteCount goes wrong.
     */
    public void removeSprite(int idx) {
        sprites[idx] = null;
        spriteCount--;
    }

    /**
     * Empties all 30 slots at once.
     */
    public void clearSprites() {
        for (int i = 29; i >= 0; i--)
            sprites[i] = null;
        spriteCount = 0;
    }

    public Sprite getSprite(int idx) {
        return sprites[idx];
    }

    /**
     * Converts a cell to the pixel position of its top-left corner. y is converted before x
     * because the odd-column shift tests the original x: with cellH 28, offsetY 0, columnStep 24,
     * offsetX -6, columnShift 14 and the view at the origin, cell (3, 2) maps to (66, 42).
     */
    public void toScreenCoords(int[] pos) {
        pos[1] = (pos[1] - viewY) * cellH + offsetY;
        if ((pos[0] & 1) > 0)
            pos[1] -= columnShift;
        pos[0] = (pos[0] - viewX) * columnStep + offsetX;
    }

    /**
     * Clamps a cell position into the map in place.
     */
    public void clampToMap(int[] pos) {
        if (pos[0] < 0)
            pos[0] = 0;
        else if (pos[0] >= mapW)
            pos[0] = mapW - 1;
        if (pos[1] < 0)
            pos[1] = 0;
        else if (pos[1] >= mapH)
            pos[1] = mapH - 1;
    }

    /**
     * Both bounds are inclusive and may be given in either order: (1, 4) returns 1 to 4.
     */
    public static int randomInRange(int low, int high) {
        if (high < low) {
            int k = low;
            low = high;
            high = k;
        }
        // Math.abs keeps the span positive if the subtraction overflows, and a span of 0 returns
        // 0.
        int span = Math.abs(high - low + 1);
        if (span == 0)
            return 0;
        return low + Math.abs(random.nextInt()) % span;
    }

    // Integer square root, bit by bit
    public static int integerSqrt(int n) {
        // Tries each bit from 2^15 down and keeps it while the square does not exceed n; for n =
        // 10 that gives 3.
        int test = 0;
        int bit = 32768;
        do {
            test ^= bit;
            if (test * test > n)
                test ^= bit;
        } while ((bit >>= 1) != 0);
        return test;
    }

    public boolean inRect(int tx, int ty, int left, int top, int right, int bottom) {
        if (tx >= left && tx <= right && ty >= top && ty <= bottom)
            return true;
        return false;
    }

    // Read array of shorts from stream (length-prefixed, big-endian)
    public short[] readShortArray(InputStream stream) throws Exception {
        // The count and every value are two-byte big-endian; counts above 32767 read as negative.
        byte[] buf = new byte[2];
        stream.read(buf, 0, 2);
        short size = (short) (buf[0] << 8 & 65280 | buf[1] & 255);
        short[] result = new short[size];
        for (int k = 0; k < size; k++) {
            stream.read(buf, 0, 2);
            result[k] = (short) (buf[0] << 8 & 65280 | buf[1] & 255);
        }
        return result;
    }

    // Load wanted images that are not yet in memory from the packed resource "i"
    public void loadImages() {
        // Runs once. Images not wanted are dropped, and last notes the highest index that still
        // has to be read.
        if (imagesLoaded)
            return;
        InputStream stream = null;
        int last = -1;
        // The resource holds a table of sizes followed by the images back to back, so every image
        // before the last needed one is either read or skipped in order.
        for (int i = 0; i < 33; i++) {
            if (!imageWanted[i])
                images[i] = null;
            else if (images[i] == null)
                last = i;
        }

        try {
            if (last >= 0) {
                stream = getClass().getResourceAsStream("i");
                if (stream != null) {
                    // An image of size 0 is left null.
                    short[] sizes = readShortArray(stream);
                    for (int i = 0; i <= last && i < sizes.length; i++) {
                        if (imageWanted[i] && images[i] == null) {
                            short sizeImg = sizes[i];
                            if (sizeImg > 0) {
                                byte[] byteImg = new byte[sizeImg];
                                stream.read(byteImg, 0, sizeImg);
                                images[i] = Image.createImage(byteImg, 0, sizeImg);
                            }
                        } else {
                            stream.skip(sizes[i]);
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (Exception e) {
                }
        }
        imagesLoaded = true;
    }

    /**
     * Node arrays are one-based and sized for every cell plus spare, since each cell is opened at
     * most once per search; the per-cell arrays are indexed [x][y], the reverse of mapGrid.
     */
    private final void allocPathBuffers() {
        openHeap = new int[mapW * mapH + 2];
        closedStamp = new int[mapW + 1][mapH + 1];
        nodeX = new int[mapW * mapH + 2];
        nodeY = new int[mapW * mapH + 2];
        parentX = new int[mapW + 1][mapH + 1];
        parentY = new int[mapW + 1][mapH + 1];
        fCost = new int[mapW * mapH + 2];
        gCost = new int[mapW + 1][mapH + 1];
        hCost = new int[mapW * mapH + 2];
        pathBuffer = new int[mapW * mapH * 2];
    }

    /**
     * Called when the map is freed; findPath may not be called afterwards until setupMap runs.
     */
    private final void freePathBuffers() {
        openHeap = null;
        closedStamp = null;
        nodeX = null;
        nodeY = null;
        parentX = null;
        parentY = null;
        fCost = null;
        gCost = null;
        hCost = null;
        pathBuffer = null;
    }

    // A* search on the hex grid; pathResult 1 = found, 2 = no path
    public final void findPath(Unit unit, int tx, int ty) {
        // Search costs are 10 or 14 per step plus 100 per terrain cost unit, with a heuristic of
        // 10 times the Manhattan distance. The result is pathResult 1 with the path in pathBuffer,
        // or 2 when no path exists; pathCost sums the plain terrain costs along the path.
        int fromX = unit.tileX;
        int fromY = unit.tileY;
        targetX = tx;
        targetY = ty;
        pathResult = 0;
        int nodeCount = 0;
        pathLength = 0;
        pathCost = 0;
        // Searching for the unit's own cell succeeds at once with an empty path.
        if (fromX == tx && fromY == ty) {
            pathResult = 1;
            return;
        }
        // Markers are reset well before the stamp can overflow.
        if (pathStamp > 1000000) {
            for (int x = 0; x < mapW; x++) {
                for (int y = 0; y < mapH; y++)
                    closedStamp[x][y] = 0;
            }
            pathStamp = 10;
        }
        pathStamp += 2;
        int openVal = pathStamp - 1;
        gCost[fromX][fromY] = 0;
        int heapSize = 1;
        openHeap[1] = 1;
        nodeX[1] = fromX;
        nodeY[1] = fromY;
        // Each round pops the cheapest open node, closes it and expands its six neighbours.
        while (true) {
            if (heapSize == 0) {
                pathResult = 2;
                break;
            }
            // The root is popped by moving the last heap entry to the top.
            int cx = nodeX[openHeap[1]];
            int cy = nodeY[openHeap[1]];
            closedStamp[cx][cy] = pathStamp;
            heapSize--;
            openHeap[1] = openHeap[heapSize + 1];
            int cnode = 1;
            // Sift down: the root swaps with its cheaper child until neither child is cheaper.
            while (true) {
                int parent = cnode;
                if (2 * parent + 1 <= heapSize) {
                    if (fCost[openHeap[parent]] >= fCost[openHeap[2 * parent]])
                        cnode = 2 * parent;
                    if (fCost[openHeap[cnode]] >= fCost[openHeap[2 * parent + 1]])
                        cnode = 2 * parent + 1;
                } else if (2 * parent <= heapSize && fCost[openHeap[parent]] >= fCost[openHeap[2 * parent]]) {
                    cnode = 2 * parent;
                }
                if (parent == cnode)
                    break;
                int swap = openHeap[parent];
                openHeap[parent] = openHeap[cnode];
                openHeap[cnode] = swap;
            }
            // Neighbour offsets depend on the column's parity, matching the staggered layout.
            for (int k = 0; k < 12; k += 2) {
                int nx = cx + neighborOffsets[cx & 1][k];
                int ny = cy + neighborOffsets[cx & 1][k + 1];
                // Neighbours off the map, already closed, or refused by canEnterTile are skipped.
                if (nx != -1 && ny != -1 && nx != mapW && ny != mapH && closedStamp[nx][ny] != pathStamp
                        && canEnterTile(unit, nx, ny)) {
                    if (closedStamp[nx][ny] != openVal) {
                        nodeCount++;
                        int pos = heapSize + 1;
                        openHeap[pos] = nodeCount;
                        nodeX[nodeCount] = nx;
                        nodeY[nodeCount] = ny;
                        // A step that changes both x and y by one costs 10, any other step 14.
                        int cost;
                        if (Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1)
                            cost = 10;
                        else
                            cost = 14;
                        cost += getTileCost(unit, nx, ny) * 100;
                        gCost[nx][ny] = gCost[cx][cy] + cost;
                        // The heuristic is stored per node, so a later cost change keeps it.
                        hCost[openHeap[pos]] = 10 * (Math.abs(nx - tx) + Math.abs(ny - ty));
                        fCost[openHeap[pos]] = gCost[nx][ny] + hCost[openHeap[pos]];
                        parentX[nx][ny] = cx;
                        parentY[nx][ny] = cy;
                        // Sift up; using <= lets a new node rise above equal-cost ones.
                        for (; pos != 1 && fCost[openHeap[pos]] <= fCost[openHeap[pos / 2]]; pos /= 2) {
                            int swap = openHeap[pos / 2];
                            openHeap[pos / 2] = openHeap[pos];
                            openHeap[pos] = swap;
                        }
                        heapSize++;
                        closedStamp[nx][ny] = openVal;
                    } else {
                        // An already open cell is re-parented when this route is cheaper, and its
                        // heap entry is found by a linear search and moved up.
                        int cost;
                        if (Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1)
                            cost = 10;
                        else
                            cost = 14;
                        cost += getTileCost(unit, nx, ny) * 100;
                        int newg = gCost[cx][cy] + cost;
                        if (newg < gCost[nx][ny]) {
                            parentX[nx][ny] = cx;
                            parentY[nx][ny] = cy;
                            gCost[nx][ny] = newg;
                            for (int entry = 1; entry <= heapSize; entry++) {
                                if (nodeX[openHeap[entry]] == nx && nodeY[openHeap[entry]] == ny) {
                                    fCost[openHeap[entry]] = gCost[nx][ny] + hCost[openHeap[entry]];
                                    for (int pos = entry; pos != 1 && fCost[openHeap[pos]] < fCost[openHeap[pos / 2]]; pos /= 2) {
                                        int swap = openHeap[pos / 2];
                                        openHeap[pos / 2] = openHeap[pos];
                                        openHeap[pos] = swap;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The search stops as soon as the target is opened, not when it is closed, so the
            // route found is not always the cheapest.
            if (closedStamp[tx][ty] == openVal) {
                pathResult = 1;
                break;
            }
        }
        // The path is walked back through the parent links twice: first to count the steps, then
        // to fill pathBuffer from the end.
        if (pathResult == 1) {
            int px = tx;
            int py = ty;
            do {
                int nextX = parentX[px][py];
                py = parentY[px][py];
                px = nextX;
                pathLength++;
            } while (px != fromX || py != fromY);
            int x1 = tx;
            int y1 = ty;
            int index = pathLength * 2;
            do {
                index -= 2;
                pathBuffer[index] = x1;
                pathBuffer[index + 1] = y1;
                pathCost += getTileCost(unit, x1, y1);
                int x2 = parentX[x1][y1];
                y1 = parentY[x1][y1];
                x1 = x2;
            } while (x1 != fromX || y1 != fromY);
            // An attack target's cell is not charged, so moving next to an enemy and attacking
            // costs only the cells before it.
            if (getUnitAt(tx, ty, unit.team ^ 1) != null)
                pathCost -= getTileCost(unit, tx, ty);
        }
        // Clears the target so canEnterTile outside a search treats no cell as the target.
        targetX = -1;
        targetY = -1;
    }

    // Track the secret key sequence that unlocks all levels
    public void updateCheat() {
        // A matching key sets its bit and advances; any other nonzero key restarts the sequence.
        if (lastKey == cheatCode[cheatIndex]) {
            cheatMask |= 1 << cheatIndex;
            cheatIndex++;
        } else if (lastKey != 0) {
            cheatMask = 0;
            cheatIndex = 0;
        }
        // After all six keys every level is listed in the menu, furthestLevel is raised to 8, and
        // progress is saved.
        if (cheatMask == 63) {
            cheatActivated = true;
            if (vibrateFlags[0])
                Display.getDisplay(this).vibrate(100);
            cheatMask = 0;
            cheatIndex = 0;
            furthestLevel = 8;
            pendingMode = saveGame(1, true);
        }
        lastKey = 0;
    }

    /**
     * Static accessor for savedScreen, the target remembered by gotoScreenChained.
     */
    public static int getSavedScreen(Strategy2 strategy2) {
        return strategy2.savedScreen;
    }

    /**
     * Static setter for chained; returns the value set.
     */
    public static boolean setChained(Strategy2 strategy2, boolean flag) {
        strategy2.chained = flag;
        return flag;
    }

    /**
     * Static setter for savedScreen; returns the value set.
     */
    public static int setSavedScreen(Strategy2 strategy2, int screenId) {
        strategy2.savedScreen = screenId;
        return screenId;
    }

    public void startApp() {
        resumeGame();
    }

    /**
     * Registers the MIDlet with Screens as its owner.
     */
    public Strategy2() {
        Screens.owner = this;
    }
}
