/*
 * Runs a whole side-scrolling stealth game on one Canvas. The constructor starts a thread that
 * calls init and then repaints about every 75 ms until gameState becomes -1. Each paint turns the
 * held-key mask into newly pressed keys and calls drawCurrentState, which both draws and advances
 * whichever screen gameState names; stateTimer is that screen's shared counter, and -1 usually
 * asks for first-frame setup. Resources come from packed archives: openArchive parses a header
 * into shared static tables, and readResource reads one entry of whichever archive was opened
 * last. A level is built by loadLevel and spawnLevelActors into a 64-slot actor array, then run
 * each in-game frame by updateActors followed by drawWorld. Settings and progress are kept in a
 * record store by persistSettings.
 */
import com.sprintpcs.media.Clip;
import com.sprintpcs.media.Player;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the drawing surface and the game loop: Runnable for the frame thread, and
 * CommandListener so that soft-key commands reach the same key mask as hardware keys.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set by init; level loading, spawning and the death screen reach the running canvas through
     * it.
     */
    public static GameCanvas instance;

    /**
     * Menu ids passed to drawMenu; each picks a label range, a row count and its own back and
     * select handling.
     */
    private static final int MAIN_MENU = 0;
    private static final int PAUSE_MENU = 1;
    private static final int DIFFICULTY_MENU = 2;

    /**
     * Values of gameState dispatched by drawCurrentState. The death screen uses the bare value 11,
     * and -1 ends the loop in run.
     */
    private static final int STATE_SPLASH = 1;
    private static final int STATE_MISSION_SELECT = 5;
    private static final int STATE_BRIEFING = 8; // Pre-mission briefing
    private static final int STATE_HELP = 13;    // How to play screen
    private static final int STATE_DIFFICULTY = 12;
    private static final int STATE_IN_GAME = 0;
    private static final int STATE_TRIGGER_VIEW = 14;
    private static final int STATE_PAUSE = 16;
    private static final int STATE_CREDITS = 7;  // Credits screen
    private static final int STATE_LOADING = 3;
    private static final int STATE_LEVEL_START = 2;
    private static final int STATE_MAIN_MENU = 4;
    private static final int STATE_MISSION_RESULT = 10;

    /**
     * Starts at -1, but init sets STATE_SPLASH before run first tests the loop condition; any
     * later return to -1 (both Quit entries) ends the loop and destroys the MIDlet.
     */
    public static int gameState = -1;

    /**
     * Set by pause and cleared by resume; while it is true, run skips repaints and paint returns
     * at once.
     */
    public static boolean paused = false;

    /**
     * drawMenu measures the highlighted label with it, to centre the label and step its characters
     * one by one.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * One row per help page: {first text index, line count}. Page 0 draws getText(33) to
     * getText(40), whose first line is the page title.
     */
    public static final int[][] helpPages = {{33, 8}, {41, 6}, {47, 7}, {54, 7}};

    // Offsets into the text string (see getText()).
    public static final int[] textOffsets = {
            0, 8, 18, 22, 26, 31, 36, 43, 50, 56, 73, 87, 101, 108, 113, 118,
            128, 142, 155, 163, 178, 194, 214, 223, 238, 252, 266, 286, 303,
            325, 335, 358, 381, 401, 411, 427, 442, 464, 482, 489, 503,
            511, 518, 539, 556, 566, 587, 601, 607, 619, 628, 646, 661, 676,
            695, 699, 717, 728, 745, 764, 783, 788, 798, 806, 817, 822,
            834, 840, 849, 860, 864, 876, 885, 894, 903, 912, 921, 930, 934,
            940, 944, 954, 971, 988, 1006, 1006, 1019, 1028, 1038, 1056, 1071,
            1090, 1090, 1100, 1105, 1117, 1137, 1154, 1173, 1173, 1186, 1196,
            1208, 1224, 1242, 1253, 1253, 1267, 1277, 1291, 1309, 1322, 1342,
            1342, 1353, 1367, 1381, 1391, 1409, 1429, 1440, 1452, 1464, 1478,
            1493, 1507, 1516, 1525, 1539, 1539
    };


    /**
     * The master string containing all the game's text
     * (menu labels, briefings, etc.). Individual strings are carved out
     * using textOffsets.
     */
    public static String getText(int index) {
        // String i runs from textOffsets[i] up to textOffsets[i + 1], so i must be below
        // textOffsets.length - 1. Equal neighbours give an empty string: textOffsets[84] and [85]
        // are both 1006, so getText(84), mission 1's third objective line, is "".
        return ("ControlsLoading...GameOverPressFire!MissionClearedFailed" +
                "Alarms triggered:Bullets fired:Guards Killed:Agents:Time:Rank:" +
                "Shadow ManSwift & SilentBrute Soldier" +
                "Version Info & Support:www.mgco.example" +
                "support@mgco.example" +
                "\u00a9 Corvale\u00a9 Pixelcor 2004" +
                "\u00a9 2004 CorvaleInteractivity.All Rights Reserved." +
                "Splinter Cell andCorvale are trademarksof CorvaleInteractivity in the USand/or other countries." +
                "\u00a9 2004 Pixelcor S.A." +
                "ACROBATICSPress Left/Rightor 4/6 to move.Press Up or 2 to Jump.Press Down or 8 tocrouch.Press again tosuspend." +
                "STEALTHWhen the stealth iconis bright, Sam isinvisible.Press Up or 2 on darkniche to hide." +
                "ACTIONPress 5 or Mto shoot.You can also shootwhile crouched.Press 5 or M toactivate computers." +
                "MENUPress left softkeyto open theobjectives  menu.Press right softkeyto open the in-gamemenu." +
                "Start GameControlsSound is OnAboutSound is OffResumeMain MenuSound is OnQuitSound is Off" +
                "Mission 1Mission 2Mission 3Mission 4Mission 5Mission 6EasyNormalHard" +
                "USA 2:04AMMinistry's Sewers[  ] Meet contact[  ] Reach parkingConsider the job done." +
                "USA 2:22AMMinistry's Parking[  ] Steal pass[  ] Enter buildingAlmost tooeasy!" +
                "G.Rep 6:56PMCaspian Oil Refinery[  ] Meet  Wilkes[  ] Reach platformSerious task,this time!" +
                "G.Rep 7:24PMPlatform Section[  ] Hack computer[  ] EscapeI've got a badfeeling..." +
                "Siberia 5:49AMSeveronickel Site [  ] Find key[  ] Find laboratoryLocked and loaded ! Over!" +
                "Siberia 6:22AMSecret Lab[  ] Find suitcase[  ] Copy Hard Drive[  ] EscapeShadow is myonly friend!" +
                "Good job, Sam.CONGRATULATIONSAll objectiveshave beenachieved.Piece of cake.")
                .substring(textOffsets[index], textOffsets[index + 1]);
    }

    /**
     * Gets the length of a string from the text buffer
     * containing all the game's static text (menu items, mission
     * briefings, objectives, etc.).
     *
     * @param i the index of the text string
     * @return the length of the string at index i
     */
    public static int getTextLength(int i) {
        // Zero for the empty entries. The briefing and the objective triggers test this to find
        // missions with fewer lines.
        return textOffsets[i + 1] - textOffsets[i];
    }


    /**
     * Soft-key labels chosen by index in setCommands. In game, setCommands(7, 6) puts Briefing on
     * the left and Menu on the right; index 0 is a blank label for screens with nothing to offer.
     */
    public static final Command[] commands = {
            new Command("", Command.SCREEN, 1),
            new Command("Select", Command.SCREEN, 1),
            new Command("Exit", Command.SCREEN, 1),
            new Command("Back", Command.SCREEN, 1),
            new Command("Next", Command.SCREEN, 1),
            new Command("Prev", Command.SCREEN, 1),
            new Command("Menu", Command.SCREEN, 1),
            new Command("Briefing", Command.SCREEN, 1),
            new Command("Continue", Command.SCREEN, 1)
    };

    /**
     * commandAction compares the incoming Command with these two fields to decide which soft-key
     * bit to set.
     */
    public static Command leftCommand = null;
    public static Command rightCommand = null;

    /**
     * Replaces the two soft key commands.
     *
     * @param left  index of the left command
     * @param right index of the right command
     */
    public void setCommands(int left, int right) {
        // The old pair is removed first so that at most two commands stay attached to the canvas.
        if (rightCommand != null)
            removeCommand(rightCommand);
        if (leftCommand != null)
            removeCommand(leftCommand);

        // With equal indexes, such as setCommands(0, 0), both fields hold the same Command, and
        // commandAction's first test makes it act as the left key.
        leftCommand = commands[left];
        rightCommand = commands[right];

        addCommand(leftCommand);
        addCommand(rightCommand);
    }

    public static long startTime = 0;
    public static long tickTime = 0;

    /**
     * In the credits, true makes the next frame clear and redraw the page; the about page sets it
     * false so that it stays on screen without being redrawn.
     */
    public static boolean showingText;


    /**
     * Private copies of the /p image archive made by init. They are kept because every later
     * openArchive call replaces resourceBuffer, offsets and sizes.
     */
    public static byte[] imageData = null;
    public static int[] imageOffsets = null;
    public static int[] imageSizes = null;

    /**
     * Loads an image from the image resource archive (/p).
     *
     * @param imageId the 1-based index of the image
     * @return the image
     */
    public static Image loadImage(int imageId) {
        // Decodes a new Image on each call, so callers that draw every frame cache the result
        // (titleImage, hudIcon, hudImage). Id 21 reads imageOffsets[20].
        return Image.createImage(imageData, imageOffsets[imageId - 1], imageSizes[imageId - 1]);
    }

    /**
     * Shared state of the last opened archive. readResource depends on it, so whichever archive
     * was opened most recently decides what readResource returns.
     */
    public static String resourcePath;
    public static int nResources;
    public static int[] offsets;
    public static int dataOffset;
    public static int[] sizes;
    public static byte[] resourceBuffer;

    /**
     * Open file container.
     *
     * @param path     file path in the resource archive
     * @param loadData automatically read data from the element if true
     * @return false if the resource does not exist
     */
    public static boolean openArchive(String path, boolean loadData) {

        // Header layout: a 2-byte little-endian entry count n, then n 4-byte little-endian offsets
        // measured from the end of the header. The data block's length is the last offset, so each
        // entry's size is the gap to the next offset.
        InputStream is = path.getClass().getResourceAsStream(path);
        resourcePath = path; //For opening the stream again from any reference
        // Dropping the previous buffer before the garbage collection below lets its memory be
        // reclaimed before the next archive is read.
        resourceBuffer = null;

        System.gc();

        // When the resource is absent, the path is already recorded but nResources, offsets and
        // sizes keep the previous archive's values.
        if (is == null)
            return false;

        try {
            // Two bytes combined low byte first: bytes 0x05 then 0x01 give 261 entries.
            nResources = is.read() & 0xFF;
            nResources += (is.read() & 0xFF) << 8;

            // Header size in bytes: with 3 entries the data starts at byte 2 + 12 = 14.
            dataOffset = 2 + 4 * nResources;

            offsets = new int[nResources];
            sizes = new int[nResources];

            for (int i = 0; i < nResources; i++) {
                offsets[i] = is.read() & 0xFF;
                offsets[i] += (is.read() & 0xFF) << 8;
                offsets[i] += (is.read() & 0xFF) << 16;
                offsets[i] += (is.read() & 0xFF) << 24;

                // Sizes lag one step behind the offsets, because an entry's length is known only
                // once the next offset has been read.
                if (i != 0)
                    sizes[i - 1] = offsets[i] - offsets[i - 1];
            }

        } catch (Exception e) {
        }


        // Only /p is opened this way in init. /m, /s and /l read just the header, and their
        // entries are fetched later through readResource.
        if (loadData == true) {
            try {
                // The whole data block, its size is the last offset
                resourceBuffer = new byte[offsets[nResources - 1]];
                // The stream now stands right after the header, so the buffer's byte 0 is the data
                // block's start, the point the offsets are measured from.
                is.read(resourceBuffer);
            } catch (Exception e) {
            }
        }


        try {
            is.close();
        } catch (Exception e) {
        }

        is = null;
        System.gc();

        // Returns true once the stream has opened, whether or not the header and data were read in
        // full.
        return true;
    }


    /**
     * Read element.
     * Uses substructure reference information to read data from the file.
     *
     * @param i element index
     * @return bytes of the element
     */
    public static byte[] readResource(int i) {
        // Out-of-range indexes return null before the stream is opened. loadTileData dereferences
        // its argument at once, so a null from this method does not get past it.
        if (i < 0 || i >= nResources)
            return null;

        InputStream is = null;
        byte[] data = null;

        try {
            is = resourcePath.getClass().getResourceAsStream(resourcePath);
            // Opens a fresh stream for each read and skips the header plus the entry's offset.
            // With dataOffset 14 and offsets[1] = 100, reading starts at byte 114.
            is.skip(offsets[i] + dataOffset);
            data = new byte[sizes[i]];
            is.read(data);
        } catch (Exception e) {
        }

        try {
            is.close();
        } catch (Exception e) {
        }

        is = null;
        return data;
    }

    /**
     * Runs on the game thread before the frame loop, so every repaint here is forced with
     * serviceRepaints. The order matters: /p is loaded and copied first, /m, /s and /l then
     * replace the shared archive tables, and /l is left open because loadLevel reads its entries
     * later.
     */
    public void init() {
        // Load the image data into memory
        openArchive("/p", true);

        // Copies are needed because every later openArchive call replaces resourceBuffer, offsets
        // and sizes. loadImage reads only these copies, so images from /p stay reachable after /m,
        // /s and /l are opened. imageOffsets holds each entry's start offset and imageSizes its
        // byte length, as createImage(byte[], offset, length) expects.
        imageData = new byte[resourceBuffer.length];
        // The copies are sized from the arrays just filled by opening /p.
        imageOffsets = new int[offsets.length];
        imageSizes = new int[sizes.length];

        System.arraycopy(resourceBuffer, 0, imageData, 0, imageData.length);
        System.arraycopy(offsets, 0, imageOffsets, 0, imageOffsets.length);
        System.arraycopy(sizes, 0, imageSizes, 0, imageSizes.length);

        // Index 10 holds the chosen difficulty. Indexes 0 to 5 record, per mission, the highest
        // difficulty cleared plus one.
        progress = new byte[14];


        // The splash branch of drawCurrentState draws splashImage, the legal text or the title,
        // depending on what is currently set.
        gameState = STATE_SPLASH;

        instance = this;
        paused = false;

        inMission = false;

        selectedMission = 0;

        frameCounter = 0;
        // The splash state advances its timer only when stateTimer is above -1, so -1 holds the
        // screen still during loading.
        stateTimer = -1;

        menuIndex = 0;
        // Difficulty 0 is Easy, 1 Normal and 2 Hard, matching the row order of the difficulty
        // menu. unlockedDifficulties 1 leaves only Easy selectable.
        difficulty = 1;

        unlockedDifficulties = 1;

        titleImage = null;
        hudIcon = null;

        splashImage = loadImage(21);

        // Draw the splash to the screen, then wait for 3 seconds
        repaint();
        // Paints the splash synchronously, before the three-second sleep blocks this thread.
        serviceRepaints();
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }
        // Clearing the image stops the splash branch from drawing it again over the legal text.
        splashImage = null;
        System.gc();

        // Set state timer to show the legal text first
        stateTimer = -2;

        repaint();
        serviceRepaints();

        try {
            // The tile sheet is a plain image resource outside the archives. If it fails to load,
            // tileSheet stays null.
            tileSheet = Image.createImage("/t");
        } catch (Exception e) {

        }

        // Opens /m, which replaces the header tables that /p filled; this is why the image copies
        // were taken above.
        loadMusic();

        objectiveFlags = new boolean[3];

        for (int i = 0; i < 3; i++)
            objectiveFlags[i] = false;

        // Load saved options
        persistSettings(false);

        // Time spent from here to the end of loading is subtracted from the three seconds the
        // legal text stays on screen.
        loadTime = System.currentTimeMillis();

        // Sprite frames 0 to 17 are preloaded while /s is the open archive.
        openArchive("/s", true);

        // preload player sprites
        SpriteFrame.initRange(0, 17);
        for (int i = 0; i < 18; i++)
            SpriteFrame.preload(i);

        // Read the level archive's header
        openArchive("/l", false);

        // Create a player instance
        player = new Player2();
        // Created after /l is opened, and reused for every level; loadLevel re-parents it to each
        // new camera actor.
        player.initState();

        loadTime = System.currentTimeMillis() - loadTime;

        // For example, loading that took 1200 ms leaves an 1800 ms sleep. Loading longer than 3000
        // ms skips the wait.
        if (3000 - loadTime > 0) {
            try {
                Thread.sleep(3000 - loadTime);
            } catch (Exception e) {
            }
        }

        // With -1 the splash branch draws the title at y 50 and holds still. Setting 0 afterwards
        // starts the scroll: y = 46 - 4 * stateTimer reaches 6 at 10, the same y the main menu
        // uses for the title, and at 11 the state changes to the main menu.
        stateTimer = -1;
        titleImage = loadImage(24);

        repaint();
        serviceRepaints();

        stateTimer = 0;
    }


    /**
     * Sized and zeroed in init and updated on the mission result screen. Only index 10 is read
     * back, by the difficulty menu.
     */
    public byte[] progress;

    /**
     * Highest mission number cleared for each difficulty, 0 to 6. It is saved as record bytes 1 to
     * 3 and limits which missions can be selected.
     */
    public byte[] bestMission = new byte[3];
    public byte difficulty;
    public byte unlockedDifficulties;
    /**
     * Cursor row in the menus. The mission select screen also uses it as the index of the centred
     * mission.
     */
    public byte menuIndex;
    public Image titleImage;
    public Image splashImage;
    public Image hudIcon;
    /**
     * One flag per objective, set by triggers 501 to 503. Trigger 500 ends the mission only when
     * all three are true.
     */
    public boolean[] objectiveFlags;
    public boolean inMission;
    /**
     * Parent of the level's actors. renderMap stores the clamped scroll in its x and y, both in
     * 24.8 fixed point and never above 0.
     */
    public Actor cameraActor;
    /**
     * Mission to load in STATE_LOADING. Values 1 to 6 load a level; any other value, such as 7
     * after mission 6, ends the campaign.
     */
    public int selectedMission;
    public Player2 player;
    /**
     * Holds the frame's start time and is then overwritten with the frame's duration.
     */
    public long frameStart;
    public long loadTime;

    /**
     * missionSeconds adds whole seconds each time play stops (pause, briefing, result), and
     * missionStartTime restarts the clock each time play resumes.
     */
    public long missionStartTime;
    public long missionSeconds;
    public int currentMission;

    /**
     * Triples of {sweep angle in degrees, x, y} for the dots drawRadar shows behind its sweep.
     */
    public static final int[] radarMarkers = {
            40, 30, 50,
            197, 0, 68,
            265, 20, 90,
            287, 30, 80
    };

    // Input handling
    public static int pressedKeys = 0;
    /**
     * The key mask seen by the previous paint. pressedKeys keeps only bits that are new since
     * then, so a held key counts as pressed for one frame.
     */
    public static int lastKeys = 0;

    /**
     * Menu counter. Used for animation timing in menu and other stuff...
     */
    public int stateTimer;
    /**
     * Shared by several screens: drawRadar turns it into the sweep angle, the credits use it as
     * the page index, and the trigger view uses it for blinking.
     */
    public int frameCounter;

    /**
     * Set by handleTrigger when a door or lift is triggered. In game, either one being non-null
     * switches to the trigger view on that frame.
     */
    public Actor openedDoor = null;
    public Actor movingLift = null;

    /**
     * Bits of the keys currently held, set and cleared by keyPressed and keyReleased through
     * keyToMask.
     */
    public int keyMask;

    /**
     * Each value listed here and in blocksSight has low six bits 0x28, the form loadTileData gives
     * every non-zero tile flag; for example, 552 = 0x200 | 0x28.
     */
    public static boolean isWallTile(int i) {
        if (i == 552) return true;
        if (i == 680) return true;
        if (i == 808) return true;
        return false;
    }

    public static boolean blocksSight(int i) {
        if (i == 552) return true;
        if (i == 680) return true;
        if (i == 872) return true;
        if (i == 808) return true;
        if (i == 1000) return true;
        if (i == 616) return true;
        return false;
    }

    /**
     * Actors of the current level.
     */
    public Actor[] actors;
    /**
     * Up to five on-screen actors with tag bit 1, collected again by each renderMap call.
     */
    public Actor[] nearbyActors;

    public int tileWidth;
    public int tileHeight;
    public int tileFlagCount;
    public short[] tileFlags;
    public int mapWidth;
    public int mapHeight;
    /**
     * renderMap and loadLevel reset it to 0, and drawWorld subtracts it when placing the map
     * buffer.
     */
    public int scrollY;
    public short[] tileMap;
    public Image tileSheet;
    public Image mapBuffer;
    public Image backgroundImage;
    /**
     * Raw spawn entries for the level, kept so that spawnLevelActors can rebuild the actors after
     * a death.
     */
    public byte[] levelScript;

    /**
     * Six per-level counters. Trigger 400 raises index 3. The result screen shows indexes 3, 0, 1
     * and 4 in its four rows, and the death screen tests index 4 on Hard.
     */
    public static short[] playerStats;

    /**
     * Player flags restored on respawn, in place of the flags computed from the spawn entry.
     */
    public int savedPlayerFlags;

    /**
     * Checkpoint position in 24.8 fixed point. Both being -1 means no checkpoint, so the next
     * spawn takes the position from the script.
     */
    public int savedX;
    public int savedY;
    public short[] savedStats;
    /**
     * Door and lift records for the level; spawnLevelActors copies a stored door state back onto
     * the door actor with the same id.
     */
    public short[] liftStates;
    public short[] doorStates;
    public boolean[] savedObjectiveFlags;

    /**
     * Mission number of the briefing text. STATE_LOADING raises it past 6 to 7 after the last
     * mission, which makes the briefing show the seven closing strings that follow mission 6's.
     */
    public byte levelIndex;

    public Image hudImage;


    // Constructor: set screen as current Display and start making the game
    public GameCanvas() {
        // The thread it starts runs init and then the frame loop, so all loading happens off the
        // constructor's caller.
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setCommandListener(this);
    }

    /**
     * Called when the MIDlet is activated by the
     * AMS.
     */
    public void resume() {
        // Only a real pause is undone. The mission clock restarts because pause has already added
        // the elapsed time to missionSeconds.
        if (paused == true) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);

            // Update the start time so that we can calculate
            // how fast the user completed the mission
            missionStartTime = System.currentTimeMillis();
        }
        repaint();
    }

    /**
     * Called when the MIDlet is paused (i.e. hidden)
     * by the AMS.
     */
    public void pause() {
        // If the current state is in game, switch
        // to the mission briefing.
        if (gameState == STATE_IN_GAME) {
            // A game interrupted mid-mission comes back on the briefing, and stateTimer -1 below
            // makes the briefing redraw its full text when painting resumes.
            gameState = STATE_BRIEFING;

            // Update the mission time so that we can calculate
            // how fast the mission was completed
            missionSeconds += (System.currentTimeMillis() - missionStartTime) / 1000;
        }

        stateTimer = -1;

        paused = true;
    }

    // Game thread
    public void run() {
        // Target frame length in milliseconds, about 13 frames per second.
        int framePeriod = 75;
        init();

        // Leaves the loop once a Quit entry sets gameState to -1; the MIDlet is then destroyed.
        while (gameState != -1) {
            frameStart = System.currentTimeMillis();
            if (!paused) {
                repaint();
                serviceRepaints();
            }

            // Set a pace for the game
            try {
                // framePeriod is in milliseconds. A frame that took 20 ms sleeps 55 ms. One that
                // took 72 ms or longer leaves under 5 ms and only yields, which also keeps a
                // negative time away from Thread.sleep.
                frameStart = System.currentTimeMillis() - frameStart;
                // framePeriod is in milliseconds. A frame that took 20 ms
                // sleeps 55 ms. One that took 72 ms or longer leaves under 5 ms and only yields,
                // which also keeps a negative time away from Thread.sleep.
                if (framePeriod - frameStart < 5) {
                    Thread.yield();
                } else {
                    Thread.sleep(framePeriod - frameStart);
                }
            } catch (Exception e) {
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    public void paint(Graphics g) {

        // Returning here also skips the key-edge update, so presses made while paused are seen
        // against the mask of the last drawn frame.
        if (paused)
            return;

        // With '5' (0x20) newly held and lastKeys 0, pressedKeys is 0x20 on this frame and 0 on
        // later frames while the key stays down.
        pressedKeys = ~lastKeys & keyMask;
        lastKeys = keyMask;

        try {
            // Any exception thrown while a state draws is caught here, so the frame loop keeps
            // running.
            drawCurrentState(g);
        } catch (Exception e) {
        }

        // Blank one pixel row on the side the status bar is not on
        if ((gameState == STATE_IN_GAME || gameState == STATE_TRIGGER_VIEW) && fadeCounter == 0) {
            g.setColor(0x000000);
            // The display is handled as 131 rows; row 130 or row 0 is blanked, on the side away
            // from the status bar.
            g.setClip(0, 0, 131, 131);
            if (radarAtTop == true)
                g.fillRect(0, 130, 131, 1);
            else
                g.fillRect(0, 0, 131, 1);
        }

        // Soft-key commands arrive through commandAction as keyPressed with no matching
        // keyReleased. Bits 17 and 18 are therefore dropped after the frame that saw them;
        // otherwise they would stay held. A command that arrives while a frame is drawn waits
        // for the next one.
        clearTransientKeys();
    }

    public void keyPressed(int k) {
        // Unmapped keys give mask 0 and change nothing.
        int mask = keyToMask(k);
        keyMask |= mask;
    }

    public void keyReleased(int k) {
        int mask = keyToMask(k);
        keyMask &= ~mask;
    }

    /**
     * Maps a key to its equivalent bit mask.
     */
    public int keyToMask(int k) {
        // Number keys '0' to '9' (codes 48 to 57) take bits 0 to 9, '*' bit 10 and '#' bit 11, and
        // the negative codes take bits 12 to 20. The screens test groups: 0x1004 is bit 12 or '2'
        // (up), 0x8100 is bit 15 or '8' (down), 0x122000 is bits 13, 17 and 20 (back), and 0x54020
        // is bits 5, 14, 16 and 18 (select).
        switch (k) {
            case -5:
                return 1 << 16;
            case -7:
                return 1 << 17;
            case -6:
                return 1 << 18;
            case -1:
                return 1 << 12;
            case -2:
                return 1 << 15;
            case -3:
                return 1 << 13;
            case -4:
                return 1 << 14;
            case -8:
                return 1 << 20;
            case 48:
                return 1 << 0;
            case 49:
                return 1 << 1;
            case 50:
                return 1 << 2;
            case 51:
                return 1 << 3;
            case 52:
                return 1 << 4;
            case 53:
                return 1 << 5;
            case 54:
                return 1 << 6;
            case 55:
                return 1 << 7;
            case 56:
                return 1 << 8;
            case 57:
                return 1 << 9;
            case 42:
                return 1 << 10;
            case 35:
                return 1 << 11;
            default:
                return 0;
        }
    }

    /**
     * Loads tile data in to the Level's tile map
     * and sets the level and tile dimensions.
     *
     * @param data tile data
     */
    public boolean loadTileData(byte[] data)    // data given is a portion of map resource
    {
        // Layout: byte 0 tile width, byte 1 tile height, bytes 2-3 and 4-5 the map's width and
        // height little-endian, byte 6 the palette size, then one 2-byte id per palette entry,
        // then one palette index byte per cell, row by row.
        int tileTotal;
        int uniqueTileCount;
        int palettePtr = 0;
        int dataPtr = 0;
        // renderMap draws into this 128x128 buffer, and drawWorld copies it to the screen.
        mapBuffer = Image.createImage(128, 128);

        // Get tile dimensions
        tileWidth = data[0] & 0xFF;
        tileHeight = data[1] & 0xFF;

        mapWidth = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8);
        mapHeight = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);

        uniqueTileCount = data[6] & 0xFF;

        dataPtr = 7; // jump to beginning of palette block

        // Cell count. A 40 by 20 map needs 800 index bytes after the palette.
        tileTotal = mapWidth * mapHeight;

        int[] uniqueTileIDs = new int[uniqueTileCount];

        // Clears a hint left over from the previous level.
        showHint = false;

        // Load the palette
        for (int i = 0; i < uniqueTileCount; i++) {
            uniqueTileIDs[i] = data[dataPtr++] & 0xFF;
            uniqueTileIDs[i] += (data[dataPtr++] & 0xFF) << 8;
        }

        // Load the mapTiles into the level
        tileMap = new short[tileTotal];

        for (int i = 0; i < tileTotal; i++) {
            // The palette stores ids as 16 bits, so an id of 0xFFFF becomes -1 as a short.
            // renderMap skips -1 cells, and getTile reports any negative id as 0.
            tileMap[i] = (short) uniqueTileIDs[data[dataPtr++] & 0xFF];
        }

        data = null;
        uniqueTileIDs = null;

        System.gc();

        // loadLevel clears tileFlags first, so each level reads entry 12 of the level archive
        // again.
        if (tileFlags == null) {
            data = readResource(12);

            // Flag count in 2 bytes, then 2 bytes per flag
            tileFlagCount = (data[0] & 0xFF);
            tileFlagCount += (data[1] & 0xFF) << 8;

            tileFlags = new short[tileFlagCount];
            for (int offset = 0, i = 0; offset < tileFlagCount; offset++) {
                tileFlags[offset] = (short) ((data[i + 2] & 0xFF));
                tileFlags[offset] += ((data[i + 1 + 2] & 0xFF) << 8);
                i += 2;
            }

            // Normalize the tile flags
            for (int i = 0; i < tileFlagCount; i++) {
                // Raw values below 21 become 0, no flags. A short with bit 15 set is negative and
                // is cleared the same way. Other values keep bits 6 to 15 and get 0x28 in the low
                // bits: 0x0215 becomes 0x0228, which is 552.
                if (tileFlags[i] < 21) {
                    tileFlags[i] = 0;
                } else {
                    tileFlags[i] &= 0xFFC0;
                    tileFlags[i] |= 0x28;
                }
            }
        }

        data = null;
        System.gc();
        return true;
    }

    /**
     * Render the tiles with scrolling.
     *
     * @param x X coordinate in 24.8 fixed-point
     * @param y Y coordinate in 24.8 fixed-point
     */
    public void renderMap(int x, int y) {
        // x and y are the view's offset in 24.8 fixed point and are at most 0, so a view further
        // right or down has a more negative offset.
        scrollY = 0;

        if (x > 0)
            x = 0;

        // The view is 120 pixels wide. A map 40 tiles of 8 pixels wide (320 px) gives a limit of
        // -(200 << 8) = -51200.
        if (x < -((mapWidth * tileWidth - 120) << 8))
            x = -((mapWidth * tileWidth - 120) << 8);

        if (y > 0)
            y = 0;

        // Same clamp for height, against the 128-pixel view height.
        if (y < -((mapHeight * tileHeight - 128) << 8))
            y = -((mapHeight * tileHeight - 128) << 8);

        // 2048 is 8 pixels in 24.8, one tile, so x = -32768 (128 px) starts drawing at tile column
        // 16.
        int tileX0 = -(x / 2048);
        int tileY0 = -(y / 2048);

        Graphics g = mapBuffer.getGraphics();

        // Fill with background image
        if (backgroundImage != null) {
            g.setClip(0, 0, 128, 128);

            // The background is repeated across the buffer until the next copy would start at x
            // 127 or beyond.
            for (int xStep = 0; xStep < 127; xStep += backgroundImage.getWidth())
                g.drawImage(backgroundImage, xStep, 0, 0);
        }

        // Draw the visible 16x16 tiles
        for (int yy = 0; yy < 16; yy++) {
            for (int xx = 0; xx < 16; xx++) {
                if (tileMap[(tileX0 + xx) + (tileY0 + yy) * mapWidth] != -1) {
                    short tileid = tileMap[(tileX0 + xx) + (tileY0 + yy) * mapWidth];

                    // Buffer positions wrap at 128 pixels. Callers that round the view to
                    // 128-pixel pages keep tileX0 a multiple of 16, so tile 16 lands at 0 and tile
                    // 17 at 8.
                    int tileX = ((tileX0 + xx) << 3) & 0x7f;
                    int tileY = ((tileY0 + yy) << 3) & 0x7f;

                    g.setClip(tileX, tileY, tileWidth, tileHeight);

                    // low 4 bits of tileid select the column of the tile sheet, the rest the row
                    g.drawImage(tileSheet, tileX - (tileWidth * (tileid & 0x0F)), tileY - (tileWidth * (tileid >> 4)), 0);
                }
            }
        }
        g = null;
        // The clamped offset is stored on the camera actor, which the level's actors are parented
        // to.
        cameraActor.x = x;
        cameraActor.y = y;

        for (int i = 0; i < 5; i++)
            nearbyActors[i] = null;

        int count = 0;

        // collect the on-screen actors with tag bit 1
        for (int i = 0; i < 64 && count < 5; i++) {
            if (actors[i] == null)
                continue;
            // nearbyActors has five slots, so the first five on-screen actors with tag bit 1 are
            // collected and any others are left out.
            if (actors[i].isOnScreen() && (actors[i].tag & 1) != 0)
                nearbyActors[count++] = actors[i];
        }
    }

    /**
     * Gets the tile flags at (x, y).
     *
     * @param x the x coordinate in tile coordinates
     * @param y the y coordinate in tile coordinates
     * @return the flags at (x, y), 0 for an empty cell or -1 if out of bounds
     */
    public int getTile(int x, int y) {
        // Coordinates outside the map give -1.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
            return -1;

        short tileID = tileMap[x + y * mapWidth];

        // if tileid is less than 0, there was -1 in tile map
        if (tileID < 0)
            return 0;

        // Flags are indexed by the tile id that the palette produced, not by the cell's position.
        return tileFlags[tileID];
    }

    /**
     * Gets the tile flags at world (x, y).
     *
     * @param x the x coordinate in World coordinates
     * @param y the y coordinate in World coordinates
     * @return the flags at (x, y), 0 for an empty cell or -1 if out of bounds
     */
    public int getTileAtPixel(int x, int y) {
        // Each tile is 8 pixels: pixel (20, 9) is tile (2, 1). Arithmetic shift sends pixels -1 to
        // -8 to tile -1, which falls outside the map and gives -1.
        return getTile(x >> 3, y >> 3);
    }

    /**
     * Tries to add an Actor to the Actor list.
     *
     * @param actor     the Actor to add
     * @param addToTail true fills the Actor list from 63 to 0,
     *                  false fills it from 0 to 63
     * @return true if added, false if the list is full
     */
    public boolean addActor(Actor actor, boolean addToTail) {
        // Both searches take the first free slot in their direction; a full 64-slot list returns
        // false and leaves the actor out.
        if (addToTail) {
            for (int i = 63; i >= 0; i--) {
                if (actors[i] == null) {
                    actors[i] = actor;
                    return true;
                }
            }
            return false;
        } else {
            for (int i = 0; i < 64; i++) {
                if (actors[i] == null) {
                    actors[i] = actor;
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Removes an Actor from the Actor list.
     *
     * @param actor the Actor to remove
     */
    public void removeActor(Actor actor) {
        // Every slot holding the actor is cleared, so an actor stored twice is removed from both
        // slots.
        for (int i = 0; i < 64; i++)
            if (actors[i] == actor)
                actors[i] = null;

        System.gc();
    }


    /**
     * Loads a new level and sets the view.
     *
     * @param mission the mission to load
     */
    public void loadLevel(int mission) {
        // Each level gets a new camera actor as the parent of its actors and the holder of its
        // scroll position.
        cameraActor = new Actor((byte) 101);

        // the Actor list
        actors = new Actor[64];
        nearbyActors = new Actor[5];

        // clear tile stuff
        tileWidth = 0;
        tileHeight = 0;
        scrollY = 0;
        tileFlagCount = 0;
        tileFlags = null;
        mapWidth = 0;
        mapHeight = 0;

        levelIndex = (byte) mission;

        // Reset level
        playerStats = new short[6];
        // No checkpoint yet, so the player's first spawn takes the script position.
        savedX = -1;
        savedY = -1;

        // liftStates holds six triples and doorStates six (id, state) pairs. Door ids start at
        // -1, so no id in 100..199 matches before one is stored.
        liftStates = new short[18];
        doorStates = new short[12];
        savedStats = new short[6];
        savedObjectiveFlags = new boolean[3];

        // Every lift field starts at -1, and the loop below then resets each triple's third field
        // to 0.
        for (int i = 0; i < 18; i++)
            liftStates[i] = -1;

        for (int i = 0; i < 6; i++) {
            doorStates[i * 2 + 0] = -1;
            doorStates[i * 2 + 1] = 0;
            liftStates[i * 3 + 2] = 0;
        }

        instance.player.parent = cameraActor;
        instance.player.release();
        // spawnLevelActors sets the camera state back to 0 once all actors have been created.
        cameraActor.state = 31;

        // Entries 0 to 5 of the level archive are tile maps and 6 to 11 spawn scripts, one per
        // mission; mission 3 reads entries 2 and 8, and loadTileData reads entry 12 for the tile
        // flags. The level archive must be the open one.
        loadTileData(readResource(0 + mission - 1));

        // Only missions 3 and 4 have a background image behind the tiles.
        if (mission == 3 || mission == 4)
            backgroundImage = loadImage(26);

        levelScript = readResource(6 + mission - 1);

        System.gc();

        // Clear player stats
        for (int i = 0; i < 6; i++) {
            playerStats[i] = 0;
            savedStats[i] = 0;
        }

        // Needs levelScript and the cleared stats and checkpoint set up above.
        spawnLevelActors();
        instance.currentMission = mission;
    }

    /**
     * Removes the current level data from Memory.
     */
    public void unloadLevel() {
        // Each live actor is released before its slot is cleared.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null)
                    actors[i].release();

                actors[i] = null;
            }

            actors = null;
        }

        // Clear tile data
        tileFlags = null;
        tileMap = null;
        // hudImage is cleared here, so spawnLevelActors loads it again for the next level.
        hudImage = null;
        mapBuffer = null;
        levelScript = null;
        backgroundImage = null;

        liftStates = null;
        doorStates = null;
        savedObjectiveFlags = null;

        cameraActor = null;
        instance.player.parent = null;

        // Helps with memory
        System.gc();
    }

    /**
     * Draws the status bar at the given y position.
     */
    public void drawHud(Graphics g, int yPos) {
        // The bar is 11 rows tall and can sit partly off screen while it slides. For yPos -4, top
        // is 0 and bottom 7; a bar lying wholly outside rows 0 to 130 is not drawn.
        int top = yPos < 0 ? 0 : yPos;

        int bottom = yPos + 11 >= 131 ? 131 : yPos + 11;
        if (!(top < 131 && bottom >= 0))
            return;


        g.setClip(0, top, 128, bottom);
        g.drawImage(hudImage, 0, yPos, 0);

        // Draw the player's health
        switch (player.health) {
            // One segment per health point: red for 1, orange for 2, green for 3. Other values
            // draw no segments.
            case 1:
                g.setColor(255, 0, 0);
                g.fillRect(3, 6 + top, 10, 2);
                break;
            case 2:
                g.setColor(255, 128, 0);
                g.fillRect(3, 6 + top, 10, 2);
                g.fillRect(14, 6 + top, 10, 2);
                break;
            case 3:
                g.setColor(0, 255, 0);
                g.fillRect(3, 6 + top, 10, 2);
                g.fillRect(14, 6 + top, 10, 2);
                g.fillRect(25, 6 + top, 10, 2);
                break;
            default:
                break;
        }

        if (player.alarmTimer != 0) {
            g.setColor(255, 0, 0);
            // The alarm bar shrinks with the countdown: 155 gives 33 pixels and 78 gives 16.
            g.fillRect(42, 6 + top, (player.alarmTimer * 33) / 155, 2);
        }

        // Draw the player's stealth status
        switch (player.visibility) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Stealth dots go from bright (visibility 0 gives green 255) to dim (3 gives 63);
                // other values draw black.
                g.setColor(0, ((4 - player.visibility) << 6) - 1, 0);
                break;
            default:
                g.setColor(0, 0, 0);
        }
        // The three stealth dots, all drawn in the colour chosen above.
        g.fillRect(93, 7 + top, 2, 2);
        g.fillRect(97, 6 + top, 2, 2);
        g.fillRect(101, 7 + top, 2, 2);
    }

    /**
     * Status bar position, with the counters that slide it. fadeCounter counts 6 slide frames down
     * to 0, and overCount and belowCount require two steady frames before the bar moves.
     */
    public static boolean radarAtTop = true;
    public static int lastPlayerY = 0;

    public int fadeCounter = 0;
    public int overCount = 0;
    public int belowCount = 0;

    /**
     * drawWorld draws the hint on the frame it is set and then clears it; hintFlash swaps the text
     * between white and red each time.
     */
    public static boolean showHint = false;
    public static int hintFlash = 0;

    /**
     * Saved as byte 0 of the settings record and checked before every clip is played.
     */
    public static boolean soundOn = true;

    /**
     * Set by a strike's update: 0 none, 1 flashes the view white, 2 light grey.
     */
    public int screenEffect = 0;

    /**
     * Draws one in-game frame on top of the current map buffer: actors in two passes, then flash,
     * hint, alarm countdown, status bar and corner icon.
     */
    public void drawWorld(Graphics g) {
        // The 120-pixel view sits at screen x 4 and y 1, and the buffer is drawn 4 pixels left to
        // line up with the view.
        g.translate(4, 1);
        g.setClip(0, 1, 120, 128);

        g.drawImage(mapBuffer, -4, 1 - scrollY, 0);

        // Draw all actors
        for (int i = 0; i < 64; i++) {
            if (actors[i] == null) continue;

            // Actors of kinds 16 and 9 are skipped in this pass and drawn in the second loop, so
            // they appear over all the other actors.
            if (((actors[i].kind == 16) || (actors[i].kind == 9))) continue;

            // Only draw an Actor if it is on screen
            if (!actors[i].isOnScreen() && ((actors[i].flags & 0x20) == 0) && actors[i] != instance.player)
                continue;

            // Off-screen actors are drawn too when they carry flag 0x20 or are the player.
            actors[i].paint(g);
        }

        for (int i = 0; i < 64; i++) {
            if (actors[i] == null)
                continue;

            if (!(((actors[i].kind == 16) || (actors[i].kind == 9))))
                continue;

            // Only draw an Actor if it is on screen
            if (!actors[i].isOnScreen() && ((actors[i].flags & 0x20) == 0) &&
                    actors[i] != instance.player)
                continue;

            actors[i].paint(g);
        }

        // A flash covers one frame; the strike sets it again on each update that flashes.
        if (screenEffect != 0) {
            g.setClip(0, 0, 120, 128);
            g.setColor(screenEffect == 1 ? 0xFFFFFF : 0xC0C0C0);
            g.fillRect(0, 0, 120, 128);
            screenEffect = 0;
        }

        // Draw the hint text
        if (showHint) {
            if (hintFlash == 1)
                g.setColor(0xFFFFFF);
            else
                g.setColor(0xFF0000);

            g.setClip(0, 0, 120, 128);

            if (radarAtTop == true) {
                int y = 105;
                g.drawString(getText(4), 20, y, Graphics.TOP | Graphics.HCENTER);
                g.drawString(getText(5), 20, y + 11, Graphics.TOP | Graphics.HCENTER);
            } else {
                // With the bar at the bottom and no slide running (fadeCounter 0), y is 117, and
                // the two hint lines go at 95 and 106, just above the bar.
                int y = 132 - (((6 - fadeCounter) << 1)) - 3;
                g.drawString(getText(4), 20, y - 22, Graphics.TOP | Graphics.HCENTER);
                g.drawString(getText(5), 20, y - 11, Graphics.TOP | Graphics.HCENTER);
            }

            showHint = false;
            hintFlash = 1 - hintFlash;
        }

        // The alarm countdown drops by one for each frame drawn and stops at 0.
        player.alarmTimer--;

        if (player.alarmTimer < 0)
            player.alarmTimer = 0;

        g.setClip(0, 0, 120, 128);

        // Move the status bar away from the top while the player is near the top of the screen
        int[] hitbox = player.getHitbox();
        // Adding the camera offset turns the hitbox top into a view position, and the shift gives
        // whole pixels for the test against the top 12 rows.
        hitbox[1] += player.parent.y;
        hitbox[1] >>= 8;

        // The bar moves only on a second consecutive frame where the player stays level. With the
        // player near the top, the first frame raises overCount to 1; if player.y is unchanged on
        // the next frame, the bar starts a 6-frame slide to the bottom and overCount becomes 2,
        // which stops further changes. belowCount works the same way for the return.
        if (gameState == STATE_IN_GAME && player.state != Player2.STATE_JUMP && player.state != Player2.STATE_REACH) {
            if (hitbox[1] <= 12) {
                if (radarAtTop) {
                    belowCount = 0;
                    if (overCount == 1) {
                        if (lastPlayerY == player.y) {
                            fadeCounter = 6;
                            radarAtTop = false;
                            ++overCount;
                        }
                    } else {
                        ++overCount;
                    }
                }
            } else if (!radarAtTop) {
                overCount = 0;
                if (belowCount == 1) {
                    if (lastPlayerY == player.y) {
                        fadeCounter = 6;
                        radarAtTop = true;
                        ++belowCount;
                    }
                } else {
                    ++belowCount;
                }
            }
        }

        lastPlayerY = player.y;
        // Cancels the vertical shift applied at the start of this method, so the bar's y is given
        // in screen rows. The horizontal shift stays.
        g.translate(0, -g.getTranslateY());

        // During a slide both bars are drawn. Going to the top from fadeCounter 6, the old bar is
        // at 120 and the new one at -12; at 3 they are at 126 and -6; at 0 only the top bar is
        // drawn, at 0.
        if (radarAtTop) {
            if (fadeCounter != 0)
                drawHud(g, 132 - (fadeCounter << 1));
            drawHud(g, -(fadeCounter << 1));
        } else {
            if (fadeCounter != 0)
                drawHud(g, -((6 - fadeCounter) << 1));
            drawHud(g, 132 - ((6 - fadeCounter) << 1));
        }

        // The count starts only once a counter has moved. spawnLevelActors sets belowCount to 1 so
        // that a slide can run right after a respawn.
        if ((overCount >= 1 || belowCount >= 1) && fadeCounter != 0)
            --fadeCounter;

        // Loaded on first use and kept for the rest of the game.
        if (hudIcon == null)
            hudIcon = loadImage(29);

        g.setClip(0, 0, 128, 131);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(hudIcon, 113, 127, 20);
    }

    /**
     * Rebuilds every actor of the level from levelScript. loadLevel calls it for the first spawn,
     * and the death screen calls it again to restart from the checkpoint.
     */
    public void spawnLevelActors() {
        byte[] data;

        int x;
        int y;
        int t;
        int w;
        int h;
        int occ;

        for (int i = 0; i < 64; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }

        for (int i = 0; i < 5; i++) {
            if (nearbyActors[i] != null) {
                nearbyActors[i].release();
                nearbyActors[i] = null;
            }
        }

        System.gc();

        // The bar starts at the top. belowCount 1 lets the first slide count down.
        radarAtTop = true;
        overCount = 0;
        belowCount = 1;

        data = levelScript;

        for (int i = 0; i < 3; i++)
            instance.objectiveFlags[i] = false;

        // Restore the checkpoint's stats and objective flags (if needed)
        if (savedX != -1 || savedY != -1) {
            // Only counters 0 to 3 come back from the checkpoint; counters 4 and 5 keep the values
            // they have now.
            for (int i = 0; i < 4; i++)
                playerStats[i] = savedStats[i];

            for (int i = 0; i < 3; i++)
                instance.objectiveFlags[i] = savedObjectiveFlags[i];
        }

        // Each entry: 1 byte type followed by six 16-bit values
        for (int i = 0; i < data.length; ) {

            // Each entry is 13 bytes: a type byte, then x, y, w, h, t and occ as little-endian
            // 16-bit values.
            int type = data[i++] & 0xFF;
            x = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
            y = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
            w = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
            h = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
            t = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
            occ = (data[i++] & 0xFF) + ((data[i++] & 0xFF) << 8);
            int difficulty = 0;
            // Positions are scaled by 8/11 with integer division: x 110 becomes 80, and x 100
            // becomes 72.
            x = x * 8 / 11;
            y = y * 8 / 11;

            if (difficulty > instance.difficulty)
                type = -1;

            switch (type) {
                case 0: // Player
                    // An entry at (0, 0) is skipped, and continue moves straight on to the next
                    // entry.
                    if (x == 0 && y == 0) continue;
                    boolean respawn = savedX != -1 || savedY != -1;
                    if (!respawn) {
                        // Only the first spawn records the script position, shifted into 24.8, as
                        // the checkpoint. Later respawns reuse the saved one.
                        savedX = x << 8;
                        savedY = y << 8;
                    }

                    instance.player.x = savedX;
                    instance.player.y = savedY;

                    // The player's ground level starts at the camera's vertical offset.
                    instance.player.groundY = cameraActor.y;
                    addActor(instance.player, false);

                    // A non-zero w sets player flag bit 0, but a respawn then overwrites every
                    // flag with savedPlayerFlags.
                    if (w != 0) instance.player.flags |= 1;
                    if (respawn) instance.player.flags = savedPlayerFlags;
                    break;
                case 1: {
                    // Types 1, 3, 5, 16 and 17 scale w and h by 8/11, type 9 scales only w, and
                    // type 13 scales all four values; types 2, 4 and 14 keep w unscaled.
                    int scaledW = w * 8 / 11;
                    int scaledH = h * 8 / 11;
                    new Actor((byte) 2, 8, cameraActor, null, x, y, scaledW, scaledH, t, occ);
                    break;
                }
                case 2:
                    new Actor((byte) 3, 10, cameraActor, null, x, y, w, h, 0, 0);
                    break;
                case 3: {
                    int scaledW = w * 8 / 11;
                    int scaledH = h * 8 / 11;
                    new Actor((byte) 0, 2,
                            new Actor((byte) 13, 2, cameraActor, null, x, y, scaledW, scaledH, t, 0),
                            null, 0, 0, 1, 1, 0, 0);
                    break;
                }
                case 4:
                    Actor actor = new Actor((byte) 18, 3, cameraActor, null, x, y, w, 0, 0, 0);

                    // Door ids 100 to 199 are looked up in doorStates, and a matching pair copies
                    // its stored state into vars[1], the field handleTrigger sets to 1.
                    if (w >= 100 && w <= 199) {
                        for (int offset = 0; offset < doorStates.length / 2; offset++) {
                            if (doorStates[offset * 2 + 0] == w)
                                actor.vars[1] = doorStates[offset * 2 + 1];
                        }
                    }
                    actor = null;
                    break;
                case 5: {
                    int scaledW = w * 8 / 11;
                    int scaledH = h * 8 / 11;
                    new Actor((byte) 17, 9, cameraActor, null, x, y, scaledW, scaledH, t, occ);
                    break;
                }
                case 6:
                    new Actor((byte) 16, 1, cameraActor, null, x, y, 0, 0, 0, 0);
                    break;
                case 8:
                    new Actor((byte) 14, 17, cameraActor, null, x, y, 0, 0, 0, 0);
                    break;
                case 9: {
                    int scaledW = w * 8 / 11;
                    new Actor((byte) 12, 4, cameraActor, null, x, y, scaledW, 0, 0, 0);
                    break;
                }
                case 10: {
                    int scaledW = w * 8 / 11;
                    int scaledH = h * 8 / 11;
                    new Actor((byte) 7, -1, cameraActor, instance.player, x, y, scaledW, scaledH, t, 1);
                    break;
                }
                case 13: {
                    int scaledW = w * 8 / 11;
                    int scaledH = h * 8 / 11;
                    int scaledT = t * 8 / 11;
                    int scaledOcc = occ * 8 / 11;
                    new Actor((byte) 8, -1, cameraActor, instance.player, x, y, scaledW, scaledH, scaledT, scaledOcc);
                    break;
                }
                case 14:
                    new Actor((byte) 5, 11, cameraActor, null, x, y, w, 0, 0, 0);
                    break;
                case 16: {
                    int scaledW = w * 8 / 11;
                    int scaledH = h * 8 / 11;
                    new Actor((byte) 10, 12, cameraActor, null, x, y, scaledW, scaledH, t, 0);
                    break;
                }
                case 17: {
                    int scaledW = w * 8 / 11;
                    int scaledH = h * 8 / 11;
                    new Actor((byte) 11, 13, cameraActor, null, x, y, scaledW, scaledH, 0, 0);
                    break;
                }
                case 18:
                    new Actor((byte) 0, 14, cameraActor, null, x, y, 0, 0, 0, 0);
                    break;
                case 19:
                    // Skip objectives that are already done
                    if (h - 501 >= 0 && h - 501 < instance.objectiveFlags.length && instance.objectiveFlags[h - 501])
                        continue;
                    // Reached only when the objective is not yet done: h 501 to 503 names the
                    // objective, and an entry whose flag is already set was skipped above.
                    new Actor((byte) 20, 15, cameraActor, null, x, y, w, h, 0, 0);
                    break;
                default:
                    break;
            }
        }

        if (hudImage == null) {
            hudImage = loadImage(23);
        }

        cameraActor.state = 0;
        // The view starts on the 128-pixel page holding the player. With player.x = 200 px
        // (51200), adding 512 gives 51712, and masking with ~0x7FFF gives 32768, a page starting
        // at pixel 128. y is shifted 16 px up before rounding.
        renderMap(-((instance.player.x + 512) & ~0x7FFF), -((instance.player.y - 4096) & ~0x7FFF));
    }

    /**
     * Handle trigger.
     * <BR>A trigger is a reaction on some action by events.
     *
     * @param id trigered event identificator
     */
    public void handleTrigger(int id) {
        // Ids form ranges: 100 to 199 doors, 300 to 399 lifts, 400 alarm, 500 exit, 501 to 503
        // objectives. Doors are actors whose tag is exactly 0x1000001 and whose vars[0] equals the
        // id; only the first match is used.
        if (id >= 100 && id <= 199) {
            for (int i = 0; i < 64; i++) {
                if (instance.actors[i] == null) continue;
                if (!(instance.actors[i].tag == 16777217)) continue;
                Actor actor = actors[i];
                if (actor.vars[0] == id) {
                    actor.vars[1] = 1;
                    openedDoor = actor;
                    // Flag 0x20 keeps the actor updated and drawn while off screen, so its change
                    // can be shown in the trigger view.
                    actor.flags |= 0x20;
                    return;
                }
            }
            return;
        }
        // Lifts are actors whose tag is exactly 0x2000000 and whose vars[2] equals the id. A
        // trigger flips vars[4] and starts a move by setting vars[3]: 0 or 5 become 1, and 2 or 3
        // become 4; other values are left as they are.
        if (id >= 300 && id <= 399) {
            for (int i = 0; i < 64; i++) {
                if (instance.actors[i] == null) continue;
                if (!(instance.actors[i].tag == 33554432)) continue;

                Actor actor = actors[i];
                if (actor.vars[2] == id) {

                    movingLift = actor;
                    actor.flags |= 0x20;
                    actor.vars[4] = 1 - actor.vars[4];
                    switch (actor.vars[3]) {
                        case 5:
                        case 0:
                            actor.vars[3] = 1;
                            break;
                        case 2:
                        case 3:
                            actor.vars[3] = 4;
                            break;
                    }
                    return;
                }
            }
            return;
        }
        if (id == 400) {
            // Starts a 155-frame countdown. drawHud shows it as a bar of alarmTimer*33/155 pixels
            // (155 gives 33, 78 gives 16), and drawWorld lowers it by one each frame.
            player.alarmTimer = 155;
            // playerStats[3] counts alarms and is the first row on the result screen.
            playerStats[3]++;
            return;
        } else if (id == 500) {
            // The exit ends the mission only with all three objectives done. It then queues the
            // next mission, shows the results and clears the checkpoint so that the next level
            // starts from its script.
            if (objectiveFlags[0] && objectiveFlags[1] && objectiveFlags[2]) {
                selectedMission = currentMission + 1;
                stateTimer = 0;
                gameState = STATE_MISSION_RESULT;
                savedX = -1;
                savedY = -1;
            }
            return;
        } else if (id >= 501 && id <= 503) {
            // An objective already done does nothing. Otherwise the briefing opens with its full
            // text, which marks the objective, unless that objective's line is empty: trigger 502
            // in mission 2 tests getText(90).
            int zone = id - 501;
            if (objectiveFlags[zone])
                return;

            objectiveFlags[zone] = true;

            if (getTextLength(82 + zone + (currentMission - 1) * 7) == 0) return;
            stateTimer = -1;
            missionSeconds += (System.currentTimeMillis() - missionStartTime) / 1000;
            gameState = STATE_BRIEFING;
            return;
        }
    }

    public void updateActors() {
        // Off-screen actors are updated only with flag 0x20 set, as for a triggered door or lift;
        // the player is always updated.
        for (int i = 0; i < 64; i++) {

            if (actors[i] == null)
                continue;

            // Only update an Actor if it is on screen
            if (actors[i].isOnScreen() || (actors[i].flags & 0x20) != 0 || actors[i] == player) {
                actors[i].update();
            }
        }


        // Left soft key opens the briefing
        if ((pressedKeys & (1 << 17)) != 0) {
            stateTimer = -1;
            gameState = STATE_BRIEFING;
            missionSeconds += (System.currentTimeMillis() - missionStartTime) / 1000;
        }

        // Equal to 155 only on the frame trigger 400 fired, since drawWorld lowers the countdown
        // after this check on the same frame.
        if (player.alarmTimer == 155)
            playClip(10);

    }

    /**
     * MIDI clips loaded from the /m archive.
     */
    public static Object[] clips = new Object[11];

    public static void loadMusic() {
        // Opens /m, replacing the shared archive tables, and reads its 11 entries one by one
        // through readResource.
        openArchive("/m", false);
        for (int i = 0; i < 11; i++) {
            // A clip that fails to build leaves its slot null.
            byte[] soundBuffer = readResource(i);
            try {
                // Create the Clip from the loaded array of bytes
                clips[i] = new Clip(soundBuffer, "audio/midi", 0, 0);
            } catch (Exception e) {
            }

            soundBuffer = null;
        }

        System.gc();
    }

    /**
     * Play clip by index.
     */
    public static void playClip(int e) {
        // Nothing is played while sound is off. The second argument is 0 here, while playClipLoop
        // passes its id.
        if (soundOn)
            Player.play((Clip) clips[e], 0);
    }

    /**
     * Play clip by index.
     */
    public static void playClipLoop(int e, int id) {
        if (soundOn)
            Player.play((Clip) clips[e], id);
    }


    /**
     * Stop music
     */
    public static void stopMusic() {
        // Called when sound is switched off from either menu.
        Player.stop();
    }


    // Rms helper functions
    private void persistSettings(boolean writeValues) {
        // Only the first record in the store is used: written in place if one exists, added
        // otherwise. The store is created on first use.
        final String rs = "SCell";
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(rs, true);
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

            if (writeValues) {
                // Record layout: byte 0 sound, bytes 1-3 the best mission cleared per difficulty,
                // byte 4 unlockedDifficulties; bytes 5-9 stay 0.
                byte[] data = new byte[10];
                // Record layout: byte 0 sound, bytes 1 to 3 the best mission cleared per
                // difficulty, byte 4 unlockedDifficulties; bytes 5 to 9 stay 0.
                data[0] = (byte) (soundOn ? 1 : 0);
                data[1] = bestMission[0];
                data[2] = bestMission[1];
                data[3] = bestMission[2];
                data[4] = unlockedDifficulties;

                if (recordEnum.hasNextElement())
                    recordStore.setRecord(recordEnum.nextRecordId(), data, 0, data.length);
                else
                    recordStore.addRecord(data, 0, data.length);

            } else {
                if (recordEnum.hasNextElement()) {
                    byte[] data = recordStore.getRecord(recordEnum.nextRecordId());
                    soundOn = data[0] != 0;
                    for (int offset = 0; offset < 3; offset++) {
                        bestMission[offset] = data[offset + 1];
                        // Stored values outside 0 to 6 fall back to 0, so no mission past the
                        // first is unlocked for that difficulty.
                        if (bestMission[offset] < 0 || bestMission[offset] > 6)
                            bestMission[offset] = 0;
                    }

                    unlockedDifficulties = data[4];
                    // More than 3 unlocked difficulties is cut down to 3, the number of rows in
                    // the difficulty menu.
                    if (unlockedDifficulties > 3)
                        unlockedDifficulties = 3;
                }
            }
            recordEnum.destroy();
            recordEnum = null;
        } catch (Exception ignored) {
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ignored) {
        }

        System.gc();
    }

    /**
     * Draws letter-by-letter text from tile graphics.
     *
     * @param g      the graphics context to use
     * @param imgId  the image resource to use as a text source
     * @param s      the string
     * @param x0     the starting x coordinate
     * @param y0     the starting y coordinate
     * @param center center the string on the screen
     */
    private void drawText(Graphics g, int imgId, String s, int x0, int y0, boolean center) {
        // Each glyph is a 5x5 cell in a strip image, and the x of a glyph's cell is its column
        // times 5.
        int dx = 5;
        int dy = 5;

        // The strip is decoded again on every call.
        Image temp = loadImage(imgId);
        int txtOffset = 0;

        // Centring uses the 5-pixel advance: "Controls" (8 chars) starts at 64 - 20 = 44.
        if (center)
            x0 = 64 - ((s.length() * dx) >> 1);

        for (int i = 0; i < s.length(); i++) {
            int srcX;
            // Columns: A-Z 0-25, 1-9 26-34, 0 35, the punctuation marks 36-49, a-z 50-75. 'C'
            // gives 10, '7' gives 160 and 'b' gives 255.
            char c = s.charAt(i);

            // A-Z
            if (c >= 'A' && c <= 'Z')
                srcX = txtOffset + dx * (c - 65);
                // a-z
            else if (c >= 'a' && c <= 'z')
                srcX = txtOffset + 50 * dx + dx * (c - 97);
                // 1-9
            else if (c >= '1' && c <= '9')
                srcX = txtOffset + 26 * dx + dx * (c - 49);
            else if (c == '0')
                srcX = txtOffset + 35 * dx;
            else if (c == '.')
                srcX = txtOffset + 36 * dx;
            else if (c == '!')
                srcX = txtOffset + 37 * dx;
            else if (c == ':')
                srcX = txtOffset + 38 * dx;
            else if (c == '&')
                srcX = txtOffset + 39 * dx;
            else if (c == '(')
                srcX = txtOffset + 40 * dx;
            else if (c == '\u00a9')
                srcX = txtOffset + 41 * dx;
            else if (c == ')')
                srcX = txtOffset + 42 * dx;
            else if (c == '@')
                srcX = txtOffset + 43 * dx;
            else if (c == '[')
                srcX = txtOffset + 44 * dx;
            else if (c == ']')
                srcX = txtOffset + 45 * dx;
            else if (c == ',')
                srcX = txtOffset + 46 * dx;
            else if (c == '-')
                srcX = txtOffset + 47 * dx;
            else if (c == '/')
                srcX = txtOffset + 48 * dx;
            else if (c == '\'')
                srcX = txtOffset + 49 * dx;
            else
                srcX = -1;

            // A character outside the strip, such as a space, draws nothing but still advances 5
            // pixels.
            if (srcX >= 0) {
                g.setClip(x0, y0, dx, dy);
                g.drawImage(temp, x0 - srcX, y0, Graphics.TOP | Graphics.LEFT);
            }

            x0 += dx;
        }

        // Restores the full-screen clip after the per-glyph clips.
        g.setClip(0, 0, 128, 131);
        temp = null;
    }

    /**
     * Draws a rounded UI rectangle.
     *
     * @param g      the graphics context to use
     * @param left   the left side
     * @param top    the top
     * @param right  the right side
     * @param bottom the bottom
     */
    public void drawFrame(Graphics g, int left, int top, int right, int bottom) {
        // Draws a rounded panel: two dark outer lines on each side with a lighter line between
        // them, a two-tone bevel inside them, a flat fill, and four corner pieces from image 19.
        g.setClip(0, 0, 128, 131);
        g.setColor(0x2B2B2F);

        // Line width is 2
        g.drawLine(left + 4, top, right - 4, top);
        g.drawLine(left + 4, top + 2, right - 4, top + 2);

        g.drawLine(left, top + 4, left, bottom - 4);
        g.drawLine(left + 2, top + 4, left + 2, bottom - 4);

        g.drawLine(right - 2, top + 4, right - 2, bottom - 4);
        g.drawLine(right, top + 4, right, bottom - 4);

        g.drawLine(left + 4, bottom - 2, right - 4, bottom - 2);
        g.drawLine(left + 4, bottom, right - 4, bottom);

        g.setColor(0x585C61);
        // Edge
        g.drawLine(left + 4, top + 1, right - 4, top + 1);
        g.drawLine(left + 1, top + 4, left + 1, bottom - 4);
        g.drawLine(right - 1, top + 4, right - 1, bottom - 4);
        g.drawLine(left + 4, bottom - 1, right - 4, bottom - 1);

        g.setColor(0x5B654A);
        // Between the corners
        g.drawLine(left + 3, top + 4, left + 3, bottom - 4);
        g.drawLine(left + 4, top + 3, right - 4, top + 3);

        g.setColor(0x6F7B5A);
        g.drawLine(right - 3, top + 4, right - 3, bottom - 4);
        g.drawLine(left + 4, bottom - 3, right - 4, bottom - 3);

        g.setColor(0x83906A);
        // Fill the inside of the frame
        g.fillRect(left + 4, top + 4, right - left - 7, bottom - top - 7);

        // The corner image holds all four corners, one per 4x4 quadrant. The right corners use its
        // right half by drawing it at right - 7 under a clip starting at right - 3.
        Image temp = loadImage(19);

        // Fill out the corners with the corner graphic
        g.setClip(left, top, 4, 4);
        g.drawImage(temp, left, top, 0);
        g.setClip(right - 3, top, 4, 4);
        g.drawImage(temp, right - 7, top, 0);
        g.setClip(right - 3, bottom - 3, 4, 4);
        g.drawImage(temp, right - 7, bottom - 7, 0);
        g.setClip(left, bottom - 3, 4, 4);
        g.drawImage(temp, left, bottom - 7, 0);
        temp = null;
        System.gc();
    }

    /**
     * Boxes are {x1, y1, x2, y2}. Subtracting b's size from a's start turns the test into overlap
     * with the left and top edges inclusive and the right and bottom edges exclusive. a =
     * {0,0,10,10} overlaps b = {-5,0,0,5}, which touches at x 0, but not b = {10,0,15,5}.
     */
    public static boolean overlaps(int[] a, int[] b) {
        int[] a1 = new int[4];
        int dX = b[2] - b[0];
        int dY = b[3] - b[1];

        a1[0] = a[0] - dX;
        a1[1] = a[1] - dY;
        a1[2] = a[2];
        a1[3] = a[3];

        if ((a1[0] > b[0] || a1[2] <= b[0]) ||
                (a1[1] > b[1] || a1[3] <= b[1]))
            return false;
        return true;
    }

    public void commandAction(Command c, Displayable d) {
        // Soft-key commands become key codes -7 (bit 17) and -6 (bit 18), so the screens handle
        // them like hardware keys. No release follows them, and clearTransientKeys drops the bits.
        if (c == leftCommand) {
            keyPressed(-7);
        } else if (c == rightCommand) {
            keyPressed(-6);
        }
    }

    private void clearTransientKeys() {
        // Only bits that are also in lastKeys, which paint set from this frame's mask, are
        // removed.
        keyMask &= ~(lastKeys & (1 << 17));
        keyMask &= ~(lastKeys & (1 << 18));
    }


    /**
     * Draws and handles a menu.
     */
    public void drawMenu(Graphics g, int menuId) {
        // Draws the current menu every frame and applies its input. With stateTimer -1 it first
        // runs the menu's setup; stateTimer then cycles 0 to 15 to drive the highlight wave.
        int langStart = 0;
        int optionCount = 0;
        byte menuSize = 0;
        // Bottom of the first row: 72 in the main menu, 88 in the pause menu, 103 in the
        // difficulty menu; rows are 12 pixels apart.
        int itemY = 88;

        g.setClip(0, 0, 128, 131);

        switch (menuId) {
            case MAIN_MENU:
                // Labels 61 to 65 are the five main menu rows. Row 4 is replaced with "Quit"
                // below, because label 65 is the "Sound is Off" text for row 2.
                langStart = 61;
                optionCount = 5;
                menuSize = 5;

                if (stateTimer == -1) {
                    // Coming back to the main menu unloads any level still in memory and restarts
                    // the menu music.
                    unloadLevel();
                    menuIndex = 0;

                    g.setColor(0);
                    g.fillRect(0, 0, 128, 131);

                    setCommands(0, 1);
                    playClipLoop(0, 0);
                }
                itemY -= 16;
                break;

            case PAUSE_MENU:
                // Labels 66 to 69 are the pause rows, and label 70 is their "Sound is Off" text.
                langStart = 66;
                optionCount = 4;
                menuSize = 4;

                if (stateTimer == -1) {
                    menuIndex = 0;
                    setCommands(3, 1);
                }
                break;

            case DIFFICULTY_MENU:
                langStart = 77;
                optionCount = 3;
                // Only the first unlockedDifficulties rows are selectable; later rows are drawn
                // red and the cursor wraps before them.
                menuSize = unlockedDifficulties;
                itemY += 15;

                if (stateTimer == -1) {
                    // The cursor opens on the last difficulty chosen, kept in progress[10].
                    difficulty = progress[10];
                    menuIndex = difficulty;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 131);

                    setCommands(3, 1);
                }
                break;
        }

        if (stateTimer == -1) {
            stateTimer++;
        }

        for (int offset = 0; offset < optionCount; offset++) {
            g.setColor(0xC000); // Green
            if (offset >= menuSize) {
                g.setColor(0xC00000); // Red
            }

            String label;
            // With sound off, the main menu's row 2 uses langStart + 4 (label 65), and the pause
            // menu's uses langStart + 4 (label 70), one past its rows.
            if (offset == 2 && !soundOn && menuId == MAIN_MENU) {
                label = getText(langStart + optionCount - 1);
            } else if (offset == 2 && !soundOn && menuId != DIFFICULTY_MENU) {
                label = getText(langStart + optionCount);
            } else if (offset == 4 && menuId == MAIN_MENU) {
                label = "Quit";
            } else {
                label = getText(langStart + offset);
            }
            g.drawString(label, 64, itemY + offset * 12, Graphics.HCENTER | Graphics.BOTTOM);
        }

        // Highlight the selected item
        String label;
        // Same label choice as above, for the highlighted row.
        if (menuIndex == 2 && !soundOn && menuId == MAIN_MENU) {
            label = getText(langStart + optionCount - 1);
        } else if (menuIndex == 2 && !soundOn && menuId != DIFFICULTY_MENU) {
            label = getText(langStart + optionCount);
        } else if (menuIndex == 4 && menuId == MAIN_MENU) {
            label = "Quit";
        } else {
            label = getText(langStart + menuIndex);
        }
        int len = label.length();
        int x = 64 - font.stringWidth(label) / 2;
        for (int j = 0; j < len; j++) {
            // A wave runs along the label: value = (j - stateTimer) & 15, folded into 0 to 8.
            // Value 4 gives 0x7FBF7F, and value 8 gives plain green.
            int value = (j - stateTimer) & 15;

            if (value > 8) {
                value = 16 - value;
            }

            if (value != 8) {
                g.setColor(0xFFFFFF - (value * 0x201020));
            } else {
                g.setColor(0x8000); // Green
            }
            g.drawChar(label.charAt(j), x, itemY + menuIndex * 12, Graphics.LEFT | Graphics.BOTTOM);
            x += font.substringWidth(label, j, 1);
        }

        stateTimer++;

        if (stateTimer >= 16) {
            stateTimer = 0;
        }

        // Up or 2
        if ((pressedKeys & 0x1004) != 0) {
            // menuIndex is a byte, so 0 - 1 becomes -1 and wraps to the last selectable row. With
            // one unlocked difficulty the cursor stays on row 0.
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = (byte) (menuSize - 1);
            }
        }

        // Down or 8
        if ((pressedKeys & 0x8100) != 0) {
            menuIndex++;

            if (menuIndex > menuSize - 1) {
                menuIndex = 0;
            }
        }

        // Back keys
        if ((pressedKeys & 0x122000) != 0) {
            // Back leaves the difficulty menu for the main menu and resumes the game from the
            // pause menu; the main menu ignores it.
            if (menuId == DIFFICULTY_MENU) {
                stateTimer = -1;
                gameState = STATE_MAIN_MENU;
            } else if (menuId == PAUSE_MENU) {
                setCommands(7, 6);
                gameState = STATE_IN_GAME;
            }
        }

        // Select keys
        if ((pressedKeys & 0x54020) != 0) {
            // Main menu: start, controls, sound, about, quit. Pause: resume through
            // STATE_LEVEL_START, main menu, sound, quit. Difficulty: store the choice and go to
            // mission select.
            switch (menuId) {
                case MAIN_MENU:
                    switch (menuIndex) {
                        case 0:
                            stateTimer = -1;
                            gameState = STATE_DIFFICULTY;
                            break;

                        case 1:
                            stateTimer = -1;
                            gameState = STATE_HELP;
                            break;

                        case 2:
                            soundOn = !soundOn;

                            if (!soundOn) stopMusic();
                            else playClipLoop(0, 0);

                            persistSettings(true);
                            break;

                        case 3:
                            stateTimer = -1;
                            // Credits start at page -1, the about page with version and contact
                            // lines.
                            frameCounter = -1;
                            gameState = STATE_CREDITS;
                            showingText = true;
                            break;

                        case 4:
                            gameState = -1;
                            break;

                        default:
                            break;
                    }
                    break;

                case PAUSE_MENU:
                    switch (menuIndex) {
                        case 0:
                            stateTimer = 0;
                            gameState = STATE_LEVEL_START;
                            break;

                        case 1:
                            stateTimer = -1;
                            gameState = STATE_MAIN_MENU;
                            titleImage = null;
                            unloadLevel();
                            break;

                        case 2:
                            soundOn = !soundOn;
                            if (!soundOn) stopMusic();
                            persistSettings(true);
                            break;

                        case 3:
                            stateTimer = -1;
                            gameState = -1;
                            break;

                        default:
                            break;
                    }
                    break;

                case DIFFICULTY_MENU:
                    stateTimer = -1;
                    difficulty = menuIndex;
                    gameState = STATE_MISSION_SELECT;
                    progress[10] = difficulty;
                    break;
            }
        }

    }

    /**
     * One case per gameState value; each case draws its screen and moves to the next state when
     * its keys or timers say so.
     */
    public void drawCurrentState(Graphics g) {
        switch (gameState) {
            case STATE_PAUSE:
                g.setColor(0x000000);
                // The pause menu's rows (bottoms 88 to 124) sit inside this black box.
                g.fillRect(19, 73, 90, 53);
                g.setColor(0x006060);
                g.drawRect(19, 73, 90, 53);
                drawMenu(g, PAUSE_MENU);
                break;

            case STATE_SPLASH:
                g.setClip(0, 0, 128, 131);

                if (splashImage != null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 131);
                    g.drawImage(splashImage, 64, 65, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (stateTimer == -2) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 131);
                    g.setColor(0xFFFFFF);

                    // Nine centred lines of legal text, 14 pixels apart, from getText(24) to
                    // getText(32).
                    for (int i = 0; i < 9; i++) {
                        drawText(g, 28, getText(24 + i), 5, 5 + i * 14, true);
                    }
                }

                if (titleImage != null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 131);

                    g.drawImage(titleImage, 64, 46 - stateTimer * 4, Graphics.TOP | Graphics.HCENTER);
                }

                if (stateTimer > -1) {
                    stateTimer++;
                    // Any key jumps the title scroll to its last step.
                    if (pressedKeys != 0) {
                        stateTimer = 10;
                    }
                }

                if (stateTimer == 11) {
                    stateTimer = -1;
                    gameState = STATE_MAIN_MENU;
                }
                break;

            case STATE_LEVEL_START:
                // Clears the screen for one frame and enters play with the Briefing and Menu soft
                // keys. Both a new mission and Resume pass through here.
                g.setColor(0);
                g.setClip(0, 0, 128, 131);
                g.fillRect(0, 0, 128, 131);
                titleImage = null;
                System.gc();
                inMission = true;
                frameCounter = 0;
                gameState = STATE_IN_GAME;
                setCommands(7, 6);
                break;

            case STATE_TRIGGER_VIEW:
                if (stateTimer == -1) {
                    if (openedDoor != null) {
                        // The view jumps to the 128-pixel screen holding the triggered actor;
                        // masking with ~0x7FFF rounds a 24.8 coordinate down to a multiple of 128
                        // pixels. For a lift, vars[3] decides whether vars[1] or vars[0] gives
                        // its row.
                        renderMap(-(openedDoor.x & ~0x7FFF), -(openedDoor.y & ~0x7FFF));
                    } else {
                        // Lift states 2, 3 and 4 use vars[0] for the row, and 0, 1 and 5 use
                        // vars[1].
                        switch (movingLift.vars[3]) {
                            case 0:
                                renderMap(-(movingLift.x & ~0x7FFF), -((movingLift.vars[1] << 8) & ~0x7FFF));
                                break;
                            case 1:
                                renderMap(-(movingLift.x & ~0x7FFF), -((movingLift.vars[1] << 8) & ~0x7FFF));
                                break;
                            case 2:
                                renderMap(-(movingLift.x & ~0x7FFF), -((movingLift.vars[0] << 8) & ~0x7FFF));
                                break;
                            case 3:
                                renderMap(-(movingLift.x & ~0x7FFF), -((movingLift.vars[0] << 8) & ~0x7FFF));
                                break;
                            case 4:
                                renderMap(-(movingLift.x & ~0x7FFF), -((movingLift.vars[0] << 8) & ~0x7FFF));
                                break;
                            case 5:
                                renderMap(-(movingLift.x & ~0x7FFF), -((movingLift.vars[1] << 8) & ~0x7FFF));
                                break;
                        }
                    }

                    // titleImage is reused for image 25, whose pieces form the frame corners drawn
                    // below; the soft keys are blank while the view runs.
                    titleImage = loadImage(25);
                    setCommands(0, 0);
                }

                // Once its current animation ends, the player holds a standing or crouched frame
                // while the view is shown.
                if (player.isFrameDone()) {
                    if ((player.poseFlags & Player2.FLAG_CROUCHED) != 0)
                        player.setFrame(3);
                    else
                        player.setFrame(0);
                }


                if (openedDoor != null) {
                    // A door stays in view for 20 frames.
                    if (stateTimer >= 20) {
                        setCommands(7, 6);
                        gameState = STATE_IN_GAME;
                        openedDoor.flags &= ~0x20;
                        openedDoor = null;
                        player.updateView();
                    }
                } else {
                    // A lift stays in view until its vars[3] reads 0 or 3.
                    switch (movingLift.vars[3]) {
                        // The view ends, the off-screen flag is cleared and the player's view is
                        // restored.
                        case 0:
                            setCommands(7, 6);
                            gameState = STATE_IN_GAME;
                            movingLift.flags &= ~0x20;
                            movingLift = null;
                            player.updateView();
                            break;
                        case 3:
                            setCommands(7, 6);
                            gameState = STATE_IN_GAME;
                            movingLift.flags &= ~0x20;
                            movingLift = null;
                            player.updateView();
                            break;
                        default:
                            break;
                    }
                }


                updateActors();
                drawWorld(g);


                if (titleImage != null) {
                    // With the bar at the top, the overlay moves 9 rows down so that it clears the
                    // bar.
                    if (radarAtTop)
                        g.translate(0, 9);

                    g.setClip(2, 2, 9, 9);
                    g.drawImage(titleImage, -28, 2, 0);

                    g.setClip(109, 2, 9, 9);
                    g.drawImage(titleImage, 70, 2, 0);

                    g.setClip(2, 109, 9, 9);
                    g.drawImage(titleImage, -46, 109, 0);

                    g.setClip(109, 109, 9, 9);
                    g.drawImage(titleImage, 52, 109, 0);

                    g.setClip(92, 7, 19, 9);
                    g.drawImage(titleImage, 81, 7, 0);

                    // Drawn for 4 frames, hidden for 4 frames.
                    if ((frameCounter & 0x4) == 0) {
                        g.setClip(77, 6, 11, 11);
                        g.drawImage(titleImage, 77, 6, 0);
                    }
                    if (radarAtTop)
                        g.translate(0, -9);

                }

                stateTimer++;
                frameCounter++;
                break;

            case STATE_HELP:
                // A negative stateTimer asks for page -(stateTimer + 1) to be drawn; after
                // drawing, stateTimer holds the page number 0 to 3 until a key moves on. Page 0
                // gets Exit and Next, page 3 Back and Exit, the others Back and Next.
                if (stateTimer < 0) {
                    g.setColor(0x000000);
                    g.setClip(0, 0, 128, 131);
                    g.fillRect(0, 0, 128, 131);

                    g.setColor(0xC0FFC0);
                    drawText(g, 28, getText(0), 60, 10, true);

                    if (stateTimer == -1) setCommands(2, 4);
                    else if (stateTimer == -4) setCommands(3, 2);
                    else setCommands(3, 4);
                    stateTimer = -(stateTimer + 1);

                    g.setClip(0, 30, 128, 131);

                    // The title line (i 0) goes at x 10, y 30; body lines at x 0, y 30 + 12i + 4.
                    for (int i = 0; i < helpPages[stateTimer][1]; i++) {
                        g.setColor(0xFFFFFF);
                        String text = getText(helpPages[stateTimer][0] + i);

                        if (stateTimer == 2) {
                            if (i == 1) {
                                text = "Press 5 or pad button";
                            } else if (i == 5) {
                                text = "Press 5 or pad button to";
                            }
                        }

                        drawText(g, 28, text, -1 + (i == 0 ? 11 : 1), 30 + 12 * i + (i != 0 ? 4 : 0), false);
                    }
                }

                // Back keys
                if ((pressedKeys & 0x122000) != 0) {
                    // Back on page 0 leaves; on a later page it queues the previous page (-page).
                    if (stateTimer == 0) {
                        stateTimer = -1;
                        gameState = STATE_MAIN_MENU;
                    } else {
                        stateTimer = (stateTimer - 1) % helpPages.length;
                        stateTimer = -(stateTimer + 1);
                    }

                }

                // Select keys
                if ((pressedKeys & 0x54020) != 0) {
                    // Select on page 3 leaves; otherwise it queues the next page, e.g. page 1
                    // becomes -3, which draws page 2.
                    if (stateTimer == 3) {
                        stateTimer = -1;
                        gameState = STATE_MAIN_MENU;
                    } else {
                        stateTimer = (stateTimer + 1) % helpPages.length;
                        stateTimer = -(stateTimer + 1);
                    }
                }

                break;

            case STATE_DIFFICULTY:
                // The menu is drawn first, then the radar and title over the top area.
                drawMenu(g, DIFFICULTY_MENU);
                drawRadar(g);
                g.drawImage(titleImage, 64, 6, Graphics.TOP | Graphics.HCENTER);
                break;

            case STATE_MISSION_RESULT:
                g.translate(4, 1);
                g.setClip(0, 0, 128, 131);

                // Records the highest difficulty cleared for this mission as difficulty + 1.
                if (progress[instance.currentMission - 1] < instance.difficulty + 1)
                    progress[instance.currentMission - 1] = (byte) (instance.difficulty + 1);

                if (stateTimer == 0) {
                    // Setup runs once: the level is freed, bestMission for the difficulty rises to
                    // this mission if higher, and settings are saved.
                    unloadLevel();
                    playClip(1);

                    setCommands(0, 4);

                    if (bestMission[difficulty] < currentMission)
                        bestMission[difficulty] = (byte) currentMission;

                    persistSettings(true);
                }

                if (stateTimer <= 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 131);
                    int xPos = (stateTimer > 10 ? 10 : stateTimer);
                    // The two words slide in from the left: stateTimer 0 gives x -40, and 10 gives
                    // 60.
                    xPos = (xPos - 10) * 10 + 60;

                    g.setColor(0xFFFFFF);
                    g.drawString(getText(6), xPos, 116, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(getText(7), xPos, 118, Graphics.TOP | Graphics.HCENTER);
                }

                // The stats table is drawn only on frame 11 and stays on screen, since nothing
                // redraws it afterwards.
                if (stateTimer == 11) {
                    g.setColor(0xC0C0C0);

                    drawText(g, 28, getText(9), 10, 12, false);
                    drawText(g, 28, getText(10), 10, 24, false);
                    drawText(g, 28, getText(11), 10, 36, false);
                    drawText(g, 28, getText(12), 10, 48, false);
                    drawText(g, 28, getText(13), 10, 60, false);

                    g.drawString(getText(14), 60, 70, Graphics.HCENTER | Graphics.TOP);

                    int totalRank = 0;

                    int a = playerStats[3];
                    totalRank += a;
                    String s = " " + a;

                    // Each counter has its own colour thresholds. Alarms: 0 green, 1-2 yellow, 3-4
                    // yellow-green, more red.
                    if (a == 0) g.setColor(0x00FF00);
                    else if (a <= 2) g.setColor(0xFFFF00);
                    else if (a <= 4) g.setColor(0x80FF00);
                    else g.setColor(0xFF0000);
                    g.drawString(s, 110, 10, Graphics.RIGHT | Graphics.TOP);

                    a = playerStats[0];
                    totalRank += a;
                    s = " " + a;

                    if (a == 0) g.setColor(0x00FF00);
                    else if (a <= 4) g.setColor(0xFFFF00);
                    else if (a <= 8) g.setColor(0x80FF00);
                    else g.setColor(0xFF0000);
                    g.drawString(s, 110, 22, Graphics.RIGHT | Graphics.TOP);

                    a = playerStats[1];
                    totalRank += a;
                    s = " " + a;

                    if (a == 0) g.setColor(0x00FF00);
                    else if (a == 1) g.setColor(0xFFFF00);
                    else if (a <= 3) g.setColor(0x80FF00);
                    else g.setColor(0xFF0000);
                    g.drawString(s, 110, 34, Graphics.RIGHT | Graphics.TOP);

                    a = playerStats[4];
                    totalRank += a;
                    s = " " + a;

                    if (a == 0) g.setColor(0x00FF00);
                    else if (a <= 2) g.setColor(0xFFFF00);
                    else if (a <= 3) g.setColor(0x80FF00);
                    else g.setColor(0xFF0000);
                    g.drawString(s, 110, 46, Graphics.RIGHT | Graphics.TOP);


                    // Adds the last stretch of play before the time is formatted.
                    missionSeconds += (System.currentTimeMillis() - missionStartTime) / 1000;

                    int m = (int) missionSeconds / 60;
                    int sec = (int) missionSeconds % 60;
                    // Two digits each for minutes and seconds: 754 s gives " 12:34". Minutes above
                    // 99 keep only their last two digits.
                    s = " " + (m / 10) % 10 + (m % 10) + ":" + (sec / 10) % 10 + (sec % 10);

                    g.setColor(0x00FF00);
                    g.drawString(s, 110, 58, Graphics.RIGHT | Graphics.TOP);

                    String rank;
                    int rankColor;
                    // Rank comes from the sum of the four counters: 1 alarm and 2 of the next
                    // counter give 3, the best rank.
                    if (totalRank <= 3) {
                        rank = getText(15);
                        rankColor = 0xFFFF80;
                    } else if (totalRank <= 8) {
                        rank = getText(16);
                        rankColor = 0x808080;
                    } else {
                        rank = getText(17);
                        rankColor = 0xC08080;
                    }
                    g.setColor(rankColor);
                    g.drawString(rank, 60, 85, Graphics.HCENTER | Graphics.TOP);
                }
                stateTimer++;

                // stateTimer has already been raised, so a key before 10 puts the slide at its
                // end; later, a key loads the mission queued by trigger 500.
                if (pressedKeys != 0) {
                    // A key before frame 10 skips the slide; after it, the next mission loads
                    // through the loading state.
                    if (stateTimer < 10) {
                        stateTimer = 10;
                    } else {
                        stateTimer = 0;
                        gameState = STATE_LOADING;
                    }
                }

                break;


            case STATE_IN_GAME:
                // The right soft key opens the pause menu.
                if ((pressedKeys & (1 << 18)) != 0) {
                    stateTimer = -1;
                    gameState = STATE_PAUSE;
                } else {
                    updateActors();
                    drawWorld(g);

                    g.setClip(0, 0, 128, 131);

                    // Show interactive objects that were just triggered
                    if (openedDoor != null || movingLift != null) {
                        // A trigger that set openedDoor or movingLift switches to the
                        // trigger view on the next frame.
                        stateTimer = -1;
                        // The trigger view takes over from the next frame.
                        gameState = STATE_TRIGGER_VIEW;
                    }

                    frameCounter++;
                }
                break;
            case STATE_MAIN_MENU:
                g.setColor(0x000000);
                // Clears the 120x128 area under the menu, radar and title.
                g.fillRect(0, 0, 120, 128);

                drawRadar(g);

                if (titleImage == null)
                    titleImage = loadImage(24);

                g.drawImage(titleImage, 64, 6, Graphics.TOP | Graphics.HCENTER);
                drawMenu(g, MAIN_MENU);
                break;
            case STATE_LOADING:
                // The first frame draws "Loading..." and returns, so the text is on screen before
                // the next frame does the slow loadLevel.
                if (stateTimer == 0) {
                    inMission = false;
                    titleImage = null;

                    if (cameraActor != null) {
                        unloadLevel();
                        cameraActor = null;
                    }

                    System.gc();
                    if (selectedMission <= 6 && selectedMission > 0) {
                        g.setColor(0);
                        g.setClip(0, 0, 128, 131);
                        g.fillRect(0, 0, 128, 131);

                        g.setColor(0xFFFFFF);
                        g.drawString(getText(1), 64, 65, Graphics.HCENTER | Graphics.BASELINE);
                        stateTimer = 1;
                        setCommands(0, 0);

                        return;
                    } else {
                        stateTimer = 0;
                        // Past mission 6: levelIndex becomes 7 and the briefing shows the closing
                        // text.
                        levelIndex++;
                        gameState = STATE_BRIEFING;

                        // Finishing the campaign on Easy (0) unlocks Normal, and on Normal (1)
                        // unlocks Hard. unlockedDifficulties is the number of selectable rows in the
                        // difficulty menu.
                        if (difficulty == 0 && unlockedDifficulties == 1)
                            unlockedDifficulties = 2;
                        else if (difficulty == 1 && unlockedDifficulties == 2)
                            unlockedDifficulties = 3;

                        // Saves the newly unlocked difficulty.
                        persistSettings(true);
                    }
                } else {
                    if (selectedMission <= 6 && selectedMission > 0) {
                        loadLevel(selectedMission);
                        currentMission = selectedMission;

                        selectedMission = 0;
                        gameState = STATE_BRIEFING;
                        this.stateTimer = 0;


                        missionSeconds = 0;

                    }
                }

                break;
            case STATE_BRIEFING: {
                int stateIndex = levelIndex - 1;
                int state = this.stateTimer / 1000;
                int len = this.stateTimer % 1000;
                int x = 0;
                int y = 0;
                int waitTime = 0;

                // Fast forward by pressing a key
                if (pressedKeys != 0) {
                    if (this.stateTimer < 0 || (state == 6 && len - 1 >= getTextLength(86 + stateIndex * 7))) {
                        if (levelIndex <= 6) {
                            this.stateTimer = 0;
                            gameState = STATE_LEVEL_START;
                            this.missionStartTime = System.currentTimeMillis();

                            // The briefing dropped the map buffer, so it is rebuilt and redrawn
                            // from the camera's stored scroll.
                            mapBuffer = Image.createImage(128, 128);

                            // Set the camera to default position
                            renderMap(cameraActor.x, cameraActor.y);
                        } else {
                            titleImage = loadImage(24);

                            showingText = true;
                            frameCounter = 0;
                            stateTimer = -1;
                            gameState = STATE_CREDITS;
                        }

                        return;
                    } else {
                        stateTimer = -1;
                    }
                }

                // Mission briefing
                if (this.stateTimer == 0 || this.stateTimer == -1) {
                    // The frames and portraits are drawn on the first typing frame (0) and before
                    // a full static page (-1).
                    mapBuffer = null;
                    System.gc();

                    g.setColor(0);
                    g.setClip(0, 0, 128, 131);
                    g.fillRect(0, 0, 128, 131);

                    drawFrame(g, 1, 1, 96, 29);
                    drawFrame(g, 1, 31, 126, 96);
                    drawFrame(g, 30, 98, 126, 129);

                    g.setClip(0, 0, 128, 131);
                    g.setColor(0xFFFFFF);

                    g.drawRect(99, 2, 24, 26);	// Right
                    g.drawRect(3, 100, 24, 26);	// Left

                    g.setColor(0x2B2B2F);
                    g.drawLine(126, 120, 126, 120 + 6);
                    g.drawLine(124, 120, 124, 120 + 6);
                    g.setColor(0x585C61);
                    g.drawLine(125, 120, 125, 120 + 6);
                    g.setColor(0x6F7B5A);
                    g.drawLine(123, 120, 123, 120 + 6);
                    g.setColor(0x83906A);
                    g.fillRect(34, 120, 82, 7);

                    playClip(7);

                    setCommands(0, 4);

                    Image temp = loadImage(18);

                    g.setClip(100, 3, 22, 26);
                    g.drawImage(temp, 100, 3, 0);
                    temp = loadImage(22);
                    g.setClip(4, 101, 22, 26);
                    g.drawImage(temp, 4, 101, 0);

                    temp = null;
                    System.gc();
                }

                if (this.stateTimer >= 0) {
                    int dx = 5;
                    g.setClip(0, 0, 128, 131);

                    switch (state) {
                        case 0:
                            g.setClip(5, 0, 87, 131);
                            x = 7;
                            y = 10;
                            waitTime = 25;
                            break;

                        case 1:
                            g.setClip(5, 0, 117, 131);
                            x = 64 - ((getText(81 + stateIndex * 7).length() * dx) >> 1);
                            y = 37;
                            waitTime = 25;
                            break;

                        case 2:
                            g.setClip(5, 0, 117, 131);
                            x = 7;
                            y = 53;
                            waitTime = 1;
                            break;

                        case 3:
                            g.setClip(5, 0, 117, 131);
                            x = 7;
                            y = 66;
                            waitTime = 1;
                            break;

                        case 4:
                            g.setClip(5, 0, 117, 131);
                            x = 7;
                            y = 79;
                            waitTime = 25;
                            break;

                        case 5:
                            g.setClip(34, 0, 88, 131);
                            x = 36;
                            y = 102;
                            waitTime = 1;
                            break;

                        case 6:
                            g.setClip(34, 0, 88, 131);
                            x = 36;
                            y = 115;
                            waitTime = 1;
                            break;
                    }

                    if (len - 1 < getTextLength(80 + state + stateIndex * 7)) {
                        // Type the next character
                        if (len - 1 >= 0) {
                            // Character len - 1 goes at x + 5(len - 1). The block before it is
                            // cleared and a cursor block is drawn after it; len 0 draws only the
                            // cursor.
                            if (len != 0) {
                                x += dx * (len - 1);
                            }

                            g.setColor(0x83906A);
                            g.fillRect(x + 2, y + 1, 5, 5);

                            g.setColor(0);

                            String s = getText(80 + state + stateIndex * 7).substring(len - 1, len);
                            drawText(g, 27, s, x, y, false);
                            g.fillRect(x + dx * s.length() + 2, y + 1, 5, 5);
                        } else {
                            g.setColor(0);
                            g.fillRect(x + 2, y + 1, 5, 5);
                        }
                    } else {
                        // Blink the cursor, then go on to the next line
                        int cursorX = x + dx * getText(80 + state + stateIndex * 7).length();

                        // The cursor is drawn light for 3 of every 6 frames.
                        if (this.stateTimer % 6 <= 2) {
                            g.setColor(0x83906A);
                        } else {
                            g.setColor(0);
                        }
                        g.fillRect(cursorX + 2, y + 1, 5, 5);

                        if (len - 1 >= getTextLength(80 + state + stateIndex * 7) + waitTime) {
                            if (state != 6) {
                                g.setColor(0x83906A);
                                g.fillRect(cursorX + 2, y + 1, 5, 5);
                                this.stateTimer = (state + 1) * 1000;
                            } else {
                                this.stateTimer = 6036 - (state * 1000 + 36) % 6 + this.stateTimer % 6;
                            }
                        }
                    }

                    this.stateTimer++;
                    break;
                }

                if (stateTimer == -1) {
                    g.setColor(0);
                    g.setClip(0, 0, 128, 131);

                    // Full static page: all seven lines, then an "X" at x 15, inside "[  ]", for
                    // each done objective whose line is not empty.
                    drawText(g, 27, getText(80 + stateIndex * 7), 7, 10, false);
                    drawText(g, 27, getText(81 + stateIndex * 7), 60, 37, true);
                    drawText(g, 27, getText(82 + stateIndex * 7), 7, 53, false);
                    drawText(g, 27, getText(83 + stateIndex * 7), 7, 66, false);
                    drawText(g, 27, getText(84 + stateIndex * 7), 7, 79, false);
                    drawText(g, 27, getText(85 + stateIndex * 7), 36, 102, false);
                    drawText(g, 27, getText(86 + stateIndex * 7), 36, 115, false);

                    if (levelIndex <= 6) {
                        for (int a = 2; a <= 4; a++) {
                            if (getTextLength(80 + a + stateIndex * 7) > 0 && objectiveFlags[a - 2]) {
                                switch (a) {
                                    case 2:
                                        drawText(g, 27, "X", 15, 53, false);
                                        break;

                                    case 3:
                                        drawText(g, 27, "X", 15, 66, false);
                                        break;

                                    case 4:
                                        drawText(g, 27, "X", 15, 79, false);
                                        break;
                                }
                            }
                        }
                    }
                    this.stateTimer = -2;
                }
                break;
            }
            case STATE_MISSION_SELECT: {
                // currentMission is reused here as a scroll offset in pixels: it grows by 2 per
                // frame and commits the move at 10.
                if (stateTimer == -1) {
                    System.gc();
                    stateTimer = 0;
                    currentMission = 0;

                    g.setColor(0);
                    g.setClip(0, 0, 128, 131);
                    g.fillRect(0, 0, 128, 131);

                    // Opens on the mission after the last one cleared at this difficulty:
                    // bestMission 2 puts mission 3 in the centre.
                    menuIndex = (byte) ((0 + bestMission[difficulty]) % 6);
                    // bestMission 2 puts mission 3 in the centre row.
                    setCommands(3, 1);
                }

                g.setClip(0, 0, 128, 131);

                g.setColor(0);
                g.fillRect(32, 47, 62, 84);

                for (int i = 0; i < 6; i++) {
                    // Row i = 3 sits at y 107, the centre between the arrows, and shows mission
                    // menuIndex + 1.
                    int y1 = 71 + i * 12;
                    int m = 0;
                    if (stateTimer == 1)
                        y1 += currentMission;

                    if (stateTimer == 2)
                        y1 -= currentMission;

                    // Brightness ramps from 0 at y 71 to 255 at 107 and back down: y 95 gives 170.
                    if (y1 <= 107)
                        m += (255 * (y1 - 71)) / 36;

                    if (y1 > 107)
                        m += 255 - ((255 * (y1 - 107)) / 36);

                    if (m > 255)
                        m = 255;

                    if (m < 0)
                        m = 0;

                    // Missions past the best cleared are red, open ones green, and the centre row
                    // bright green.
                    if ((menuIndex + i + 3) % 6 > bestMission[difficulty])
                        g.setColor(m << 16);
                    else if (y1 != 107)
                        g.setColor(m << 8);
                    else
                        g.setColor(0x70FF70);
                    g.drawString(getText(71 + (menuIndex + i + 3) % 6), 32, y1, Graphics.LEFT | Graphics.BOTTOM);
                }

                int arrowColor = 0;
                if (frameCounter % 45 < 11) {
                    // The arrow colour cycles over 45 frames: green brightens, fades to white,
                    // returns to green, then darkens. drawRadar wraps frameCounter at 180, a
                    // multiple of 45, so the cycle has no jump.
                    arrowColor = (255 * (frameCounter % 45) / 10) << 8;
                } else if (frameCounter % 45 < 22) {
                    arrowColor = (255 * (frameCounter % 45 - 11) / 10) << 16;
                    arrowColor += 0xFF00;
                    arrowColor += 255 * (frameCounter % 45 - 11) / 10;
                } else if (frameCounter % 45 < 33) {
                    arrowColor = (255 - (255 * (frameCounter % 45 - 22) / 10)) << 16;
                    arrowColor += 0xFF00;
                    arrowColor += (255 - (255 * (frameCounter % 45 - 22) / 10));
                } else {
                    arrowColor = (255 - (255 * (frameCounter % 45 - 33) / 11)) << 8;
                }

                g.setColor(arrowColor);
                g.fillRect(23, 98, 2, 6);
                g.fillRect(25, 99, 2, 4);
                g.fillRect(27, 100, 2, 2);
                g.fillRect(95, 100, 2, 2);
                g.fillRect(97, 99, 2, 4);
                g.fillRect(99, 98, 2, 6);

                if (stateTimer == 0) {
                    // Up or 2
                    if ((pressedKeys & 0x1004) != 0) {
                        stateTimer = 1;
                        currentMission = 0;
                    } else if ((pressedKeys & 0x8100) != 0) { // Down or 8
                        stateTimer = 2;
                        currentMission = 0;
                    }

                    // Back keys
                    if ((pressedKeys & 0x122000) != 0) {
                        stateTimer = -1;
                        gameState = STATE_DIFFICULTY;
                    }

                    // Select keys
                    if ((pressedKeys & 0x54020) != 0) {
                        selectedMission = menuIndex + 1;
                        // Only missions up to one past the best cleared can start: bestMission 2
                        // allows missions 1-3.
                        if (selectedMission - 1 <= bestMission[difficulty]) {
                            // Locked missions are ignored; bestMission 2 allows missions 1 to 3.
                            stateTimer = 0;
                            gameState = STATE_LOADING;
                        }
                    }
                }

                if (stateTimer == 1 || stateTimer == 2) {
                    // After 5 frames of scrolling, the centre moves by one mission; a byte -1 from
                    // the modulo wraps to 5.
                    if (currentMission >= 10) {
                        currentMission = 0;
                        if (stateTimer == 2) {
                            menuIndex++;
                            menuIndex %= 6;
                        }

                        if (stateTimer == 1) {
                            menuIndex--;
                            menuIndex %= 6;
                            if (menuIndex == -1) {
                                menuIndex = 5;
                            }
                        }

                        stateTimer = 0;
                    }
                }

                drawRadar(g);

                g.drawImage(titleImage, 64, 6, Graphics.TOP | Graphics.HCENTER);

                currentMission += 2;
                break;
            }


            case STATE_CREDITS:
                // Back keys (bits 17, 20) or running past the last page return to the main menu.
                if ((pressedKeys & 0x120000) != 0 || frameCounter >= Credits.credits.length) {
                    stateTimer = -1;
                    gameState = STATE_MAIN_MENU;


                    System.gc();
                } else {
                    // The right soft key moves to the next credits page at once.
                    if ((pressedKeys & (1 << 18)) != 0) {
                        showingText = true;
                        this.frameCounter++;
                        this.stateTimer = 0;
                        return;
                    }

                    if (showingText) {
                        g.setClip(0, 0, 128, 131);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 131);

                        g.drawImage(titleImage, 64, 6, Graphics.TOP | Graphics.HCENTER);

                        // Draw credit metadata
                        if (frameCounter == -1) {
                            // The about page is drawn once, then showingText is cleared so that it
                            // stays until a key.
                            int y;

                            y = 44;
                            drawText(g, 28, getText(18) + cMIDlet.instance.getAppProperty("MIDlet-Version"), 64, y, true);

                            y += 18;
                            drawText(g, 28, getText(19), 64, y, true);
                            y += 13;
                            drawText(g, 28, getText(20), 64, y, true);
                            y += 13;
                            drawText(g, 28, getText(21), 64, y, true);
                            y += 18;
                            drawText(g, 28, getText(22), 64, y, true);
                            y += 13;
                            drawText(g, 28, getText(23), 64, y, true);

                            showingText = false;

                            // Setup for the actual credits screen
                            this.stateTimer = 0;

                            setCommands(2, 4);

                            return;
                        }

                        if (frameCounter >= 0) {
                            int gColor;
                            int y = 55;

                            for (int a = 0, b = Credits.credits[frameCounter].length - 1; a <= b; y += 12, a++) {
                                gColor = 0;

                                if (stateTimer < 50)
                                    gColor = (stateTimer - 10 * a) * 20;
                                else
                                    gColor = 255 - (stateTimer - 50 - 10 * a) * 20;

                                if (gColor > 255) gColor = 255;

                                if (gColor > 0) {
                                    g.setColor(0, gColor, 0);
                                    g.drawString(Credits.credits[frameCounter][a], 64, y, Graphics.HCENTER | Graphics.TOP);
                                } else if (a == b && stateTimer > 50) {
                                    stateTimer = -1;
                                    frameCounter++;
                                }
                            }

                            this.stateTimer++;
                        }
                    }
                }

                break;

            // Death screen
            case 11:
                // Setup gives a blank left key and Continue on the right.
                if (stateTimer == -1) {
                    setCommands(0, 8);
                    stateTimer++;
                } else {
                    g.setColor(0);
                    g.setClip(0, 0, 128, 131);
                    // Black frames close in 8 pixels per frame; after 9 frames (0 to 64) the
                    // message appears.
                    if (stateTimer <= 64) {
                        for (int i = 0; i < 8; i++) {
                            g.drawRect(stateTimer + i, stateTimer + i, 128 - 2 * (stateTimer + i), 131 - 2 * (stateTimer + i));
                        }
                        stateTimer += 8;
                    } else {
                        // On Hard with counter 4 at 3 or more, the game is over and a key returns
                        // to the main menu; otherwise a key respawns at the checkpoint.
                        if (difficulty == 2 && playerStats[4] >= 3) {
                            g.setColor(0xFF00);
                            g.drawString(getText(2), 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
                            g.drawString(getText(3), 64, 66, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.setColor(0xFF0000);
                            g.drawString(getText(6), 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
                            g.drawString(getText(8), 64, 66, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    if (pressedKeys != 0) {
                        if (difficulty == 2 && playerStats[4] >= 3) {
                            unloadLevel();
                            titleImage = loadImage(24);
                            stateTimer = -1;
                            gameState = STATE_MAIN_MENU;
                        } else {
                            GameCanvas.instance.spawnLevelActors();
                            gameState = STATE_LEVEL_START;
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Draws the title-screen radar and advances frameCounter, so every screen that calls it shares
     * the same sweep.
     */
    public void drawRadar(Graphics g) {
        g.setClip(0, 0, 128, 131);
        g.setColor(0x3000);
        g.fillArc(-21, 5, 72, 72, 0, 360);

        for (int i = 0; i <= 10; i++) {
            g.setColor(0xFF00 & (((144 - (96 * i / 10)) << 8)));
            // Eleven 10-degree wedges trail the sweep at 2 degrees per frame; green falls from 144
            // at the front to 48 at the back.
            g.fillArc(-20, 6, 70, 70, (frameCounter << 1) - (i * 10), 10);
        }


        // Radar markers, each entry is angle, x, y
        for (int i = 0, r = (radarMarkers.length / 3); i < r; i++) {
            // Show the marker while the sweep is within 90 degrees past its angle
            if ((radarMarkers[i * 3] < 270 && ((frameCounter << 1) > radarMarkers[i * 3] && (frameCounter << 1) < radarMarkers[i * 3] + 90))
                    || (radarMarkers[i * 3] >= 270 && ((frameCounter << 1) > radarMarkers[i * 3] || (frameCounter << 1) < radarMarkers[i * 3] - 270))) {

                // Draw markers
                g.setColor(((0 + ((255 * ((radarMarkers[i * 3] + 90 - (frameCounter << 1)) % 360)) / 90)) << 16)
                        + ((48 + ((207 * ((radarMarkers[i * 3] + 90 - (frameCounter << 1)) % 360)) / 90)) << 8)
                        + (0 + ((255 * ((radarMarkers[i * 3] + 90 - (frameCounter << 1)) % 360)) / 90)));
                // A dot shows for 90 degrees after the sweep passes its angle; angles of 270 or
                // more wrap past 0, so 287 shows while the sweep is above 287 or below 17. Its
                // colour fades from near white to dark green: a dot at 40 with the sweep at 50
                // gets 226, 232, 226.
                g.fillArc(radarMarkers[i * 3 + 1] - 2, radarMarkers[i * 3 + 2] - 2 - 20, 5, 5, 0, 360);
            }
        }

        g.setColor(0x8000);
        g.drawArc(-3, 23, 35, 35, 0, 360);
        g.drawArc(-20, 6, 70, 70, 0, 360);

        // Cross hairs
        g.drawLine(15, -4, 15, 80 + 6);
        // The crosshair lines cross at (15, 41), the centre of both circles.
        g.drawLine(0, 41, 60, 41);
        frameCounter++;

        // A full turn takes 180 frames.
        if ((frameCounter << 1) >= 360)
            frameCounter = 0;
    }

}
