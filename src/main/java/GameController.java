/*
 * Runs the game's screens as a state machine that loads each screen in small steps, builds its
 * scene graph, routes key commands and drives music. The host calls update and then paint once per
 * frame. Update first turns a pending soft-key command into a queued state or popup change, then
 * swaps in the queued state, performs one loading step, and finally passes input to the popup or
 * the root scene. Command handlers only write pendingState, pendingPopup or flags, so every
 * transition happens at a frame boundary. Strings come from a per-locale binary resource, level
 * names from stages.bin, and progress from a saved record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Scene so that nodes built here report presses back through onCommand. The live
 * instance is published in a static field for getInstance until dispose clears it.
 */
public final class GameController implements Scene
{
    /*-------------------------------*\
    |* # CONSTANTS                   *|
    \*-------------------------------*/

    private static final String[] SOUND_FILES = {
            "/theme.mid", "/ingame.mid",
            "/win_fx.mid", "/lose_fx.mid",
            "/menu_sfx.mid", "/place_item_sfx.mid"
    };

    /**
     * Parallel to SOUND_FILES: true marks a short effect and false a music track. LOGO loading
     * step 6 passes both arrays to Settings.loadSounds.
     */
    private static final boolean[] SOUND_IS_SFX = {
            false, false, false, false, true, true
    };

    /**
     * Track lengths in seconds, indexed by loaded slot. In musicMode, updateTimers multiplies an
     * entry by 1000 to get the countdown before the tune is restarted.
     */
    private static final int[] SOUND_DURATION = {
            32, 31, 2, 5, 3, 3
    };

    /**
     * Logical sound indexes. Each one is mapped through soundIds before it reaches Settings, so
     * with reduced audio SOUND_GAME, SOUND_GOOD and SOUND_BAD all end up playing slot 0.
     */
    private static final int SOUND_MAIN = 0;
    private static final int SOUND_GAME = 1;
    private static final int SOUND_GOOD = 2;
    private static final int SOUND_BAD = 3;
    private static final int SOUND_MENU = 4;
    /**
     * Milliseconds left before updateTimers restarts the current tune in musicMode. It is lowered
     * by frameDelta each frame and reset to 0 by stopSound and by any change of sound in
     * playSound.
     */
    private int countdown;

    /**
     * Maps a logical sound index to the loaded slot that Settings plays. It is filled in LOGO
     * loading step 6 and is the identity mapping unless reduced audio points entries 1 to 3 at 0.
     */
    private static int[] soundIds = new int[SOUND_FILES.length];

    /**
     * Holds strings 0 to 499 when Settings.cacheStrings is on, and getString then indexes it
     * directly. When caching is off it stays null and every lookup goes through readString.
     */
    private static String[] stringTable;

    /**
     * Counts the dialogue rows actually built for the current passed, failed or challenge screen.
     * Rows shorter than eight characters are skipped and not counted.
     */
    private int entryCount;

    // Left and right soft key string ids, two entries per state
    private int[] navTable = {
            -1, -1, -1, -1, 1, -1,
            8, 9, -1, -1, 1, 7,
            1, 12, -1, 12, -1, 12,
            8, 9, 8, 9, -1, -1,
            -2, -2, 1, 12, 24, 21,
            24, 7, 21, 12, 21, 12,
            21, -1, -1, -1, -1, -1,
            -1, -1
    };

    /**
     * Resource paths for font slots 0, 1 and 2 in that order. loadFonts builds any slot that is
     * still null from the entry with the same index.
     */
    private static final String[] FONT_FILES = {
            "/small", "/big", "/medium"
    };

    /**
     * Shared bitmap fonts. Slot 0 draws soft-key labels, and slot 1 draws scores, dialog subtext
     * and line heights. Slot 2 is set to null by resetState on every state change, and the next
     * loadFonts call rebuilds it.
     */
    public static final BitmapFont[] fonts = new BitmapFont[3];

    /**
     * STATE_NONE marks pendingState and previousState as empty. The other ids index navTable
     * through setButtonsFor, so their numeric order matters: update starts music only for states
     * at or above STATE_TITLE, and showPauseMenu does nothing for states up to STATE_LANGUAGE.
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_SPLASH = 0;
    private static final int STATE_LOGO = 1;
    private static final int STATE_LANGUAGE = 2;
    private static final int STATE_SOUND_QUESTION = 3;
    private static final int STATE_TITLE = 4;
    private static final int STATE_MAIN_MENU = 5;
    private static final int STATE_SOUND_MENU = 6;
    private static final int STATE_HELP = 7;
    private static final int STATE_ABOUT = 8;
    private static final int STATE_EXIT_CONFIRM = 9;
    private static final int STATE_RUNWAY = 12;
    private static final int STATE_LEVEL_SELECT = 13;
    /**
     * These two states are package visible, unlike the rest, so code in the same package can pass
     * them to queueState.
     */
    static final int STATE_LEVEL_PASSED = 14;
    static final int STATE_LEVEL_FAILED = 15;
    private static final int STATE_SUCCESS = 16;
    private static final int STATE_CHALLENGE = 17;
    private static final int STATE_FAIL = 18;
    private static final int STATE_SPLASH_BUY_TRIAL = 19;
    private static final int STATE_SPLASH_BUY_URL = 20;
    private static final int STATE_SPLASH_BUY_EXIT = 21;
    /**
     * The first updateTimers call after init finds STATE_SPLASH and queues STATE_LOGO. The logo's
     * loading steps then load boxes, fonts, level data, progress and sounds.
     */
    private int state = STATE_SPLASH;

    /**
     * Written by queueState and by the command handlers, and consumed once per frame in update.
     * Only the last write before update applies it takes effect.
     */
    private int pendingState = STATE_NONE;
    /**
     * Set to the outgoing state on every switch. Command 6 on the challenge and URL screens
     * returns to it, and buildMessageDialog picks its slide-in side from it.
     */
    private int previousState = STATE_NONE;
    /**
     * update copies pendingAction into queuedAction and then clears pendingAction, so an action
     * set during a frame becomes visible at the next update.
     */
    private int queuedAction = -1;
    private int pendingAction = -1;
    private GameApp game;
    /**
     * Set from outside by soft-key presses and examined on every update that is not loading. It is
     * zeroed when a state finishes loading, when a popup opens or closes, by resetState and by
     * resetCommand. A key pressed during loading is therefore dropped.
     */
    int pendingCommand;
    int lastCommand;
    private SceneNode rootScreen;
    private SceneNode popup;
    private Image[] images;
    private boolean[] buttonVisible;
    private String[] buttonLabels;
    private boolean[] savedButtonVisible;
    private String[] savedButtonLabels;
    /**
     * Level scene for STATE_RUNWAY. It is created in loading step 0 and set to null by resetState;
     * update, updateTimers and paint forward to it only while in that state.
     */
    private StageScene board;
    private static GameController instance;
    /**
     * True from a state switch until that state's loading steps finish. While it is set, commands
     * are not handled, timers do not run, and paint shows only the spinner.
     */
    public boolean loading;
    /**
     * Recomputed at the top of every update from whether popup is non-null. paint and onCommand
     * therefore see the value from the latest update rather than the live field.
     */
    private boolean popupOpen;
    /**
     * Id of the popup content attached last: 0 is the button list, 6 the sound menu, and 9 the
     * dialog built from string 58. openPopup uses it to clear the old content before attaching new
     * content.
     */
    private int popupKind;
    /**
     * Popup id requested while a command is handled. It is applied by openPopup on the next update
     * that finds a popup open, then reset to -1.
     */
    private int pendingPopup = -1;
    /**
     * Current loading step. It is reset to 0 on each state switch and also sets the spinner angle
     * drawn by paint.
     */
    private int subIndex;
    /**
     * Set to 10 on every loading frame. Reaching it ends loading even when the state's own switch
     * never reports finished.
     */
    private int stepLimit;
    /**
     * Bit 0 makes paint fill the whole screen with backgroundColor first. STATE_RUNWAY clears it
     * after loading, so the level scene paints over the previous frame instead.
     */
    private int drawFlags;
    /**
     * Taken when a state finishes loading. updateTimers turns it into elapsedInState, which drives
     * the two-second logo and the three-second trial splash.
     */
    private long stateStartTime;
    private long lastFrameTime;
    private long elapsedInState;
    /**
     * Milliseconds since the previous update, after spike filtering. It is public and set to 0
     * when a spike or the Settings cap is hit.
     */
    public long frameDelta;
    private int backgroundColor;
    private boolean musicOn;
    /**
     * Logical sound that updateTimers keeps playing, or -1 for none. It is set by playSound;
     * soundRepeat decides whether it loops or plays once.
     */
    private int soundIndex;
    private boolean soundRepeat;
    /**
     * Toggled in STATE_ABOUT when lastKey matches a fixed code. While it is true, isLevelOpen
     * reports every level as open.
     */
    private boolean debugOverlay;
    private boolean debugFlag;
    /**
     * Moves the matching soft-key image down by one pixel for the next paint only, because
     * paintButtons clears both flags after drawing.
     */
    public boolean leftHighlight;
    public boolean rightHighlight;
    /**
     * Results of checkBuyOption(true) and checkBuyOption(false), computed on the title screen. The
     * menu flag adds the link entry to the main menu and a line to the help text. The exit flag
     * enables the link on the trial splash.
     */
    private boolean hasMenuLink;
    private boolean hasExitLink;
    /**
     * Set by init from the descriptor. In demo mode a suffix is added in About, a banner appears
     * on the main menu, and levels beyond the second of stage 0 lead to the buy screen.
     */
    private boolean demoMode;
    /**
     * Link label from readLabel, at most 16 characters. It is used as a main menu entry, in the
     * help text and as a soft-key label on the trial splash.
     */
    private String labelText;
    /**
     * Locale-specific URL from the descriptor, or null when empty. It is handed to the host as
     * appLink just before a link exit.
     */
    private String linkUrl;
    private String versionText;
    /**
     * One flag per dialogue row, true when that row's left speaker (char 0) differs from the
     * previous row's. rowFlipRight compares char 5 instead. When the dialogue advances, a set flag
     * switches the last Motion argument from 1 to 10.
     */
    private boolean[] rowFlipLeft;
    private boolean[] rowFlipRight;
    /**
     * Char 0 of the first challenge row. The failed screen takes its line from string 472 onward
     * when this is 'T', and from 469 onward otherwise.
     */
    private char rowSide;
    /**
     * Rotate through three failure lines per side. Each wraps to 0 once past 2, and both persist
     * from one failure screen to the next.
     */
    private byte leftIndex;
    private byte rightIndex;
    /**
     * When set, a passed level queues STATE_RUNWAY directly instead of going on to level select or
     * dialogue.
     */
    public static boolean skipIntro;
    /**
     * Flat index of the current level, set on the challenge screen from indexOfLevel. When
     * (levelCounter + 1) % 5 == 0, the level is every fifth one and gets a dialogue screen after
     * it is passed.
     */
    private int levelCounter;
    /**
     * Added to 315 to pick the logo image id that buildHud and the menu loader use.
     */
    private short languageIndex;
    /**
     * Four sprite ids written by applyLeftFrames and applyRightFrames. Entry 0 is the base sprite
     * and entries 1 to 3 are the layers stacked on it. Each call overwrites all four entries.
     */
    private short[] leftFrameIds;
    private short[] rightFrameIds;
    private SceneNode menuRoot;
    /**
     * Level names per stage and per level, from stages.bin. The name chosen by currentLevel is
     * what STAGE_RUNWAY passes to StageScene.
     */
    private String[][] levelNames;
    /**
     * Per-level score, shown multiplied by 10, and status, shown as that many stars. A status of 3
     * or more unlocks the next level. Both arrays are sized by loadLevelData, filled by
     * loadProgress and written by saveProgress.
     */
    short[][] levelStars;
    byte[][] levelStatus;
    /**
     * Packs the stage into the high 16 bits and the level into the low bits; it is read back with
     * >> 16 and & 255. Stage 2, level 3 is (2 << 16) + 3 = 131075.
     */
    int currentLevel;

    /*-------------------------------*\
    |* # INIT                        *|
    \*-------------------------------*/

    GameController(final GameApp app)
    {
        // Repeats the field defaults and publishes this object as the shared instance. Scene
        // objects and button arrays are created later by init.
        this.pendingState = STATE_NONE;
        this.queuedAction = -1;
        this.pendingAction = -1;
        this.backgroundColor = 0;
        this.musicOn = false;
        this.soundIndex = -1;
        this.soundRepeat = false;
        this.debugOverlay = false;
        this.debugFlag = false;
        this.hasMenuLink = false;
        this.hasExitLink = false;
        this.demoMode = false;
        this.leftIndex = 0;
        this.rightIndex = 0;
        this.leftFrameIds = new short[4];
        this.rightFrameIds = new short[4];
        this.levelNames = null;
        this.levelStars = null;
        this.levelStatus = null;
        this.game = app;
        instance = this;
    }

    /**
     * Restores the saved soft keys, runs the current state's cleanup and releases the scene.
     * getInstance returns null afterwards, and dispose expects init to have run, because it uses
     * rootScreen.
     */
    final void dispose()
    {
        this.closePopup();
        this.resetState();
        this.rootScreen.release();
        instance = null;
    }

    /**
     * Must run before the first update, which reads rootScreen and the soft-key arrays allocated
     * here.
     */
    final void init()
    {
        this.rootScreen = new SceneNode();
        this.rootScreen.setActive(true);
        this.images = new Image[2];
        this.buttonVisible = new boolean[2];
        this.buttonLabels = new String[2];
        this.savedButtonVisible = new boolean[2];
        this.savedButtonLabels = new String[2];
        // Both soft-key backgrounds use image 55, and paintButtons reads the size of both from
        // slot 0.
        this.images[0] = Assets.getImage((short) 55);
        this.images[1] = Assets.getImage((short) 55);

        // Demo mode unless the property carries the expected key
        final String demo = this.readAppProperty("C2M-Demo");
        // A missing, empty or non-matching value all count as demo. Only the String.hashCode of
        // the trimmed value is compared, so whitespace around it does not change the result.
        this.demoMode = demo == null || demo.length() == 0 || demo.trim().hashCode() != -1657742682;
        this.versionText = this.readAppProperty("MIDlet-Version");
        this.readAppProperty("MIDlet-Name");
        // Seeds the frame clock, so the first frameDelta is measured from init rather than from
        // time zero.
        this.lastFrameTime = System.currentTimeMillis();
    }

    /*-------------------------------*\
    |* # ROOT SCREEN                 *|
    \*-------------------------------*/

    final SceneNode getRootScreen()
    {
        return this.rootScreen;
    }

    /**
     * Called once per frame before paint. Its steps run in a fixed order, so a command handled
     * this frame switches state in the same frame and loading starts at once.
     */
    final void update()
    {
        // A new delta more than ten times the previous one is zeroed. For example, a previous 40
        // ms and a new 500 ms gives 400 < 500, so frameDelta becomes 0. A previous delta of 0, on
        // the first frame or right after a zeroed spike, disables the check.
        final long previousDelta = this.frameDelta;
        this.frameDelta = System.currentTimeMillis() - this.lastFrameTime;

        // Discard sudden spikes in the frame time
        if (previousDelta > 0L && previousDelta * 10L < this.frameDelta)
        {
            this.frameDelta = 0L;
        }

        // Settings can also cap the delta. A delta above the cap becomes 0 rather than being
        // clamped to the cap.
        if (Settings.limitFrameDelta && this.frameDelta > Settings.maxFrameDelta)
        {
            this.frameDelta = 0L;
        }

        this.lastFrameTime = System.currentTimeMillis();

        this.popupOpen = false;

        if (this.popup != null)
        {
            this.popupOpen = true;
        }

        // Commands are acted on only once loading is done. While a popup is open it receives them
        // instead of the current state.
        if (this.pendingCommand != 0 && !this.loading)
        {
            final int cmd = this.pendingCommand;

            if (this.popupOpen)
            {
                switch (cmd)
                {
                    // Command 6 in the sound menu or the dialog popup asks to return to popup 0,
                    // which openPopup applies at the next update.
                    case 6:
                        switch (this.popupKind)
                        {
                            case 6:
                            {
                                this.setPendingPopup(0);
                                break;
                            }

                            case 9:
                            {
                                this.setPendingPopup(0);
                                break;
                            }

                            default:
                            {
                                break;
                            }
                        }

                        break;

                    // Command 5 on the dialog popup closes it, restoring the saved soft keys, and
                    // queues the main menu.
                    case 5:
                        switch (this.popupKind)
                        {
                            case 9:
                            {
                                this.closePopup();
                                this.queueState(STATE_MAIN_MENU);
                                break;
                            }

                            default:
                            {
                                break;
                            }
                        }

                        break;

                    default:
                        break;
                }
            }
            else
            {
                switch (this.state)
                {
                    // Any command skips the rest of the two-second logo delay.
                    case STATE_LOGO:
                    {
                        this.queueState(STATE_LANGUAGE);
                        break;
                    }

                    // Command 6 answers with music off and command 5 with music on. Any other
                    // command falls out through break and leaves the question on screen.
                    case STATE_SOUND_QUESTION:
                        if (cmd == 6)
                        {
                            this.musicOn = false;
                        }
                        else
                        {
                            if (cmd != 5)
                            {
                                break;
                            }

                            this.musicOn = true;
                        }

                        this.queueState(STATE_TITLE);
                        break;

                    case STATE_TITLE:
                        this.queueState(STATE_MAIN_MENU);
                        break;

                    case STATE_MAIN_MENU:
                        if (cmd == 6)
                        {
                            this.queueState(STATE_EXIT_CONFIRM);
                        }

                        break;

                    case STATE_SOUND_MENU:
                    case STATE_HELP:
                        if (cmd == 6)
                        {
                            this.queueState(STATE_MAIN_MENU);
                        }

                        break;

                    case STATE_ABOUT:
                        if (cmd == 6)
                        {
                            this.queueState(STATE_MAIN_MENU);
                        }

                        break;

                    // Command 5 leads to the trial splash rather than exiting directly, and
                    // command 6 returns to the menu.
                    case STATE_EXIT_CONFIRM:
                        if (cmd == 5)
                        {
                            this.queueState(STATE_SPLASH_BUY_TRIAL);
                        }

                        if (cmd == 6)
                        {
                            this.queueState(STATE_MAIN_MENU);
                        }

                        break;

                    // During play, soft-key commands go straight to the level scene.
                    case STATE_RUNWAY:
                        this.board.onKeyClicked(cmd);
                        break;

                    case STATE_LEVEL_SELECT:
                        if (cmd == 6)
                        {
                            this.queueState(STATE_MAIN_MENU);
                        }

                        break;

                    // Command 5 advances the dialogue. For a level that is not a fifth one, the
                    // passed screen built no dialogue, so advanceLevel runs directly.
                    case STATE_LEVEL_PASSED:
                        if (cmd == 5)
                        {
                            if ((this.levelCounter + 1) % 5 != 0)
                            {
                                this.advanceLevel(true);
                                break;
                            }

                            // Finds the three containers by the ids given to them when the screen
                            // was built: 43 for left speakers, 49 for right speakers, 50 for
                            // bubbles. Their children are parallel, one per dialogue row.
                            SceneNode leftSpeakers = this.getRootScreen().findChild((byte) 43);
                            SceneNode rightSpeakers = this.getRootScreen().findChild((byte) 49);
                            SceneNode bubbles = this.getRootScreen().findChild((byte) 50);
                            SceneNode[] nodes1 = leftSpeakers.getChildren();
                            SceneNode[] nodes2 = rightSpeakers.getChildren();
                            SceneNode[] nodes3 = bubbles.getChildren();

                            // Finds the single active row. Rows are activated one at a time,
                            // starting with row 0 when the screen is built.
                            for (int r = 0; r < nodes3.length; ++r)
                            {
                                if (nodes3[r].isActive())
                                {
                                    nodes3[r].setActive(false);
                                    nodes1[r].setActive(false);
                                    nodes2[r].setActive(false);

                                    // If a next row exists, it becomes active and visible and is
                                    // moved in. Otherwise the last row was active and the dialogue
                                    // ends.
                                    if (r < nodes3.length - 1)
                                    {
                                        nodes3[r + 1].setActive(true);
                                        nodes1[r + 1].setActive(true);
                                        nodes2[r + 1].setActive(true);
                                        bubbles.findChild((byte) 44).startAnimation();

                                        // Even rows sit at x 0 inside the bubbles container and
                                        // odd rows at width + width / 6. An even-to-odd step
                                        // therefore gives the container a Motion to the negative
                                        // of that offset; with width 176 that is -(176 + 29) =
                                        // -205.
                                        if (r % 2 == 0)
                                        {
                                            bubbles.addMotion(new Motion(-GameApp.width - GameApp.width / 6,
                                                    0, 1));

                                            // When the speaker changes on the next row, 10 is used
                                            // as the last Motion argument instead of 1 for the
                                            // outgoing left speaker.
                                            if (this.rowFlipLeft[r + 1])
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        10));
                                            }
                                            else
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        1));
                                                nodes1[r + 1].addMotion(new Motion(0, 0, 1));
                                            }

                                            if (this.rowFlipRight[r + 1])
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        10));
                                                nodes2[r + 1].addMotion(new Motion(0, 0, 10));
                                            }
                                            else
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        1));
                                                nodes2[r + 1].addMotion(new Motion(0, 0, 1));
                                            }
                                        }
                                        else
                                        {
                                            // On an odd-to-even step the container gets a Motion
                                            // back to 0, where the even row r + 1 is placed.
                                            bubbles.addMotion(new Motion(0, 0, 1));

                                            if (this.rowFlipLeft[r + 1])
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        10));
                                                nodes1[r + 1].addMotion(new Motion(0, 0, 10));
                                            }
                                            else
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        1));
                                                nodes1[r + 1].addMotion(new Motion(0, 0, 1));
                                            }

                                            if (this.rowFlipRight[r + 1])
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        10));
                                            }
                                            else
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        1));
                                                nodes2[r + 1].addMotion(new Motion(0, 0, 1));
                                            }
                                        }

                                        // Row r stays visible while it moves away, and row r - 1,
                                        // already moved off, is hidden.
                                        nodes3[r + 1].setVisible(true);
                                        nodes1[r + 1].setVisible(true);
                                        nodes2[r + 1].setVisible(true);

                                        if (r > 0)
                                        {
                                            nodes3[r - 1].setVisible(false);
                                        }

                                        if (r > 0)
                                        {
                                            nodes2[r - 1].setVisible(false);
                                        }

                                        if (r > 0)
                                        {
                                            nodes1[r - 1].setVisible(false);
                                        }

                                        // Stops the scan so the row just activated is not handled
                                        // again by the next loop pass; without it, one press would
                                        // run through every remaining row.
                                        break;
                                    }

                                    // The last row was showing, so the dialogue is left for level
                                    // select or the main menu.
                                    this.advanceLevel(true);
                                }
                            }
                        }
                        else if (cmd == 6)
                        {
                            // Command 6 on the passed screen replays the same level.
                            this.queueState(STATE_RUNWAY);
                        }

                        break;

                    case STATE_LEVEL_FAILED:
                        if (cmd == 5)
                        {
                            // After a failure, command 5 retries the level and command 6 returns
                            // to the main menu.
                            this.queueState(STATE_RUNWAY);
                        }
                        else if (cmd == 6)
                        {
                            this.queueState(STATE_MAIN_MENU);
                        }

                        break;

                    // On the stage-complete screen, command 5 goes on to the challenge dialogue
                    // and command 6 goes back to level select.
                    case STATE_SUCCESS:
                        if (cmd == 5)
                        {
                            this.queueState(STATE_CHALLENGE);
                        }
                        else if (cmd == 6)
                        {
                            this.queueState(STATE_LEVEL_SELECT);
                        }

                        break;

                    // Advances the pre-level dialogue row by row, in the same way as the passed
                    // screen. After the final row, the level itself starts loading.
                    case STATE_CHALLENGE:
                        if (cmd == 5)
                        {
                            SceneNode leftSpeakers = this.getRootScreen().findChild((byte) 43);
                            SceneNode rightSpeakers = this.getRootScreen().findChild((byte) 49);
                            SceneNode bubbles = this.getRootScreen().findChild((byte) 50);
                            SceneNode[] nodes1 = leftSpeakers.getChildren();
                            SceneNode[] nodes2 = rightSpeakers.getChildren();
                            SceneNode[] nodes3 = bubbles.getChildren();

                            for (int r = 0; r < nodes3.length; ++r)
                            {
                                if (nodes3[r].isActive())
                                {
                                    nodes3[r].setActive(false);
                                    nodes1[r].setActive(false);
                                    nodes2[r].setActive(false);

                                    if (r < nodes3.length - 1)
                                    {
                                        nodes3[r + 1].setActive(true);
                                        nodes1[r + 1].setActive(true);
                                        nodes2[r + 1].setActive(true);
                                        bubbles.findChild((byte) 44).startAnimation();

                                        if (r % 2 == 0)
                                        {
                                            bubbles.addMotion(new Motion(-GameApp.width - GameApp.width / 6,
                                                    0, 1));

                                            if (this.rowFlipLeft[r + 1])
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        10));
                                            }
                                            else
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        1));
                                                nodes1[r + 1].addMotion(new Motion(0, 0, 1));
                                            }

                                            if (this.rowFlipRight[r + 1])
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        10));
                                                nodes2[r + 1].addMotion(new Motion(0, 0, 10));
                                            }
                                            else
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        1));
                                                nodes2[r + 1].addMotion(new Motion(0, 0, 1));
                                            }
                                        }
                                        else
                                        {
                                            bubbles.addMotion(new Motion(0, 0, 1));

                                            if (this.rowFlipLeft[r + 1])
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        10));
                                                nodes1[r + 1].addMotion(new Motion(0, 0, 10));
                                            }
                                            else
                                            {
                                                nodes1[r].addMotion(new Motion(-GameApp.width - GameApp.width / 6, 0,
                                                        1));
                                                nodes1[r + 1].addMotion(new Motion(0, 0, 1));
                                            }

                                            if (this.rowFlipRight[r + 1])
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        10));
                                            }
                                            else
                                            {
                                                nodes2[r].addMotion(new Motion(GameApp.width + GameApp.width / 6, 0,
                                                        1));
                                                nodes2[r + 1].addMotion(new Motion(0, 0, 1));
                                            }
                                        }

                                        nodes3[r + 1].setVisible(true);
                                        nodes1[r + 1].setVisible(true);
                                        nodes2[r + 1].setVisible(true);

                                        if (r > 0)
                                        {
                                            nodes3[r - 1].setVisible(false);
                                        }

                                        if (r > 0)
                                        {
                                            nodes2[r - 1].setVisible(false);
                                        }

                                        if (r > 0)
                                        {
                                            nodes1[r - 1].setVisible(false);
                                        }

                                        break;
                                    }

                                    System.out.println("STATE_RUNWAY");
                                    this.queueState(STATE_RUNWAY);
                                }
                            }
                        }
                        else if (cmd == 6)
                        {
                            // Command 6 backs out to whichever state opened the challenge,
                            // normally level select.
                            this.queueState(this.previousState);
                        }

                        break;

                    case STATE_FAIL:
                        if (cmd == 5)
                        {
                            this.queueState(STATE_MAIN_MENU);
                        }

                        break;

                    // Command 5 follows the link only when the matching option is set for this
                    // screen: the menu option for the URL and exit screens, the exit option for
                    // the trial splash. linkUrl is stored on the host before exiting.
                    case STATE_SPLASH_BUY_TRIAL:
                    case STATE_SPLASH_BUY_URL:
                    case STATE_SPLASH_BUY_EXIT:
                        if (cmd == 5 && (this.hasMenuLink && (this.state == STATE_SPLASH_BUY_URL
                                || this.state == STATE_SPLASH_BUY_EXIT) || this.hasExitLink && this.state ==
                                STATE_SPLASH_BUY_TRIAL))
                        {
                            this.game.host.appLink = this.linkUrl;
                            this.game.exit();
                        }

                        // Command 6 exits from the trial splash only when the exit option is set,
                        // returns to the previous state from the URL screen, and exits from the
                        // exit screen.
                        if (cmd == 6)
                        {
                            if (this.state == STATE_SPLASH_BUY_TRIAL)
                            {
                                if (this.hasExitLink)
                                {
                                    this.game.exit();
                                }
                            }
                            else
                            {
                                if (this.state != STATE_SPLASH_BUY_EXIT)
                                {
                                    this.queueState(this.previousState);
                                    break;
                                }

                                this.game.exit();
                            }
                        }

                        break;

                    default:
                        break;
                }
            }
        }

        // Applies the queued state. The old state's cleanup runs first, while state still names
        // it; then loading starts at step 0 with a black background fill.
        if (this.pendingState != STATE_NONE)
        {
            this.resetState();
            this.previousState = this.state;
            this.state = this.pendingState;
            this.pendingState = STATE_NONE;
            this.subIndex = 0;
            this.backgroundColor = 0;
            this.loading = true;
            this.drawFlags = 1;
        }

        if (this.pendingAction != -1)
        {
            this.queuedAction = this.pendingAction;
            this.pendingAction = -1;
        }

        // Runs one loading step per frame, which keeps each frame short and lets paint draw the
        // spinner between steps.
        if (this.loading)
        {
            this.stepLimit = 10;
            boolean finished = false;
            switch (this.state)
            {
                case STATE_LOGO:
                {
                    // Step order matters: progress (step 5) is read into arrays that the level
                    // data (step 4) allocates. Step 0 does nothing, so the first loading frame
                    // shows only the spinner.
                    switch (this.subIndex)
                    {
                        case 1:
                            Assets.loadBoxes("bbox.bin");
                            break;

                        case 2:
                            Assets.loadSprites(new short[]{
                                    212
                            });
                            break;

                        case 3:
                            loadFonts();
                            break;

                        case 4:
                            this.loadLevelData("stages.bin");
                            break;

                        case 5:
                            this.loadProgress();
                            break;

                        case 6:
                            // With reduced audio the in-game and result tunes fall back to the theme
                            byte[] sndOrder = {0, 1, 2, 3, 4, 5};
                            if (Settings.reducedAudio)
                            {
                                sndOrder[SOUND_GAME] = 0;
                                sndOrder[SOUND_GOOD] = 0;
                                sndOrder[SOUND_BAD] = 0;
                            }
                            // Redirected slots get no file name and no effect flag, so only slots
                            // whose soundIds entry equals their own index are loaded. With reduced
                            // audio, files 0, 4 and 5 are loaded.
                            String[] soundFiles = new String[sndOrder.length];
                            boolean[] isEffect = new boolean[sndOrder.length];
                            for (int i = 0; i < sndOrder.length; i++)
                            {
                                soundIds[i] = sndOrder[i];
                                if (sndOrder[i] == i)
                                {
                                    soundFiles[i] = SOUND_FILES[i];
                                    isEffect[i] = SOUND_IS_SFX[i];
                                }
                            }
                            Settings.loadSounds(soundFiles, isEffect);
                            break;

                        case 7:
                            finished = true;
                            break;

                        default:
                            break;
                    }

                    break;
                }

                case STATE_MAIN_MENU:
                case STATE_LEVEL_SELECT:
                {
                    // Menu screens need the background image 17 and the logo 315 + languageIndex.
                    // Once the logo is loaded, later visits finish on their first step; step 1
                    // does nothing.
                    if (!Assets.isLoaded((short) (315 + this.languageIndex)))
                    {
                        switch (this.subIndex)
                        {
                            case 0:
                                Assets.getImage((short) 17);
                                break;

                            case 2:
                                Assets.getImage((short) (315 + this.languageIndex));
                                break;

                            default:
                                break;
                        }

                        break;
                    }

                    // Nothing more to do.
                    finished = true;
                    break;
                }

                // Step 0 frees assets and builds the level scene from the selected name. Steps 1
                // to 10 each call initStep, because this state never reports finished and loading
                // ends only when subIndex reaches stepLimit.
                case STATE_RUNWAY:
                {
                    switch (this.subIndex)
                    {
                        case 0:
                            Assets.clear();
                            this.board = new StageScene(this, this.levelNames[this.currentLevel >> 16][this
                                    .currentLevel & 255]);
                            break;

                        default:
                            this.board.initStep();
                            break;
                    }

                    break;
                }

                default:
                {
                    // Nothing more to do.
                    finished = true;
                    break;
                }
            }

            // Steps stop at stepLimit even without finished. STATE_RUNWAY, for example, runs steps
            // 0 to 10 and ends on its eleventh loading frame.
            if (!finished && this.subIndex < this.stepLimit)
            {
                ++this.subIndex;
            }
            else
            {
                finished = true;
            }

            // The new state's entry actions run once, right after its last loading step.
            if (finished && this.loading)
            {
                this.drawFlags = 1;
                this.stateStartTime = System.currentTimeMillis();
                this.elapsedInState = 0L;
                this.backgroundColor = 0;
                // Drops any command that arrived during loading.
                this.pendingCommand = 0;
                // Plays the menu effect on every state entry when music and effects are enabled
                // and it is not already playing.
                this.playSoundIfEnabled(SOUND_MENU);

                // Soft-key labels come from the string resource, so they are set only once
                // loadLocaleResource has filled resourceBytes.
                if (resourceBytes != null)
                {
                    this.setButtonsFor(this.state);
                }

                // Music starts from the title onward: the in-game loop during play and the theme
                // elsewhere. playSound keeps the current tune running when the index has not
                // changed.
                if (this.state >= STATE_TITLE)
                {
                    if (this.state == STATE_RUNWAY)
                    {
                        this.playSound(SOUND_GAME, true);
                    }
                    else
                    {
                        this.playSound(SOUND_MAIN, true);
                    }
                }

                switch (this.state)
                {
                    case STATE_LOGO:
                    {
                        // The logo uses a white background, with sprite 212 drawn at the screen
                        // centre using anchor 3 (HCENTER | VCENTER).
                        this.backgroundColor = 0x00FFFFFF;
                        this.getRootScreen().addChild(NodeFactory.createImageNode((short) 212, GameApp.centerX,
                                GameApp.centerY, 3, 0));
                        break;
                    }

                    case STATE_SOUND_QUESTION:
                    {
                        this.getRootScreen().addChild(NodeFactory.createDialog(11, this));
                        break;
                    }

                    case STATE_TITLE:
                    {
                        // Besides the logo and text, title entry reads the descriptor values for
                        // the link: its label, the locale URL and the buy setup. The main menu and
                        // help screens read these values later.
                        this.backgroundColor = 0x00FFFFFF;
                        this.getRootScreen().addChild(this.buildHud(0));
                        final String aboutText = getString(27);
                        this.getRootScreen().addChild(NodeFactory.createTextNode(aboutText, (byte) 0, GameApp.centerX,
                                GameApp.height - GameApp.height / 4, 3, (byte) 1, GameApp.width - 5, -1, false)
                                .addComponent(new Action(true)));
                        this.labelText = this.readLabel();
                        // The URL property name ends with the current locale code, and an empty
                        // value is treated the same as a missing one.
                        String buyUrl = this.readAppProperty(new StringBuffer().append("C2M-URL-").append(localeCodes[langIndex]).toString());
                        if (buyUrl == null || buyUrl.length() == 0)
                        {
                            buyUrl = null;
                        }
                        this.linkUrl = buyUrl;
                        this.hasMenuLink = this.checkBuyOption(true);
                        this.hasExitLink = this.checkBuyOption(false);
                        break;
                    }

                    case STATE_MAIN_MENU:
                    {
                        this.buildMainMenu();
                        break;
                    }

                    case STATE_SOUND_MENU:
                    {
                        this.getRootScreen().addChild(this.buildSoundMenu());
                        break;
                    }

                    case STATE_HELP:
                    {
                        // Builds the help text. {moregames} becomes the link label on its own line
                        // when the menu link is on, or a single space otherwise; then help string
                        // 57 and the key list are appended, separated by blank lines.
                        String infoText = getString(15);
                        String linkText;

                        if (this.hasMenuLink)
                        {
                            String buyText = this.demoMode ? getString(492) : getString(493);
                            // Replaces {more} inside the buy sentence with the link label.
                            String linkLabel = replaceAll("{more}", this.labelText, buyText);
                            linkText = new StringBuffer().append("\n").append(linkLabel).append("\n")
                                    .toString();
                        }
                        else
                        {
                            linkText = " ";
                        }

                        infoText = replaceAll("{moregames}", linkText, infoText);
                        infoText = new StringBuffer().append(infoText)
                                .append("\n\n")
                                .toString();
                        infoText = new StringBuffer().append(infoText)
                                .append(getString(57))
                                .toString();
                        infoText = new StringBuffer().append(infoText)
                                .append("\n\n")
                                .toString();
                        infoText = new StringBuffer().append(infoText)
                                .append(this.buildControlsHelp())
                                .toString();
                        this.getRootScreen().addChild(NodeFactory.createTextNode(infoText, -1,
                                12, (byte) 37, this, (byte) 0, 3, 16729234,
                                14737632, 3).setActive(true));
                        break;
                    }

                    case STATE_ABOUT:
                    {
                        String aboutText = new StringBuffer().append(getString(83)).append("\n\n")
                                .append(getString(17)).toString();
                        final String version = new StringBuffer().append(this.versionText)
                                .append(this.demoMode ? new StringBuffer().append(" ").append(getString(54))
                                        .toString() : "").toString();
                        // {ver} becomes the descriptor version, followed in demo mode by a space
                        // and string 54.
                        aboutText = replaceAll("{ver}", version, aboutText);
                        this.getRootScreen().addChild(NodeFactory.createTextNode(aboutText, -1,
                                12, (byte) 37, this, (byte) 0, 3, 16729234,
                                14737632, 3).setActive(true));
                        break;
                    }

                    case STATE_EXIT_CONFIRM:
                    {
                        this.getRootScreen().addChild(NodeFactory.createDialog(13, this));
                        break;
                    }

                    case STATE_RUNWAY:
                    {
                        // Play turns off the background fill and frees menu assets before telling
                        // the scene that loading is done.
                        this.drawFlags = 0;
                        Assets.clear();
                        this.board.markDone();
                        break;
                    }

                    case STATE_LEVEL_SELECT:
                    {
                        this.buildLevelSelect();
                        break;
                    }

                    case STATE_LEVEL_PASSED:
                    case STATE_LEVEL_FAILED:
                    {
                        // The passed tune or the failed tune plays once.
                        this.playSound(this.state == STATE_LEVEL_PASSED ? SOUND_GOOD : SOUND_BAD, false);
                        this.backgroundColor = 0x00FFFFFF;
                        // There are three outcomes. skipIntro replays at once; a passed level that
                        // is not a fifth one moves on through advanceLevel; every other case
                        // builds a dialogue screen.
                        if (this.state == STATE_LEVEL_PASSED && skipIntro)
                        {
                            this.queueState(STATE_RUNWAY);
                        }
                        else if (this.state == STATE_LEVEL_PASSED && (this.levelCounter + 1) % 5 != 0)
                        {
                            this.advanceLevel(true);
                        }
                        else
                        {
                            this.backgroundColor = 0x00FFFFFF;
                            this.entryCount = 0;
                            final SceneNode leftSpeakers = new SceneNode((byte) 43);
                            leftSpeakers.setActive(true);
                            final SceneNode rightSpeakers = new SceneNode((byte) 49);
                            rightSpeakers.setActive(true);
                            final SceneNode bubbles = new SceneNode((byte) 50);
                            bubbles.setActive(true);
                            int bubbleSide = 0;

                            if (this.state == STATE_LEVEL_PASSED)
                            {
                                // Rows per dialogue block, one block per fifth level; block n
                                // starts at string 475 plus the sum of the earlier counts. After
                                // level index 9, chapter = 10 / 5 - 1 = 1, so firstEntry = 4 and
                                // the header is string 479.
                                final int[] rowCounts = {4, 2, 2, 3, 2, 4};
                                final int chapter = (this.levelCounter + 1) / 5 - 1;
                                int firstEntry = 0;

                                if (chapter > 0)
                                {
                                    for (int i = 0; i < chapter; ++i)
                                    {
                                        firstEntry = firstEntry + rowCounts[i];
                                    }
                                }

                                final String header = getString(firstEntry + 475);
                                // Char 11 of the block's first string holds the row count as a
                                // digit, so '3' - 48 gives 3 rows.
                                final int rows = header.charAt(11) - 48;
                                this.rowFlipRight = new boolean[rows];
                                this.rowFlipLeft = new boolean[rows];

                                for (int i = 0; i < rows; ++i)
                                {
                                    this.rowFlipLeft[i] = false;
                                    this.rowFlipRight[i] = false;
                                }

                                char lastLeftSpeaker = 32;
                                char lastRightSpeaker = 32;

                                for (int row = 0; row < rows; ++row)
                                {
                                    final String rowText = getString(firstEntry + 475 + row);

                                    // Rows shorter than eight characters are skipped, which leaves
                                    // gaps in the parallel child lists.
                                    if (rowText != null && rowText.length() > 7)
                                    {
                                        ++this.entryCount;
                                        final SceneNode node2 = new SceneNode();
                                        final SceneNode scrollNode = new SceneNode();
                                        final SceneNode highlightNode = new SceneNode();

                                        if (row == 0)
                                        {
                                            node2.setActive(true);
                                            scrollNode.setActive(true);
                                            highlightNode.setActive(true);
                                        }
                                        else
                                        {
                                            node2.setActive(false);
                                            scrollNode.setActive(false);
                                            highlightNode.setActive(false);
                                        }

                                        // This call fills leftFrameIds for the current row, and
                                        // the layer sprites added further down depend on those
                                        // values.
                                        final int height = Assets.getHeight(this.applyLeftFrames(rowText));
                                        // The spoken text starts at char 12. Its height is
                                        // measured with a limit of footerY minus the speaker
                                        // sprite's height.
                                        final String columnText = rowText.substring(12, rowText.length());
                                        final int textHeight = NodeFactory.measureText(columnText, (byte) 1, 19, 168,
                                                GameApp.footerY - height);
                                        Assets.getWidth(this.applyLeftFrames(rowText));
                                        Assets.getWidth(this.applyRightFrames(rowText));
                                        final int arrowOffset = Assets.getWidth((short) 29);
                                        int leftAnchor = 8;
                                        int rightAnchor = 4;
                                        // A row counts as secondary when char 1 is 'L' or char 6
                                        // is 'R'. That swaps the horizontal anchor bits between 8
                                        // and 4 (RIGHT and LEFT in Graphics terms), and its
                                        // negation is passed to createSpriteNode.
                                        final boolean secondaryRow = rowText.charAt(1) == 'L' || rowText.charAt(6) == 'R';

                                        if (!secondaryRow)
                                        {
                                            leftAnchor = 4;
                                            rightAnchor = 8;
                                        }

                                        // Marks a left speaker change from the previous row. Row 0
                                        // never sets a flag, because it only records its speaker.
                                        if (row != 0 && lastLeftSpeaker != rowText.charAt(0))
                                        {
                                            this.rowFlipLeft[row] = true;
                                        }

                                        lastLeftSpeaker = rowText.charAt(0);

                                        if (row != 0 && lastRightSpeaker != rowText.charAt(5))
                                        {
                                            this.rowFlipRight[row] = true;
                                        }

                                        lastRightSpeaker = rowText.charAt(5);
                                        // ImageItem.mirrored is a static flag, so it is set
                                        // immediately before each base sprite is built: false for
                                        // the left speaker and true for the right speaker.
                                        ImageItem.mirrored = false;
                                        node2.addChild(NodeFactory.createSpriteNode(this.applyLeftFrames(rowText),
                                                GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                        ImageItem.mirrored = true;
                                        scrollNode.addChild(NodeFactory.createSpriteNode(this.applyRightFrames(rowText),
                                                GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                        // The bubble is stacked from a top piece (31), one middle
                                        // piece (28) per full cell of text height, and a bottom
                                        // piece (26). With cellHeight 10 and textHeight 35, the
                                        // middle pieces go at y 15, 25 and 35, the bottom at 40,
                                        // and the tail at 50.
                                        final int halfCell = Assets.getHeight((short) 28) / 2;
                                        final int cellHeight = Assets.getHeight((short) 28);
                                        highlightNode.addChild(NodeFactory.createImageNode((short) 31, GameApp.centerX,
                                                halfCell, 3, 0));
                                        int filled;

                                        for (filled = 0; filled < textHeight / cellHeight; ++filled)
                                        {
                                            highlightNode.addChild(NodeFactory.createImageNode((short) 28,
                                                    GameApp.centerX, cellHeight + halfCell + filled * cellHeight, 3, 0));
                                        }

                                        highlightNode.addChild(NodeFactory.createImageNode((short) 26, GameApp.centerX,
                                                cellHeight + halfCell + halfCell + (filled - 1) * cellHeight, 3, 0));

                                        // A '<' at char 10 puts tail 29 left of centre; any other
                                        // character puts tail 30 right of centre. The first row's
                                        // choice decides which side the bubbles enter from.
                                        if (rowText.charAt(10) == '<')
                                        {
                                            highlightNode.addChild(
                                                    NodeFactory.createImageNode((short) 29, GameApp
                                                            .centerX - arrowOffset, cellHeight + halfCell + halfCell + filled * cellHeight, 3, 0));

                                            if (row == 0)
                                            {
                                                bubbleSide = 0;
                                            }
                                        }
                                        else
                                        {
                                            highlightNode.addChild(
                                                    NodeFactory.createImageNode((short) 30, GameApp
                                                            .centerX + arrowOffset, cellHeight + halfCell + halfCell + filled * cellHeight, 3, 0));

                                            if (row == 0)
                                            {
                                                bubbleSide = 1;
                                            }
                                        }

                                        // Layers 1 to 3 use the frame ids set for this row by the
                                        // applyLeftFrames and applyRightFrames calls above, with
                                        // mirroring off.
                                        ImageItem.mirrored = false;
                                        node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[1],
                                                GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                        node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[2],
                                                GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                        node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[3],
                                                GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                        scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[1],
                                                GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                        scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[2],
                                                GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                        scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[3],
                                                GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                        // The bubble text is centred horizontally and placed half
                                        // a cell below the top piece, inside the stacked frame.
                                        final SceneNode bubbleText = NodeFactory.createTextNode(columnText, 21,
                                                12, (byte) 37, this, (byte) 1, 128, 168,
                                                textHeight, 14737632, 14737632, 3, true);
                                        bubbleText.setActive(true);
                                        bubbleText.setPosition(GameApp.centerX, textHeight / 2 + halfCell);
                                        highlightNode.addChild(bubbleText);
                                        leftSpeakers.addChild(node2);
                                        rightSpeakers.addChild(scrollNode);
                                        bubbles.addChild(highlightNode);

                                        // Alternating bubble offsets let the container's own
                                        // Motion bring each row on screen in turn.
                                        if (row % 2 == 0)
                                        {
                                            highlightNode.setPosition(0, 0);
                                        }
                                        else
                                        {
                                            highlightNode.setPosition(GameApp.width + GameApp.width / 6, 0);
                                        }

                                        // Only row 0 starts on screen. Later speakers wait one
                                        // width plus a sixth away, each on its own side, until the
                                        // dialogue advances.
                                        if (row == 0)
                                        {
                                            scrollNode.setPosition(0, 0);
                                            node2.setPosition(0, 0);
                                        }
                                        else
                                        {
                                            scrollNode.setPosition(GameApp.width + GameApp.width / 6, 0);
                                            node2.setPosition(-(GameApp.width + GameApp.width / 6), 0);
                                        }

                                        if (row == 0)
                                        {
                                            node2.setVisible(true);
                                            scrollNode.setVisible(true);
                                            highlightNode.setVisible(true);
                                        }
                                        else
                                        {
                                            node2.setVisible(false);
                                            scrollNode.setVisible(false);
                                            highlightNode.setVisible(false);
                                        }

                                        // A right speaker char of '0' makes that row's right node
                                        // not focusable.
                                        if (rowText.charAt(5) == '0')
                                        {
                                            scrollNode.setFocusable(false);
                                        }
                                    }
                                }
                            }
                            else if (this.state == STATE_LEVEL_FAILED)
                            {
                                // Failure lines rotate, three per side, wrapping to 0 after index
                                // 2. The side is chosen by rowSide from the last challenge.
                                if (this.leftIndex > 2)
                                {
                                    this.leftIndex = 0;
                                }

                                if (this.rightIndex > 2)
                                {
                                    this.rightIndex = 0;
                                }

                                String rowText = null;

                                if (this.rowSide == 'T')
                                {
                                    rowText = getString(472 + this.leftIndex);
                                    ++this.leftIndex;
                                }
                                else
                                {
                                    rowText = getString(469 + this.rightIndex);
                                    ++this.rightIndex;
                                }

                                // The failure screen shows one row, fully on screen and active,
                                // built the same way as the dialogue rows.
                                if (rowText != null && rowText.length() > 7)
                                {
                                    ++this.entryCount;
                                    final SceneNode node2 = new SceneNode();
                                    final SceneNode scrollNode = new SceneNode();
                                    final SceneNode highlightNode = new SceneNode();
                                    node2.setActive(true);
                                    scrollNode.setActive(true);
                                    highlightNode.setActive(true);
                                    final int height = Assets.getHeight(this.applyLeftFrames(rowText));
                                    final String columnText = rowText.substring(12, rowText.length());
                                    final int textHeight = NodeFactory.measureText(columnText, (byte) 1, 19, 168,
                                            GameApp.footerY - height);
                                    Assets.getWidth(this.applyLeftFrames(rowText));
                                    Assets.getWidth(this.applyRightFrames(rowText));
                                    final int arrowOffset = Assets.getWidth((short) 29);
                                    int leftAnchor = 8;
                                    int rightAnchor = 4;
                                    final boolean secondaryRow = rowText.charAt(1) == 'L' || rowText.charAt(6) == 'R';

                                    if (!secondaryRow)
                                    {
                                        leftAnchor = 4;
                                        rightAnchor = 8;
                                    }

                                    ImageItem.mirrored = false;
                                    node2.addChild(NodeFactory.createSpriteNode(this.applyLeftFrames(rowText),
                                            GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                    ImageItem.mirrored = true;
                                    scrollNode.addChild(NodeFactory.createSpriteNode(this.applyRightFrames(rowText),
                                            GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                    final int halfCell = Assets.getHeight((short) 28) / 2;
                                    final int cellHeight = Assets.getHeight((short) 28);
                                    highlightNode.addChild(NodeFactory.createImageNode((short) 31, GameApp.centerX,
                                            halfCell, 3, 0));
                                    int filled;

                                    for (filled = 0; filled < textHeight / cellHeight; ++filled)
                                    {
                                        highlightNode.addChild(NodeFactory.createImageNode((short) 28, GameApp.centerX,
                                                cellHeight + halfCell + filled * cellHeight, 3, 0));
                                    }

                                    highlightNode.addChild(NodeFactory.createImageNode((short) 26, GameApp.centerX,
                                            cellHeight + halfCell + halfCell + (filled - 1) * cellHeight, 3, 0));

                                    if (rowText.charAt(10) == '<')
                                    {
                                        highlightNode.addChild(
                                                NodeFactory.createImageNode((short) 29, GameApp.centerX - arrowOffset, cellHeight + halfCell + halfCell + filled * cellHeight, 3, 0));
                                        bubbleSide = 0;
                                    }
                                    else
                                    {
                                        highlightNode.addChild(
                                                NodeFactory.createImageNode((short) 30, GameApp.centerX + arrowOffset, cellHeight + halfCell + halfCell + filled * cellHeight, 3, 0));
                                        bubbleSide = 1;
                                    }

                                    ImageItem.mirrored = false;
                                    node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[1],
                                            GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                    node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[2],
                                            GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                    node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[3],
                                            GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                    scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[1],
                                            GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                    scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[2],
                                            GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                    scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[3],
                                            GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                    final SceneNode bubbleText = NodeFactory.createTextNode(columnText, 21,
                                            12, (byte) 37, this, (byte) 1, 128, 168,
                                            textHeight, 14737632, 14737632, 3, true);
                                    bubbleText.setActive(true);
                                    bubbleText.setPosition(GameApp.centerX, textHeight / 2 + halfCell);
                                    highlightNode.addChild(bubbleText);
                                    leftSpeakers.addChild(node2);
                                    rightSpeakers.addChild(scrollNode);
                                    bubbles.addChild(highlightNode);
                                    highlightNode.setPosition(0, 0);
                                    scrollNode.setPosition(0, 0);
                                    node2.setPosition(0, 0);
                                    node2.setVisible(true);
                                    scrollNode.setVisible(true);
                                    highlightNode.setVisible(true);
                                }
                            }

                            // All three containers start one screen width off screen and get a
                            // Motion to x 0. The bubbles enter from the side of the first row's
                            // tail.
                            leftSpeakers.setPosition(-GameApp.width, 0);
                            rightSpeakers.setPosition(GameApp.width, 0);

                            if (bubbleSide == 0)
                            {
                                bubbles.setPosition(-GameApp.width, 0);
                            }
                            else
                            {
                                bubbles.setPosition(GameApp.width, 0);
                            }

                            leftSpeakers.addMotion(new Motion(0, 0, 6));
                            rightSpeakers.addMotion(new Motion(0, 0, 6));
                            bubbles.addMotion(new Motion(0, 0, 6));

                            this.getRootScreen().addChild(this.buildHud(2));
                            this.getRootScreen().addChild(leftSpeakers);
                            this.getRootScreen().addChild(rightSpeakers);
                            this.getRootScreen().addChild(bubbles);
                            // Passed shows strings 21 and 24 on the soft keys and failed shows 24
                            // and 7, replacing the navTable labels set earlier.
                            this.setButtonText(this.state == STATE_LEVEL_PASSED ? 21 : 24,
                                    this.state == STATE_LEVEL_PASSED ? 24 : 7);
                        }

                        break;
                    }

                    case STATE_SUCCESS:
                    {
                        this.backgroundColor = 0x00FFFFFF;
                        // The title and subtitle come from per-stage strings 328 + stage and 336 +
                        // stage.
                        this.getRootScreen().addChild(this.buildMessageDialog(
                                getString(328 + (this.currentLevel >> 16)),
                                getString(336 + (this.currentLevel >> 16))));

                        break;
                    }

                    case STATE_CHALLENGE:
                    {
                        this.backgroundColor = 0x00FFFFFF;
                        // Rows per level dialogue, with one entry for each of 30 flat level
                        // indexes. For levelIndex 2, firstEntry = 7 + 5 = 12 and the header is
                        // string 354.
                        final int[] rowCounts = {7, 5, 4, 4, 5, 4, 4, 4, 3, 3, 5, 4, 5, 4, 4, 4, 5, 3, 6, 4,
                                4, 3, 3, 3, 4, 4, 4, 3, 4, 8};
                        final int levelIndex = this.indexOfLevel(this.currentLevel);
                        // Records the flat index here, so that after the level the passed screen
                        // can tell whether it was a fifth level.
                        this.levelCounter = levelIndex;
                        int firstEntry = 0;

                        if (levelIndex > 0)
                        {
                            for (int i = 0; i < levelIndex; ++i)
                            {
                                firstEntry = firstEntry + rowCounts[i];
                            }
                        }

                        final String header = getString(firstEntry + 342);
                        final int rows = header.charAt(11) - 48;
                        this.entryCount = 0;
                        final SceneNode leftSpeakers = new SceneNode((byte) 43);
                        leftSpeakers.setActive(true);
                        final SceneNode rightSpeakers = new SceneNode((byte) 49);
                        rightSpeakers.setActive(true);
                        final SceneNode bubbles = new SceneNode((byte) 50);
                        bubbles.setActive(true);
                        this.rowFlipRight = new boolean[rows];
                        this.rowFlipLeft = new boolean[rows];

                        for (int i = 0; i < rows; ++i)
                        {
                            this.rowFlipLeft[i] = false;
                            this.rowFlipRight[i] = false;
                        }

                        char lastLeftSpeaker = 32;
                        char lastRightSpeaker = 32;
                        int bubbleSide = 0;

                        for (int row = 0; row < rows; ++row)
                        {
                            final String rowText = getString(firstEntry + 342 + row);

                            if (rowText != null && rowText.length() > 7)
                            {
                                ++this.entryCount;
                                final SceneNode node2 = new SceneNode();
                                final SceneNode scrollNode = new SceneNode();
                                final SceneNode highlightNode = new SceneNode();

                                if (row == 0)
                                {
                                    node2.setActive(true);
                                    scrollNode.setActive(true);
                                    highlightNode.setActive(true);
                                }
                                else
                                {
                                    node2.setActive(false);
                                    scrollNode.setActive(false);
                                    highlightNode.setActive(false);
                                }

                                final int height = Assets.getHeight(this.applyLeftFrames(rowText));
                                final String columnText = rowText.substring(12, rowText.length());
                                final int textHeight = NodeFactory.measureText(columnText, (byte) 1, 19, 168,
                                        GameApp.footerY - height);
                                Assets.getWidth(this.applyLeftFrames(rowText));
                                Assets.getWidth(this.applyRightFrames(rowText));
                                final int arrowOffset = Assets.getWidth((short) 29);
                                int leftAnchor = 8;
                                int rightAnchor = 4;
                                final boolean secondaryRow = rowText.charAt(1) == 'L' || rowText.charAt(6) == 'R';

                                if (!secondaryRow)
                                {
                                    leftAnchor = 4;
                                    rightAnchor = 8;
                                }

                                // The first row fixes rowSide, which the next failure screen uses
                                // to choose its line set.
                                if (row == 0)
                                {
                                    lastLeftSpeaker = rowText.charAt(0);
                                    this.rowSide = rowText.charAt(0);
                                }
                                else
                                {
                                    if (lastLeftSpeaker != rowText.charAt(0))
                                    {
                                        this.rowFlipLeft[row] = true;
                                    }

                                    lastLeftSpeaker = rowText.charAt(0);
                                }

                                if (row != 0 && lastRightSpeaker != rowText.charAt(5))
                                {
                                    this.rowFlipRight[row] = true;
                                }

                                lastRightSpeaker = rowText.charAt(5);
                                ImageItem.mirrored = false;
                                node2.addChild(NodeFactory.createSpriteNode(this.applyLeftFrames(rowText),
                                        GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                ImageItem.mirrored = true;
                                scrollNode.addChild(NodeFactory.createSpriteNode(this.applyRightFrames(rowText),
                                        GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                final int halfCell = Assets.getHeight((short) 28) / 2;
                                final int cellHeight = Assets.getHeight((short) 28);
                                highlightNode.addChild(NodeFactory.createImageNode((short) 31, GameApp.centerX,
                                        halfCell, 3, 0));
                                int filled;

                                for (filled = 0; filled < textHeight / cellHeight; ++filled)
                                {
                                    highlightNode.addChild(NodeFactory.createImageNode((short) 28, GameApp.centerX,
                                            cellHeight + halfCell + filled * cellHeight, 3, 0));
                                }

                                highlightNode.addChild(NodeFactory.createImageNode((short) 26, GameApp.centerX,
                                        cellHeight + halfCell + halfCell + (filled - 1) * cellHeight, 3, 0));

                                if (rowText.charAt(10) == '<')
                                {
                                    highlightNode.addChild(
                                            NodeFactory.createImageNode((short) 29, GameApp
                                                    .centerX - arrowOffset, cellHeight + halfCell + halfCell + filled * cellHeight, 3, 0));

                                    if (row == 0)
                                    {
                                        bubbleSide = 0;
                                    }
                                }
                                else
                                {
                                    highlightNode.addChild(
                                            NodeFactory.createImageNode((short) 30, GameApp
                                                    .centerX + arrowOffset, cellHeight + halfCell + halfCell + filled * cellHeight, 3, 0));

                                    if (row == 0)
                                    {
                                        bubbleSide = 1;
                                    }
                                }

                                ImageItem.mirrored = false;
                                node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[1],
                                        GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[2],
                                        GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                node2.addChild(NodeFactory.createSpriteNode(this.leftFrameIds[3],
                                        GameApp.width / 2, GameApp.height, 32 | leftAnchor, 0, !secondaryRow));
                                scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[1],
                                        GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[2],
                                        GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                scrollNode.addChild(NodeFactory.createSpriteNode(this.rightFrameIds[3],
                                        GameApp.width / 2, GameApp.height, 32 | rightAnchor, 0, !secondaryRow));
                                final SceneNode bubbleText = NodeFactory.createTextNode(columnText, 21,
                                        12, (byte) 37, this, (byte) 1, 128, 168,
                                        textHeight, 14737632, 14737632, 3, true);
                                bubbleText.setActive(true);
                                bubbleText.setPosition(GameApp.centerX, textHeight / 2 + halfCell);
                                highlightNode.addChild(bubbleText);
                                leftSpeakers.addChild(node2);
                                rightSpeakers.addChild(scrollNode);
                                bubbles.addChild(highlightNode);

                                if (row % 2 == 0)
                                {
                                    highlightNode.setPosition(0, 0);
                                }
                                else
                                {
                                    highlightNode.setPosition(GameApp.width + GameApp.width / 6, 0);
                                }

                                if (row == 0)
                                {
                                    scrollNode.setPosition(0, 0);
                                    node2.setPosition(0, 0);
                                }
                                else
                                {
                                    scrollNode.setPosition(GameApp.width + GameApp.width / 6, 0);
                                    node2.setPosition(-(GameApp.width + GameApp.width / 6), 0);
                                }

                                if (row == 0)
                                {
                                    node2.setVisible(true);
                                    scrollNode.setVisible(true);
                                    highlightNode.setVisible(true);
                                }
                                else
                                {
                                    node2.setVisible(false);
                                    scrollNode.setVisible(false);
                                    highlightNode.setVisible(false);
                                }

                                if (rowText.charAt(5) == '0')
                                {
                                    scrollNode.setFocusable(false);
                                }
                            }
                        }

                        leftSpeakers.setPosition(-GameApp.width, 0);
                        rightSpeakers.setPosition(GameApp.width, 0);

                        if (bubbleSide == 0)
                        {
                            bubbles.setPosition(-GameApp.width, 0);
                        }
                        else
                        {
                            bubbles.setPosition(GameApp.width, 0);
                        }

                        leftSpeakers.addMotion(new Motion(0, 0, 6));
                        rightSpeakers.addMotion(new Motion(0, 0, 6));
                        bubbles.addMotion(new Motion(0, 0, 6));
                        this.getRootScreen().addChild(this.buildHud(2));
                        this.getRootScreen().addChild(leftSpeakers);
                        this.getRootScreen().addChild(rightSpeakers);
                        this.getRootScreen().addChild(bubbles);
                        break;
                    }

                    case STATE_FAIL:
                    {
                        this.backgroundColor = 0x00FFFFFF;
                        // The fail screen is a message dialog with one soft key, label 21.
                        this.getRootScreen().addChild(this.buildSimpleDialog(getString(56)));
                        this.setButtonText(21, -1);
                        break;
                    }

                    case STATE_SPLASH_BUY_TRIAL:
                    {
                        this.backgroundColor = 0x00FFFFFF;
                        // Index -1 stops any tune and leaves updateTimers nothing to restart.
                        // Setting images to null below makes paintButtons draw the labels without
                        // backgrounds.
                        this.playSound(-1, false);
                        Assets.clear();
                        this.getRootScreen().addChild(NodeFactory.createImageNode((short) 212, GameApp.centerX,
                                GameApp.centerY, 3, 0));
                        this.images = null;

                        if (this.hasExitLink)
                        {
                            this.setButtonLabels(this.labelText, getString(7));
                        }

                        break;
                    }

                    case STATE_SPLASH_BUY_URL:
                    {
                        this.getRootScreen().addChild(
                                NodeFactory.createTextNode(getString(this.demoMode ? 494 : 495), this.demoMode ? 499 : 8,
                                        this.demoMode ? 12 : 9, (byte) 37, this, (byte) 0, 3, 16729234, 14737632, 3).setActive(true));

                        break;
                    }

                    case STATE_SPLASH_BUY_EXIT:
                    {
                        this.getRootScreen().addChild(
                                NodeFactory.createTextNode(getString(this.hasMenuLink ? 494 : 498), -1,
                                        12, (byte) 37, this, (byte) 0, 3, 16729234, 14737632, 3).setActive(true));

                        // With the menu link, the left key shows string 499; otherwise only the
                        // right key, string 7, is shown.
                        if (this.hasMenuLink)
                        {
                            this.setButtonText(499, 7);
                        }
                        else
                        {
                            this.setButtonText(-1, 7);
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Clearing loading here lets the same update go on to handle input below.
                this.loading = false;
            }
        }

        // While a popup exists, only the popup gets input, and state timers and music are held.
        // Otherwise timers run and the root scene gets input once loading is done.
        if (this.popupOpen)
        {
            if (this.pendingPopup != -1)
            {
                this.openPopup(this.pendingPopup);
                this.pendingPopup = -1;
            }

            // A popup closed by its own command earlier in this frame is skipped.
            if (this.popup == null)
            {
                return;
            }

            this.popup.handleInput(this);
        }
        else if (!this.loading)
        {
            this.updateTimers();

            if (this.rootScreen != null)
            {
                this.rootScreen.handleInput(this);
            }
        }
    }

    /**
     * Draws each visible soft key in a bottom corner, with labels anchored at 36 (BOTTOM | LEFT)
     * and 40 (BOTTOM | RIGHT). With a 100 px image, the left one is drawn at x -40 so only 60 px
     * show; key-label mode shows 10 px more.
     */
    private void paintButtons(final Graphics g)
    {
        int buttonWidth = 60;
        int sideOffset = 0;

        if (Settings.showKeyLabels)
        {
            sideOffset = 10;
        }

        final boolean hasImages = this.images != null;
        int imageWidth = 0;
        int imageHeight = 0;

        if (hasImages)
        {
            imageWidth = this.images[0].getWidth();
            imageHeight = this.images[0].getHeight();
        }

        // Resets the clip left over from earlier drawing, so the keys are never cut off.
        g.setClip(0, 0, GameApp.width, GameApp.height);

        if (this.buttonVisible[0])
        {
            if (hasImages)
            {
                g.drawImage(this.images[0], -(imageWidth - buttonWidth - sideOffset
                ), GameApp.footerY + (this.leftHighlight ? 1 : 0), 0);
                fonts[0].draw(g, this.buttonLabels[0], 1, GameApp.height, 36);
            }
            else
            {
                fonts[0].draw(g, this.buttonLabels[0], 1, GameApp.height, 36);
            }
        }

        if (this.buttonVisible[1])
        {
            if (hasImages)
            {
                g.drawImage(this.images[1], GameApp.width - buttonWidth - sideOffset, GameApp.footerY + (this.rightHighlight ? 1 : 0
                ), 0);
                fonts[0].draw(g, this.buttonLabels[1], GameApp.width - 1, GameApp.height, 40);
            }
            else
            {
                fonts[0].draw(g, this.buttonLabels[1], GameApp.width - 1, GameApp.height, 40);
            }
        }

        // Highlights last one paint; the input code must set them again on every frame a key is
        // held.
        this.leftHighlight = false;
        this.rightHighlight = false;
    }

    /**
     * Settings can skip explicit collections. Otherwise every state change and every locale load
     * asks the VM to collect garbage.
     */
    public static void collectGarbage()
    {
        if (Settings.skipGc)
        {
            return;
        }

        System.gc();
    }

    /**
     * Paints in layers: an optional background fill, then either the loading spinner alone, or the
     * popup, or the root scene plus the level scene. Soft keys are drawn last, on top.
     */
    final void paint(final Graphics g)
    {
        if ((this.drawFlags & 0x1) != 0)
        {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, GameApp.width, GameApp.height);
        }

        if (this.loading)
        {
            // The spinner is a 45-degree wedge, one eighth of the screen width across, whose start
            // angle steps by 45 degrees per loading step. At step 3 it is drawn from 135 degrees.
            final int size = GameApp.width / 8;
            g.setColor(16729234);
            g.fillArc(GameApp.centerX - size / 2, GameApp.centerY - size / 2, size, size,
                    this.subIndex % 8 * 45 % 360, 45);
            return;
        }

        if (this.popupOpen)
        {
            if (this.popup == null)
            {
                return;
            }

            SceneNode.paint(this.popup, g);
        }
        else
        {
            if (this.rootScreen != null)
            {
                SceneNode.paint(this.rootScreen, g);
            }

            switch (this.state)
            {
                case STATE_RUNWAY:
                {
                    this.board.paint(g);
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        this.paintButtons(g);
    }

    /**
     * Only records the request, which update applies at its next run. Two calls in the same frame
     * keep the later state.
     */
    final void queueState(final int state)
    {
        this.pendingState = state;
    }

    private void setPendingPopup(final int id)
    {
        this.pendingPopup = id;
    }

    /**
     * Clears the previous content for the known kinds before attaching the new content, so the
     * popup node itself survives between popup screens.
     */
    private void openPopup(final int id)
    {
        switch (this.popupKind)
        {
            case 0:
            {
                this.popup.clear();
                break;
            }

            case 6:
            {
                this.popup.clear();
                break;
            }

            case 9:
            {
                this.popup.clear();
                break;
            }

            default:
            {
                break;
            }
        }

        switch (id)
        {
            case 0:
            {
                String[] labels;
                byte[] ids;

                // During play the list offers three entries (ids 45, 6 and 9); elsewhere it offers
                // only entry 45, which closes the popup in onCommand.
                if (this.state == STATE_RUNWAY)
                {
                    labels = new String[]{
                            getString(29), getString(4), getString(30)
                    };
                    ids = new byte[]{
                            45, 6, 9
                    };
                    this.setButtonText(1, -1);
                }
                else
                {
                    labels = new String[]{
                            getString(29)
                    };
                    ids = new byte[]{
                            45
                    };
                    this.setButtonText(1, -1);
                }

                this.popup.attach(this.buildButtons(labels, ids, 17, true), false, null);
                break;
            }

            case 6:
            {
                this.setButtonsFor(6);
                this.popup.attach(this.buildSoundMenu(), false, null);
                break;
            }

            case 9:
            {
                this.popup.attach(NodeFactory.createDialog(58, this), false, null);
                break;
            }

            default:
            {
                break;
            }
        }

        this.popupKind = id;
    }

    /**
     * Does nothing up to the language screen. Otherwise it stops audio, saves the current soft
     * keys for closePopup to restore, and covers the screen with a Button component. If a popup
     * already exists, only the pending command is cleared.
     */
    final void showPauseMenu()
    {
        if (this.state <= STATE_LANGUAGE)
        {
            return;
        }

        this.stopSound();

        if (this.popup == null)
        {
            this.popup = new SceneNode();
            this.popup.addComponent(
                    new Button(0, 20).configure(GameApp.width, GameApp.height, 0, true));
            this.popup.setActive(true);
            this.savedButtonVisible[0] = this.buttonVisible[0];
            this.savedButtonVisible[1] = this.buttonVisible[1];
            this.savedButtonLabels[0] = this.buttonLabels[0];
            this.savedButtonLabels[1] = this.buttonLabels[1];
            this.openPopup(0);
        }

        // Clears the key that opened the popup, so the same key does not also act on the popup
        // during the next update.
        this.pendingCommand = 0;
    }

    /**
     * Restores the soft keys saved by showPauseMenu before releasing the popup, so the state's
     * labels come back unchanged.
     */
    private void closePopup()
    {
        if (this.popup != null)
        {
            this.buttonVisible[0] = this.savedButtonVisible[0];
            this.buttonVisible[1] = this.savedButtonVisible[1];
            this.buttonLabels[0] = this.savedButtonLabels[0];
            this.buttonLabels[1] = this.savedButtonLabels[1];
            this.popup.release();
        }

        this.popup = null;
        this.pendingCommand = 0;
    }

    public static GameController getInstance()
    {
        return instance;
    }

    /**
     * The label is string 18 followed by string 19 when music is on, or string 20 when it is off.
     */
    private String getSoundText()
    {
        return new StringBuffer()
        .append(getString(18))
        .append(getString(this.musicOn ? 19 : 20))
        .toString();
    }

    /**
     * Flips the music setting. Turning it off stops audio at once; turning it on leaves the
     * restart to updateTimers. When a node is given, its text child with id 5 gets the new label.
     */
    private void toggleSound(final SceneNode node)
    {
        this.musicOn = !this.musicOn;

        if (!this.musicOn)
        {
            this.stopSound();
        }

        if (node == null)
        {
            return;
        }

        final String text = this.getSoundText();
        final SceneNode textNode;
        if ((textNode = node.findChild((byte) 5)) != null)
        {
            NodeFactory.setText(textNode, text);
        }
    }

    private SceneNode buildSoundMenu()
    {
        String label = this.getSoundText();
        SceneNode btns = this.buildButtons(new String[] {label}, new byte[] {39}, 17, true);
        btns.setActive(true);
        return btns;
    }

    /**
     * Builds a full-screen panel with a tiled background and a header, an optional two-line
     * subtext and a scrolling text box. The panel slides in from the left after the challenge
     * screen and from the right otherwise.
     */
    private SceneNode buildMessageDialog(final String text, final String subtext)
    {
        final SceneNode root = new SceneNode();
        root.setActive(true);

        loadFonts();

        root.attach(buildHud(2), false, null);

        final SceneNode panel = new SceneNode();
        // The text area starts below header image 214, placed at y 17, and leaves 34 px at the
        // bottom, one line for spacing, plus two more lines when subtext is shown.
        int y = 17 + Assets.getHeight((short) 214);
        int height = GameApp.height - 34 - y - fonts[1].getLineHeight() -
                (subtext == null ? 0 : fonts[1].getLineHeight() << 1);
        int width = Assets.getWidth((short) 213) - Assets.getWidth((short) 213) / 6;

        panel.setActive(true);

        final int off = previousState == STATE_CHALLENGE ? -GameApp.width : GameApp.width;
        panel.setPosition(off, 0);
        panel.addMotion(new Motion(0, 0, 6));

        final SceneNode base = new SceneNode();
        Assets.getWidth((short) 213);
        final int bgHeight = Assets.getHeight((short) 213);
        final int x = GameApp.centerX;

        // Tiles background 213 downward while a full tile still ends above height - 34. With
        // height 220 and 50 px tiles, tiles go at y 17, 67 and 117, because 4 * 50 = 200 is not
        // below 186.
        for (int i = 0; (i + 1) * bgHeight < GameApp.height - 34; i++) {
            base.addComponent(new ImageItem((short) 213, 17, x, i * bgHeight + 17));
        }

        base.addComponent(new ImageItem((short) 214, 17, x, 17));
        panel.attach(base, false, null);

        if (subtext != null) {
            final SceneNode inner = new SceneNode()
                .addComponent(new TextBlock(subtext, (byte) 1, 0, 3)
                    .setWidth(width)
                    .setHeight(fonts[1].getLineHeight() << 1))
                .setPosition(GameApp.centerX,
                        y + fonts[1].getLineHeight());
            panel.attach(inner, false, null);
        }

        final SceneNode textNode = NodeFactory.createTextNode(text, 21, 12,
                (byte) 37,
                this, (byte) 2, 5, width, height, 16729234, 14737632, 17).setActive(
                        true).setPosition(GameApp.centerX,
                        y + height / 2 + (subtext == null ? 0 : fonts[1].getLineHeight() << 1));
        // Arrow icons 16 and 13, with ids 41 and 42, sit at the text box edges and are kept out of
        // focus.
        textNode.attach(NodeFactory.createIconNode((short) 16, 0, height / 2 + 5, 24, 0, (byte) 41).setFocusable(false), false, null);
        textNode.attach(NodeFactory.createIconNode((short) 13, 0, height / 2 + 5, 20, 0, (byte) 42).setFocusable(false), false, null);
        panel.attach(textNode, false, null);
        root.attach(panel, false, null);
        return root;
    }

    private SceneNode buildSimpleDialog(final String text)
    {
        return this.buildMessageDialog(text, null);
    }

    /**
     * Builds a single full-width text box centred at the given y, with no header or background.
     * Its height is taken from the constant 186 minus the header height and one line.
     */
    final SceneNode buildTextPanel(final String message, final int y)
    {
        final SceneNode root = new SceneNode();
        root.setActive(true);
        loadFonts();

        final SceneNode panel = new SceneNode();
        int height = 186 - (17 + Assets.getHeight((short) 214)) - fonts[1].getLineHeight();
        int width = GameApp.width;
        panel.setActive(true);

        final SceneNode node = NodeFactory.createTextNode(message, 21, 12,
                (byte) 37,
                this, (byte) 2, 5, width, height, 16729234, 14737632, 17).setActive(
                        true).setPosition(GameApp.centerX, y);
        panel.attach(node, false, null);
        root.attach(panel, false, null);
        return root;
    }

    /**
     * Turns a row's left speaker description into sprite ids. Char 0 picks the speaker set, and
     * chars 2 to 4 each map to an offset from 0 to 3 that is doubled and added to a layer base.
     * The chosen ids go into leftFrameIds, and the base sprite id is returned.
     */
    private short applyLeftFrames(final String info)
    {
        int offset1;

        switch (info.charAt(2))
        {
            case 'G':
            {
                offset1 = 0;
                break;
            }
            case 'N':
            {
                offset1 = 1;
                break;
            }

            case 'S':
            {
                offset1 = 2;
                break;
            }

            default:
            {
                offset1 = 3;
                break;
            }
        }

        int offset2;

        switch (info.charAt(3))
        {
            case 'F':
            {
                offset2 = 0;
                break;
            }

            case 'O':
            {
                offset2 = 1;
                break;
            }

            case 'R':
            {
                offset2 = 2;
                break;
            }
            default:
            {
                offset2 = 3;
                break;
            }
        }

        int offset3;

        switch (info.charAt(4))
        {
            case 'F':
            {
                offset3 = 0;
                break;
            }

            case 'O':
            {
                offset3 = 1;
                break;
            }

            case 'R':
            {
                offset3 = 2;
                break;
            }

            default:
            {
                offset3 = 3;
                break;
            }
        }

        // For example, "L" with chars 'N', 'R', 'F' fills 201, 203 + 2 = 205, 185 + 4 = 189 and
        // 193 + 0 = 193, and returns 201.
        if (info.charAt(0) == 'L')
        {
            this.leftFrameIds[0] = 201;
            this.leftFrameIds[1] = (short) (203 + (offset1 << 1));
            this.leftFrameIds[2] = (short) (185 + (offset2 << 1));
            this.leftFrameIds[3] = (short) (193 + (offset3 << 1));
            return 201;
        }

        if (info.charAt(0) == 'K')
        {
            this.leftFrameIds[0] = 167;
            this.leftFrameIds[1] = (short) (169 + (offset1 << 1));
            this.leftFrameIds[2] = (short) (151 + (offset2 << 1));
            this.leftFrameIds[3] = (short) (159 + (offset3 << 1));
            return 167;
        }

        // 'T' speakers read chars 3 and 4 with different letter sets. Char 3 maps F to 0, R to 1
        // and anything else to 2; char 4 maps F, R and S to 0 to 2 and anything else to 3.
        if (info.charAt(0) == 'T')
        {
            int altOffset2;

            switch (info.charAt(3))
            {
                case 'F':
                {
                    altOffset2 = 0;
                    break;
                }

                case 'R':
                {
                    altOffset2 = 1;
                    break;
                }
                default:
                {
                    altOffset2 = 2;
                    break;
                }
            }

            int altOffset3;

            switch (info.charAt(4))
            {
                case 'F':
                {
                    altOffset3 = 0;
                    break;
                }

                case 'R':
                {
                    altOffset3 = 1;
                    break;
                }

                case 'S':
                {
                    altOffset3 = 2;
                    break;
                }

                default:
                {
                    altOffset3 = 3;
                    break;
                }
            }

            this.leftFrameIds[0] = 349;
            this.leftFrameIds[1] = (short) (351 + (offset1 << 1));
            this.leftFrameIds[2] = (short) (335 + (altOffset2 << 1));
            this.leftFrameIds[3] = (short) (341 + (altOffset3 << 1));
            return 349;
        }

        // Any other left speaker char falls back to the 'K' set.
        this.leftFrameIds[0] = 167;
        this.leftFrameIds[1] = (short) (169 + (offset1 << 1));
        this.leftFrameIds[2] = (short) (151 + (offset2 << 1));
        this.leftFrameIds[3] = (short) (159 + (offset3 << 1));
        return 167;
    }

    /**
     * Mirrors applyLeftFrames for the right speaker, reading char 5 for the set and chars 7 to 9
     * for the offsets. Every id is the matching left id plus one, and an unknown speaker char
     * falls back to the 'L' set.
     */
    private short applyRightFrames(final String info)
    {
        int offset1;

        switch (info.charAt(7))
        {
            case 'G':
            {
                offset1 = 0;
                break;
            }

            case 'N':
            {
                offset1 = 1;
                break;
            }

            case 'S':
            {
                offset1 = 2;
                break;
            }

            default:
            {
                offset1 = 3;
                break;
            }
        }

        int offset2;

        switch (info.charAt(8))
        {
            case 'F':
            {
                offset2 = 0;
                break;
            }

            case 'O':
            {
                offset2 = 1;
                break;
            }

            case 'R':
            {
                offset2 = 2;
                break;
            }
            default:
            {
                offset2 = 3;
                break;
            }
        }

        int offset3;

        switch (info.charAt(9))
        {
            case 'F':
            {
                offset3 = 0;
                break;
            }

            case 'O':
            {
                offset3 = 1;
                break;
            }

            case 'R':
            {
                offset3 = 2;
                break;
            }

            default:
            {
                offset3 = 3;
                break;
            }
        }

        if (info.charAt(5) == 'L')
        {
            this.rightFrameIds[0] = 202;
            this.rightFrameIds[1] = (short) (204 + (offset1 << 1));
            this.rightFrameIds[2] = (short) (186 + (offset2 << 1));
            this.rightFrameIds[3] = (short) (194 + (offset3 << 1));
            return 202;
        }

        if (info.charAt(5) == 'K')
        {
            this.rightFrameIds[0] = 168;
            this.rightFrameIds[1] = (short) (170 + (offset1 << 1));
            this.rightFrameIds[2] = (short) (152 + (offset2 << 1));
            this.rightFrameIds[3] = (short) (160 + (offset3 << 1));
            return 168;
        }

        if (info.charAt(5) == 'T')
        {
            int altOffset2;

            switch (info.charAt(8))
            {
                case 'F':
                {
                    altOffset2 = 0;
                    break;
                }

                case 'R':
                {
                    altOffset2 = 1;
                    break;
                }
                default:
                {
                    altOffset2 = 2;
                    break;
                }
            }

            int altOffset3;

            switch (info.charAt(9))
            {
                case 'F':
                {
                    altOffset3 = 0;
                    break;
                }

                case 'R':
                {
                    altOffset3 = 1;
                    break;
                }

                case 'S':
                {
                    altOffset3 = 2;
                    break;
                }

                default:
                {
                    altOffset3 = 3;
                    break;
                }
            }

            this.rightFrameIds[0] = 350;
            this.rightFrameIds[1] = (short) (352 + (offset1 << 1));
            this.rightFrameIds[2] = (short) (336 + (altOffset2 << 1));
            this.rightFrameIds[3] = (short) (342 + (altOffset3 << 1));
            return 350;
        }

        this.rightFrameIds[0] = 202;
        this.rightFrameIds[1] = (short) (204 + (offset1 << 1));
        this.rightFrameIds[2] = (short) (186 + (offset2 << 1));
        this.rightFrameIds[3] = (short) (194 + (offset3 << 1));
        return 202;
    }

    /**
     * Counts levels stage by stage until it reaches the packed level and returns that flat index,
     * or -1 if it is not found. With five levels per stage, (1 << 16) + 2 gives 7.
     */
    private int indexOfLevel(final int level)
    {
        int index = 0;

        for (int stage = 0; stage < this.levelNames.length; ++stage)
        {
            for (int lvl = 0; lvl < this.levelNames[stage].length; ++lvl)
            {
                if (stage == level >> 16 && lvl == (level & 255))
                {
                    return index;
                }

                ++index;
            }
        }

        return -1;
    }

    /**
     * Lets other classes drop a soft-key command before update acts on it.
     */
    final void resetCommand()
    {
        this.pendingCommand = 0;
    }

    /**
     * Cleans up for the state being left and must run before state changes. The logo and play
     * states free their assets, the menu states drop menuRoot, and the play state also clears the
     * scene's clothing cache.
     */
    private void resetState()
    {
        this.pendingCommand = 0;
        fonts[2] = null;

        switch (this.state)
        {
            case STATE_LOGO:
            {
                Assets.clear();
                break;
            }

            case STATE_LANGUAGE:
            case STATE_MAIN_MENU:
            {
                this.menuRoot = null;
                break;
            }

            case STATE_RUNWAY:
            {
                StageScene.clearClothingCache();
                this.board = null;
                Assets.clear();
                break;
            }

            default:
            {
                this.rootScreen = new SceneNode();
                this.rootScreen.setActive(true);
                break;
            }
        }

        // Whatever the state, the board is dropped and a fresh active root replaces the old scene
        // before garbage collection.
        this.board = null;
        this.rootScreen = new SceneNode();
        this.rootScreen.setActive(true);
        collectGarbage();
    }

    /**
     * Runs each frame once loading is done and no popup is open. It keeps the chosen tune going
     * and then runs the current state's timed behaviour.
     */
    private void updateTimers()
    {
        this.elapsedInState = System.currentTimeMillis() - this.stateStartTime;

        if (this.soundIndex >= 0 && this.popup == null)
        {
            // The countdown only decreases while it is at least -1, so it stays near zero after it
            // expires.
            if (this.countdown >= -1)
            {
                this.countdown -= this.frameDelta;
            }

            // In musicMode a looping tune is replayed as a single play whenever its countdown runs
            // out. The countdown is reloaded from SOUND_DURATION, so the theme, slot 0, restarts
            // every 32 * 1000 = 32000 ms.
            if (Settings.musicMode)
            {
                if (this.musicOn && Settings.soundEnabled && this.countdown <= 0)
                {
                    this.stopSound();
                    Settings.play(soundIds[this.soundIndex], 1);

                    if (this.soundRepeat)
                    {
                        this.countdown = SOUND_DURATION[soundIds[this.soundIndex]] * 1000;
                    }
                    else
                    {
                        this.soundIndex = -1;
                    }
                }
            }
            else
            {
                // Otherwise the platform loops the sound (count -1), and it is started again
                // whenever it is found not playing. A sound that plays once is forgotten after its
                // first start.
                final int idx = this.soundIndex;
                final boolean loop = this.soundRepeat;

                if (this.musicOn && Settings.soundEnabled && !Settings.isPlaying(soundIds[idx]))
                {
                    Settings.play(soundIds[idx], loop ? -1 : 1);
                }

                if (!this.soundRepeat)
                {
                    this.soundIndex = -1;
                }
            }
        }

        switch (this.state)
        {
            // The splash lasts a single frame before the logo is queued.
            case STATE_SPLASH:
            {
                this.pendingState = STATE_LOGO;
                break;
            }

            case STATE_LOGO:
            {
                // After 2000 ms the language step follows; until then, the logo's first child is
                // made focusable each frame.
                final SceneNode[] children = this.rootScreen.getChildren();

                if (this.elapsedInState > 2000L)
                {
                    this.pendingState = STATE_LANGUAGE;
                    break;
                }

                children[0].setFocusable(true);
                break;
            }

            case STATE_LANGUAGE:
            {
                // Loads the strings for the first locale code. languageIndex is then set to 2 for
                // fr-FR, 1 for es-ES and 0 otherwise, and it picks the logo variant.
                loadLocaleResource("/language");

                if ("fr-FR" == localeCodes[0])
                {
                    this.languageIndex = 2;
                }
                else if ("es-ES" == localeCodes[0])
                {
                    this.languageIndex = 1;
                }
                else
                {
                    this.languageIndex = 0;
                }

                this.pendingState = STATE_SOUND_QUESTION;
                break;
            }

            case STATE_MAIN_MENU:
            {
                break;
            }

            case STATE_RUNWAY:
            {
                this.board.update();
                break;
            }

            case STATE_SPLASH_BUY_TRIAL:
            {
                // The trial splash exits the application after three seconds unless a key acts
                // first.
                if (this.elapsedInState > 3000L)
                {
                    this.game.exit();
                }

                break;
            }

            case STATE_ABOUT:
            {
                // The two key codes toggle debugOverlay and debugFlag, and lastKey is reset so
                // that one press toggles only once.
                if (this.game.lastKey == 338174)
                {
                    this.game.lastKey = 0;
                    this.debugOverlay = !this.debugOverlay;
                }
                else if (this.game.lastKey == 338175)
                {
                    this.game.lastKey = 0;
                    this.debugFlag = !this.debugFlag;
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Selects the last open level in stage and level order, then queues level select. It returns
     * false only when returnToSelect is set, every level is open and the level just played was the
     * very last one; in that case the main menu is queued instead.
     */
    private boolean advanceLevel(final boolean returnToSelect)
    {
        boolean firstRunComplete = true;
        final int originalLevel = this.currentLevel;

        for (int stage = 0; stage < this.levelNames.length; ++stage)
        {
            for (int level = 0; level < this.levelNames[stage].length; ++level)
            {
                if (this.isLevelOpen(stage, level))
                {
                    this.currentLevel = (stage << 16) + level;
                }
                else
                {
                    firstRunComplete = false;
                }
            }
        }

        // With six stages of five levels, this triggers only when the original level was (5 << 16)
        // + 4 and nothing is locked.
        if (returnToSelect && firstRunComplete && originalLevel >> 16 == this.levelNames.length - 1 &&
                (originalLevel & 255) == this.levelNames[this.levelNames.length - 1].length - 1)
        {
            this.pendingState = STATE_MAIN_MENU;
            return false;
        }

        this.pendingState = STATE_LEVEL_SELECT;
        return true;
    }

    /**
     * Scales 57 by the screen height over 220 in 8-bit fixed point. Height 220 gives 56320 / 220 *
     * 57 >> 8 = 57; height 320 gives 372 * 57 >> 8 = 82.
     */
    static int computeFontSize(final int fontSize)
    {
        return (GameApp.height << 8) / 220 * 57 >> 8;
    }

    /**
     * Type 0 is the title layout and type 1 the menu layout, both with the background and logo.
     * Type 2 adds only the narrow-screen background. On screens 176 px wide or less, the
     * background is attached first in every type, and the title logo moves from the centre to the
     * top.
     */
    private SceneNode buildHud(final int hudType)
    {
        final SceneNode root = new SceneNode();

        if (GameApp.width <= 176)
        {
            root.attach(NodeFactory.createImageNode(
                    (short) 17, GameApp.width - 176, GameApp.height, 36, 0), false, null);
        }

        if (hudType == 0)
        {
            root.attach(NodeFactory.createImageNode(
                    (short) 17, GameApp.width - 176, GameApp.height, 36, 0), false, null);

            if (GameApp.width <= 176)
            {
                root.attach(NodeFactory.createImageNode(
                        (short) (315 + this.languageIndex), GameApp.centerX, 0, 17, 0), false, null);
            }
            else
            {
                root.attach(NodeFactory.createImageNode(
                        (short) (315 + this.languageIndex), GameApp.centerX, GameApp.centerY, 3, 0), false, null);
            }
        }
        else if (hudType != 2)
        {
            root.attach(NodeFactory.createImageNode(
                    (short) 17, GameApp.width - 176, GameApp.height, 36, 0), false, null);
            root.attach(NodeFactory.createImageNode(
                    (short) (315 + this.languageIndex), GameApp.centerX, 0, 17, 0), false, null);
        }

        return root;
    }

    private SceneNode buildButtons(final String[] textEntries,
            final byte[] buttonIds, final int y, final boolean center)
    {
        return buildMenu(textEntries, buttonIds, y, true, this);
    }

    /**
     * Builds a vertical list of buttons below y, with up and down arrow icons. When the whole list
     * fits, it is shifted down by half the spare space. With menuHeight 200, entryHeight 30 and
     * four entries, offset = (200 - 120) / 2 = 40, so the list centre sits at y + 140.
     */
    static SceneNode buildMenu(final String[] labels, final byte[] ids,
            final int y, final boolean centered, final Scene scene)
    {
        final SceneNode container = new SceneNode();

        final SceneNode listNavigator = new SceneNode((byte) 27);

        final int menuHeight = GameApp.footerY - y;
        // Entry height is the button image height plus one thirtieth of the screen height, as
        // spacing.
        final int entryHeight = Assets.getImage((short) 54).getHeight() + GameApp.height / 30;
        Grid grid;
        grid = new Grid(Grid.LIST, menuHeight, Assets.getImage((short) 54).getWidth(), entryHeight);
        grid.build();
        listNavigator.addComponent(grid);
        listNavigator.setX(GameApp.centerX);
        int offset = 0;

        if (centered && entryHeight * ids.length < menuHeight)
        {
            offset = (menuHeight - entryHeight * ids.length) / 2;
        }

        listNavigator.setY(y + menuHeight / 2 + offset);
        final SceneNode upArrow = NodeFactory.createIconNode((short) 16, GameApp.width,
                y, 24, 0, (byte) 41).setFocusable(false);
        container.attach(upArrow, false, null);
        final SceneNode downArrow = NodeFactory.createIconNode((short) 13,
                GameApp.width, y + menuHeight, 40, 0, (byte) 42).setFocusable(false);
        container.attach(downArrow, false, null);

        for (int i = 0, e = ids.length; i < e; i++)
        {
            // Each entry is a button built from images 54, 56 and 55, carrying the given id that
            // onCommand checks later.
            final SceneNode navAnchor = NodeFactory.createButtonNode(labels[i], ids[i],
                    0, 0, new short[] {54, 56, 55},
                    scene, 3, (byte) 1);
            listNavigator.attach(navAnchor, false, null);

            final SceneNode textChild;
            // Button text is wrapped to seven eighths of the button width: 160 px gives 160 - 20 =
            // 140.
            if ((textChild = navAnchor.findChild((byte) 5)) != null)
            {
                final TextBlock textBlock = TextBlock.fromNode(textChild);
                textBlock.setWidth(Assets.getWidth((short) 54) - Assets.getWidth((short) 54) / 8);
                textBlock.layout();
            }
        }

        listNavigator.setActive(true);
        container.attach(listNavigator, false, null);
        container.setActive(true);

        return container;
    }

    /**
     * Builds the main menu with ids 1, 6, 7 and 8, plus 47 for the link entry when the menu link
     * is on. onCommand maps these ids to play, sound, help, about and the URL screen.
     */
    private void buildMainMenu()
    {
        this.backgroundColor = 0x00FFFFFF;
        this.menuRoot = new SceneNode();
        this.menuRoot.setActive(true);
        this.menuRoot.attach(this.buildHud(1), false, null);
        String[] labels;
        byte[] ids;

        if (this.hasMenuLink)
        {
            labels = new String[]{
                    getString(3), getString(4), getString(5), getString(6), this.labelText
            };
            ids = new byte[]{
                    1, 6, 7, 8, 47
            };
        }
        else
        {
            labels = new String[]{
                    getString(3), getString(4), getString(5), getString(6)
            };
            ids = new byte[]{
                    1, 6, 7, 8
            };
        }

        this.menuRoot.attach(this.buildButtons(labels, ids, 80, true), false, null);

        // In demo mode, string 54 is shown in the top-right corner as well.
        if (this.demoMode)
        {
            this.menuRoot.attach(NodeFactory.createTextNode(getString(
                    54), (byte) 0, GameApp.width, 1, 24, (byte) 1)
                    .addComponent(new Action(true)), false, null);
        }

        this.rootScreen.attach(this.menuRoot, false, null);
    }

    /**
     * Reads a signed byte for the stage count, then for each stage a signed byte for the level
     * count followed by that many UTF names. Any read failure returns false, which leaves the
     * arrays as far as they were filled. Scores and statuses start at 0 until loadProgress runs.
     */
    private boolean loadLevelData(final String levelDataPath)
    {
        final DataInputStream dis = Assets.openStream(levelDataPath);

        try
        {
            final short stages = (short) dis.readByte();
            this.levelNames = new String[stages][];
            this.levelStars = new short[stages][];
            this.levelStatus = new byte[stages][];

            for (int stage = 0; stage < stages; ++stage)
            {
                final short levels = (short) dis.readByte();
                this.levelNames[stage] = new String[levels];
                this.levelStars[stage] = new short[levels];
                this.levelStatus[stage] = new byte[levels];

                for (int level = 0; level < levels; ++level)
                {
                    this.levelNames[stage][level] = dis.readUTF();
                    this.levelStars[stage][level] = 0;
                    this.levelStatus[stage][level] = 0;
                }
            }

            dis.close();
            return true;
        }
        catch (final Exception e)
        {
            return false;
        }
    }

    /**
     * Stage 0, level 0 is always open. The first level of a later stage opens when the last level
     * of the previous stage has status 3 or more, and any other level opens when the one before it
     * does. Indexes outside the arrays are closed.
     */
    private boolean isLevelOpen(final int stage, final int level)
    {
        if (this.debugOverlay)
        {
            return true;
        }

        if (stage >= this.levelStatus.length)
        {
            return false;
        }

        if (level >= this.levelStatus[stage].length)
        {
            return false;
        }

        if (level == 0)
        {
            if (stage == 0)
            {
                return true;
            }

            if (this.levelStatus[stage - 1][this.levelStatus[stage - 1].length - 1] >= 3)
            {
                return true;
            }
        }
        else
        {
            if (this.levelStatus[stage][level - 1] >= 3)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A count of 3 gives "***"; zero or a negative count gives the empty string.
     */
    private static String repeatStar(final int count)
    {
        String stars = new String();

        for (int i = 0; i < count; ++i)
        {
            stars = new StringBuffer().append(stars).append("*").toString();
        }

        return stars;
    }

    /**
     * Builds a pager of stage pages with a matching row of stage tabs and arrows, each page
     * holding a list of level buttons. The stage and level of currentLevel start selected, and
     * locked stages and levels are disabled and show lock image 211.
     */
    private void buildLevelSelect()
    {
        final int halfTabHeight = Assets.getHeight((short) 71) / 2;
        SceneNode menuWrapper = new SceneNode();
        menuWrapper.setActive(true);
        this.rootScreen.attach(menuWrapper, false, null);
        SceneNode menuNodes = new SceneNode();
        menuNodes.setActive(true);
        final Grid nodesGrid = new Grid(Grid.PAGER, GameApp.width, GameApp.width, GameApp.width);
        menuNodes.addComponent(nodesGrid);
        SceneNode menuControl = new SceneNode();
        menuControl.setActive(true);
        final Grid controlGrid = new Grid(Grid.PAGER, GameApp.width, GameApp.width, Assets.getWidth((short) 71));
        menuControl.addComponent(controlGrid);
        menuControl.setPosition(GameApp.centerX, halfTabHeight);
        // Layout goes from the top down: tabs, a gap of height / 15, the stage arrows, another
        // gap, then the level list down to footerY. With height 220 the gap is 14 px.
        final int tabsBottom = halfTabHeight + halfTabHeight;
        final int gap = GameApp.height / 15;
        final int arrowsY = tabsBottom + gap;
        final SceneNode stageArrows = new SceneNode();
        stageArrows.setPosition(GameApp.centerX, arrowsY);
        final SceneNode prevArrow = NodeFactory.createIconNode((short) 14, -GameApp.centerX, 0, 6, 0, (byte) 41).setFocusable(
                false);
        final SceneNode nextArrow = NodeFactory.createIconNode((short) 15, GameApp.centerX, 0, 10, 0, (byte) 42).setFocusable(
                false);
        stageArrows.attach(prevArrow, false, null);
        stageArrows.attach(nextArrow, false, null);
        controlGrid.setBounds(prevArrow, nextArrow, true);
        menuWrapper.attach(stageArrows, false, null);
        menuWrapper.attach(menuControl, false, null);
        final int menuY = arrowsY + gap;
        final int menuH = GameApp.footerY - menuY;
        final SceneNode upArrow = NodeFactory.createIconNode((short) 16, GameApp.width, menuY,
                24, 0, (byte) 41).setFocusable(false);
        final SceneNode downArrow = NodeFactory.createIconNode((short) 13, GameApp.width,
                menuY + menuH, 40, 0, (byte) 42).setFocusable(false);
        menuWrapper.attach(upArrow, false, null);
        menuWrapper.attach(downArrow, false, null);
        final int menuCenterY = menuY + menuH / 2;
        menuNodes.setPosition(GameApp.centerX, menuCenterY);
        int level = 0;

        for (int stage = 0; stage < this.levelNames.length; ++stage)
        {
            final SceneNode stagePage = new SceneNode();
            Grid levelGrid;
            (levelGrid = new Grid(Grid.LIST, menuH, Assets.getImage((short) 54).getWidth(),
                    Assets.getImage((short) 54).getHeight() + 5)).setBounds(upArrow, downArrow, true);
            levelGrid.build();
            stagePage.addComponent(levelGrid);
            // Each page shows the stage title, string 336 + stage, just below the tabs.
            stagePage.addComponent(new TextBlock(getString(stage + 336), (byte) 0, 65, 0,
                    -menuCenterY + Assets.getHeight((short) 71) + fonts[0].getLineHeight()));
            menuNodes.attach(stagePage, false, null);
            final SceneNode stageTab = NodeFactory.createImageNode((short) (stage + 71), 0, 0, 3, 0);

            if (!this.isLevelOpen(stage, 0))
            {
                stageTab.addComponent(new ImageItem((short) 211));
            }

            menuControl.attach(stageTab, false, null);

            if (this.currentLevel >> 16 == stage)
            {
                controlGrid.setSelected(stageTab);
                nodesGrid.setSelected(stagePage);
            }

            if (!this.isLevelOpen(stage, 0))
            {
                stagePage.setEnabled(false);
                stageTab.setEnabled(false);
            }

            for (int levelIdx = 0; levelIdx < this.levelNames[stage].length; ++levelIdx)
            {
                // Open levels show name string 298 + flat index, then a line with status stars and
                // the score times 10. Flat level 7 with status 2 and score 12 reads string 305,
                // then "** 120". Locked levels get an empty label.
                String label = this.isLevelOpen(stage, levelIdx) ? new StringBuffer()
                        .append(getString(level + 298))
                        .append("\n")
                        .append(repeatStar(this.levelStatus[stage][levelIdx]))
                        .append(" ")
                        .append(this.levelStars[stage][levelIdx] * 10)
                        .toString() : "";
                final SceneNode levelButton = NodeFactory.createButtonNode(label, (byte) 40, 0, 0,
                        new short[] {
                            54, 56, 55},
                        this, 3, (byte) 0);

                final SceneNode labelNode;

                if ((labelNode = levelButton.findChild((byte) 5)) != null)
                {
                    final TextBlock labelBlock = TextBlock.fromNode(labelNode);
                    labelNode.setPosition(0, 1);
                    labelBlock.setWidth(Assets.getWidth((short) 54) - Assets.getWidth((short) 54) / 8
                    );
                    labelBlock.layout();
                }

                stagePage.addChild(levelButton);
                menuWrapper.handleInput(this);

                if (!this.isLevelOpen(stage, levelIdx))
                {
                    // Locked buttons are drawn with image 53 for every state and are disabled.
                    NodeFactory.applyPalette(levelButton, new short[] {
                            53,
                            53, 53
                    });

                    final SceneNode icon = new SceneNode();
                    icon.addComponent(new ImageItem((short) 211));
                    levelButton.addChild(icon);
                    levelButton.setEnabled(false);
                }

                if (this.currentLevel >> 16 == stage && (this.currentLevel & 255) == levelIdx)
                {
                    levelGrid.setSelected(levelButton);
                }

                // Stores the packed level on the button, and onCommand reads it back as
                // currentLevel.
                Attributes.setAttribute(levelButton, "level", (stage << 16) + levelIdx);
                ++level;
            }
        }

        menuWrapper.addChild(menuNodes);
    }

    /**
     * Draws the empty star strip 270 and then the filled strip 271, clipped to the earned width.
     * The width is 3 + 14 per star, plus 3 more at five stars: 3 stars show 45 px and 5 stars 76
     * px; 0 stars show none. The score is printed below when it is not negative.
     */
    static void drawSmallStars(final Graphics g, final int x, final int y,
            final int stars, final int score)
    {
        g.drawImage(Assets.getImage((short) 270), x, 7, 3);
        g.setClip(x - (Assets.getImage((short) 270).getWidth() >> 1), 7 - (Assets.getImage(
                (short) 270).getHeight() >> 1), (stars <= 0 ? 0 : 3) + stars * 14 + (
                stars >= 5 ? 3 : 0), Assets.getImage((short) 270).getHeight());
        g.drawImage(Assets.getImage((short) 271), x, 7, 3);
        g.setClip(0, 0, GameApp.width, GameApp.height);

        if (score >= 0)
        {
            fonts[1].draw(g, new StringBuffer().append(
                    "").append(score).toString(), x, 23, 3);
        }
    }

    /**
     * Same as drawSmallStars with the large strips 269 and 268, at 29 px per star: 3 stars show 3
     * + 87 = 90 px.
     */
    static void drawLargeStars(final Graphics g, final int x, final int y,
            final int stars, final int score)
    {
        g.drawImage(Assets.getImage((short) 269), x, 15, 3);
        g.setClip(x - (Assets.getImage((short) 269).getWidth() >> 1), 15 - (Assets.getImage(
                (short) 269).getHeight() >> 1), (stars <= 0 ? 0 : 3) + stars * 29 + (
                stars >= 5 ? 3 : 0), Assets.getImage((short) 269).getHeight());
        g.drawImage(Assets.getImage((short) 268), x, 15, 3);
        g.setClip(0, 0, GameApp.width, GameApp.height);

        if (score >= 0)
        {
            fonts[1].draw(g, new StringBuffer().append(
                    "").append(score).toString(), x, 40, 3);
        }
    }

    /**
     * Prints only the score, 16 px below y, when it is not negative.
     */
    static void drawScoreText(final Graphics g, final int x, final int y,
            final int stars, final int score)
    {
        g.setClip(x - (Assets.getImage((short) 270).getWidth() >> 1), y - (Assets.getImage(
                (short) 270).getHeight() >> 1), (stars <= 0 ? 0 : 3) + stars * 14 + (
                stars >= 5 ? 3 : 0), Assets.getImage((short) 270).getHeight());
        g.setClip(0, 0, GameApp.width, GameApp.height);

        if (score >= 0)
        {
            fonts[1].draw(g, new StringBuffer().append(
                    "").append(score).toString(), x, y + 16, 3);
        }
    }

    /**
     * Called by scene nodes when pressed. While a popup is open, only popup ids are handled, and
     * the pending command is then cleared so update does not act on the same key.
     */
    public final void onCommand(final SceneNode node, final int command)
    {
        if (this.popupOpen)
        {
            switch (command)
            {
                case 5:
                {
                    // Id 45 closes the popup, ids 6 and 9 switch to the sound menu or the dialog
                    // at the next update, and id 39 toggles music in place.
                    if (node.id == 45)
                    {
                        this.closePopup();
                        break;
                    }

                    if (node.id == 6)
                    {
                        this.setPendingPopup(6);
                        break;
                    }

                    if (node.id == 9)
                    {
                        this.setPendingPopup(9);
                        break;
                    }

                    if (node.id == 39)
                    {
                        this.toggleSound(node);
                        break;
                    }

                    break;
                }

                default:
                    break;
            }

            this.pendingCommand = 0;
            return;
        }

        switch (this.state)
        {
            case STATE_MAIN_MENU:
            {
                switch (command)
                {
                    case 5:
                    {
                        // Disables the menu so further presses are ignored while the chosen state
                        // loads.
                        this.menuRoot.setEnabled(false);

                        if (node.id == 1)
                        {
                            this.advanceLevel(false);
                            break;
                        }

                        if (node.id == 9)
                        {
                            this.game.exit();
                            return;
                        }

                        if (node.id == 7)
                        {
                            this.pendingState = STATE_HELP;
                            return;
                        }

                        if (node.id == 8)
                        {
                            this.pendingState = STATE_ABOUT;
                            return;
                        }

                        if (node.id == 6)
                        {
                            this.pendingState = STATE_SOUND_MENU;
                            return;
                        }

                        if (node.id == 47)
                        {
                            this.pendingState = STATE_SPLASH_BUY_URL;
                            return;
                        }

                        // Any other id reloads the main menu.
                        this.pendingState = STATE_MAIN_MENU;
                        break;
                    }

                    default:
                        break;
                }

                return;
            }

            case STATE_SOUND_MENU:
            {
                if (node.id == 39 && command == 5)
                {
                    this.toggleSound(node);
                    this.pendingCommand = 0;
                    return;
                }

                break;
            }

            case STATE_LEVEL_SELECT:
            {
                if (node.id == 40)
                {
                    // Reads the packed level stored by buildLevelSelect, or -1 if it is missing.
                    this.currentLevel = Attributes.getIntAttribute(node, "level", -1);

                    // Demo play stops after stage 0, level 1: stage 1, level 0 packs to 65536,
                    // which is greater than 1, so it leads to the buy screen.
                    if (this.demoMode && this.currentLevel > 1)
                    {
                        this.pendingState = STATE_SPLASH_BUY_EXIT;
                        return;
                    }

                    this.pendingState = STATE_CHALLENGE;
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Reads the left and right label ids for a state from navTable. State 5 reads entries 10 and
     * 11, which are 1 and 7.
     */
    private void setButtonsFor(final int id)
    {
        this.setButtonText(this.navTable[id << 1], this.navTable[(id << 1) + 1]);
    }

    /**
     * A negative id hides that key, so the -1 and -2 entries in navTable both mean no label.
     */
    final void setButtonText(final int left, final int right)
    {
        this.setButtonLabels(left >= 0 ? getString(left) : null, right >= 0 ? getString(
                right) : null);
    }

    /**
     * A null text hides a key. In key-label mode, the key name is added in brackets before the
     * left text and after the right text.
     */
    private void setButtonLabels(final String text1, final String text2)
    {
        if (text1 == null)
        {
            this.buttonVisible[0] = false;
        }
        else
        {
            this.buttonVisible[0] = true;

            if (Settings.showKeyLabels)
            {
                this.buttonLabels[0] = new StringBuffer().append("(").append(getButtonLabel(48)).append(") ").append(
                        text1).toString();
            }
            else
            {
                this.buttonLabels[0] = text1;
            }
        }

        if (text2 == null)
        {
            this.buttonVisible[1] = false;
            return;
        }

        this.buttonVisible[1] = true;

        if (Settings.showKeyLabels)
        {
            this.buttonLabels[1] = new StringBuffer().append(text2).append(" (").append(getButtonLabel(49)).append(
                    ")").toString();
        }
        else
        {
            this.buttonLabels[1] = text2;
        }
    }

    /**
     * Each slot keeps its existing font or is built from FONT_FILES with tracking -1. Repeated
     * calls therefore cost nothing once all three slots are filled.
     */
    private static void loadFonts()
    {
        final byte[] fontAliases = {
                0, 1, 2
        };

        for (int i = 0; i < fontAliases.length; ++i)
        {
            if (fonts[fontAliases[i]] != null)
            {
                fonts[i] = fonts[fontAliases[i]];
            }
            else
            {
                fonts[i] = new BitmapFont(FONT_FILES[i]);
                fonts[i].setTracking(-1);
            }
        }
    }

    /**
     * Needs loadLocaleResource to have run. The cached table covers ids 0 to 499; without caching,
     * the id is read from the resource each time.
     */
    static String getString(final int index)
    {
        if (Settings.cacheStrings)
        {
            return stringTable[index];
        }

        return readString(index);
    }

    /**
     * Only records the request, and updateTimers starts the sound. Changing to a different index
     * stops the current audio and zeroes the countdown, so the new tune starts on the next timer
     * pass.
     */
    private void playSound(final int index, final boolean loop)
    {
        if (!Settings.soundEnabled)
        {
            return;
        }

        if (this.soundIndex != index)
        {
            this.stopSound();
            this.countdown = 0;
        }

        this.soundIndex = index;
        this.soundRepeat = loop;
    }

    /**
     * Plays a one-shot sound unless music is off, effects are disabled, or that sound is already
     * playing.
     */
    public final void playSoundIfEnabled(final int index)
    {
        if (this.musicOn && Settings.sfxEnabled && !Settings.isPlaying(soundIds[index]))
        {
            Settings.play(soundIds[index], 1);
        }
    }

    private void stopSound()
    {
        this.countdown = 0;
        Settings.stopAll();
    }

    /**
     * Writes format byte 4, the stage count, and for each stage its level count followed by a
     * short score and a byte status per level. Two stages of five levels take 1 + 1 + 2 * (1 + 5 *
     * 3) = 34 bytes. Errors are only printed.
     */
    final void saveProgress()
    {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);

        try
        {
            dos.writeByte(4);
            dos.writeByte(this.levelStars.length);

            for (byte stage = 0; stage < this.levelStars.length; ++stage)
            {
                dos.writeByte(this.levelStars[stage].length);

                for (byte level = 0; level < this.levelStars[stage].length; ++level)
                {
                    dos.writeShort(this.levelStars[stage][level]);
                    dos.writeByte(this.levelStatus[stage][level]);
                }
            }

            Assets.saveFile("jojo3rms", bos);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Needs loadLevelData first, because it fills the existing arrays. A missing record or a
     * version other than 4 leaves all progress at 0; a stage count that does not match skips
     * everything.
     */
    private void loadProgress()
    {
        final DataInputStream dis = Assets.openSaveFile("jojo3rms");

        if (dis == null)
        {
            return;
        }

        try
        {
            if (dis.readByte() != 4)
            {
                dis.close();
                return;
            }

            if (dis.readByte() == this.levelStars.length)
            {
                for (byte stage = 0; stage < this.levelStars.length; ++stage)
                {
                    // A stage whose level count does not match stops the load. Stages read before
                    // it keep their values, and later ones stay at 0.
                    if (dis.readByte() != this.levelStars[stage].length)
                    {
                        break;
                    }

                    for (byte level = 0; level < this.levelStars[stage].length; ++level)
                    {
                        this.levelStars[stage][level] = dis.readShort();
                        this.levelStatus[stage][level] = dis.readByte();
                    }
                }
            }

            dis.close();
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Joins an optional prefix and a string with "/ ". A null base and id 46 give just string 46;
     * base "5" gives "5/ " followed by string 46.
     */
    private static String appendLabel(final String base, final int stringId)
    {
        final String prefix = base != null ? new StringBuffer().append(base).append("/ ").toString() : "";
        final String result = new StringBuffer().append(prefix).append(getString(stringId)).toString();
        return result;
    }

    /**
     * Returns "" before a locale is loaded. Id 48 maps to string 48, or to string 2 in key-label
     * mode; any other id maps to string 49, or to string 50 in key-label mode.
     */
    private static String getButtonLabel(final int id)
    {
        String label = null;

        if (langIndex >= 0)
        {
            switch (id)
            {
                case 48:
                    label = getString(Settings.showKeyLabels ? 2 : 48);
                    break;

                default:
                    label = getString(Settings.showKeyLabels ? 50 : 49);
                    break;
            }
        }
        else
        {
            label = "";
        }

        return label;
    }

    /**
     * Fills the six key placeholders in help string 36. The ok row joins the left key label with
     * the fire, ok and digit names that Settings enables, so both fire and ok give "key/ fire/
     * ok". Arrow rows use the arrow name (37 to 40) and the digit name four ids later.
     */
    final String buildControlsHelp()
    {
        String[] placeholders = new String[] {
            "{left}", "{right}", "{up}", "{down}", "{ok}", "{rsk}"
        };
        int[] stringIds = new int[] {
            37, 38, 39, 40, 45, 49
        };
        String text = getString(36);

        for (int rowIndex = 0; rowIndex < placeholders.length; rowIndex++) {
            String placeholder = placeholders[rowIndex];
            int stringId = stringIds[rowIndex];
            String rowLabel = null;

            if (stringId == 45) {
                rowLabel = getButtonLabel(48);
                if (Settings.helpNamesFire) {
                    rowLabel = appendLabel(rowLabel, 46);
                }
                if (Settings.helpNamesOk) {
                    rowLabel = appendLabel(rowLabel, 45);
                }
                if (Settings.helpNamesDigits) {
                    rowLabel = appendLabel(rowLabel, 47);
                }
            }
            else if (stringId == 49) {
                rowLabel = getButtonLabel(49);
            }
            else {
                if (Settings.helpNamesArrows) {
                    rowLabel = appendLabel(null, stringId);
                }
                if (Settings.helpNamesDigits) {
                    rowLabel = appendLabel(rowLabel, stringId + 4);
                }
            }

            // When no naming option produced a label, a fixed notice is inserted so the missing
            // key setup shows in the help text.
            if (rowLabel == null) {
                rowLabel = "NULL!! SET KEYS IN BOXGEN!";
            }

            text = replaceAll(placeholder, rowLabel, text);
        }

        return text;
    }

    /**
     * Replaces every occurrence, restarting each search from the start of the text. The
     * replacement must not contain the pattern, or the loop never ends.
     */
    private static String replaceAll(final String pattern, final String replacement,
            String text)
    {
        for (int pos = text.indexOf(pattern); pos >= 0; pos = text.indexOf(pattern))
        {
            final String before = text;
            text = new StringBuffer().append(before.substring(0, pos))
            .append(replacement)
            .append(before.substring(pos + pattern.length()))
            .toString();
        }

        return text;
    }

    /**
     * Reads the locale's link label from the descriptor. When it is missing or empty, resource
     * string 496 (demo) or 497 is used.
     */
    private String readLabel()
    {
        String label = this.readAppProperty(
                new StringBuffer()
                .append("C2M-Label-")
                .append(localeCodes[langIndex])
                .toString());

        if (label == null || label.length() == 0)
        {
            return this.demoMode ? readString(496) : readString(497);
        }

        // Decode \\uXXXX escapes written in the application descriptor
        if (label.indexOf("\\u") >= 0)
        {
            final StringBuffer buffer = new StringBuffer(label);
            int pos = 0;
            final char[] hex = new char[4];

            do
            {
                if (buffer.charAt(pos++) == 92 && buffer.charAt(pos) == 117)
                {
                    buffer.getChars(pos + 1, pos + 5, hex, 0);
                    buffer.setCharAt(pos - 1, (char) Integer.parseInt(new String(hex), 16));
                    buffer.delete(pos, pos + 5);
                }
            } while (pos < buffer.length());

            label = buffer.toString();
        }

        final int length = label.length();
        // The label is cut to at most 16 characters so it fits as a menu entry and a soft-key
        // label.
        label = label.substring(0, length < 16 ? length : 16);
        return label;
    }

    /**
     * Both the buy setup and the locale URL must be non-empty. The menu option then needs "menu"
     * in the setup value, and the exit option needs "exit".
     */
    private boolean checkBuyOption(final boolean showMenu)
    {
        final String buySetup = this.readAppProperty("C2M-BuySetup");
        final String url = this.readAppProperty(new StringBuffer()
        .append("C2M-URL-")
        .append(localeCodes[langIndex]).toString());

        if (buySetup == null || buySetup.length() == 0)
        {
            return false;
        }

        if (url == null || url.length() == 0)
        {
            return false;
        }

        if (showMenu)
        {
            return buySetup.indexOf("menu") >= 0;
        }

        return buySetup.indexOf("exit") >= 0;
    }

    /**
     * Reads a JAD or manifest attribute through the hosting MIDlet and may return null.
     */
    private String readAppProperty(final String propertyName)
    {
        return this.game.host.getAppProperty(propertyName);
    }

    /**
     * Reads "/language.en-GB" for the first locale code: a 4-byte length followed by that many
     * bytes, read in a loop because a single read may return fewer bytes. An IOException leaves
     * resourceBytes as it was.
     */
    private static void loadLocaleResource(final String fileName)
    {
        try
        {
            langIndex = 0;
            InputStream stream = null;
            final String path = new StringBuffer().append(fileName).append(".").append(
                    localeCodes[langIndex]).toString();
            stream = path.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(stream);
            final int length = dis.readInt();
            int read = 0;
            resourceBytes = new byte[length];

            do
            {
                read += dis.read(resourceBytes, read, length - read);
            } while (read < length);

            dis.close();
        }
        catch (final IOException e)
        {
        }

        // Wraps the bytes so that readString can reset to the start and skip directly to any
        // offset.
        stringReader = new DataInputStream(new ByteArrayInputStream(resourceBytes));
        collectGarbage();

        // With caching on, all 500 strings are read once and the reader is closed and set to null,
        // so readString can no longer be used for ids above 2.
        if (Settings.cacheStrings)
        {
            stringTable = new String[0x01F4];

            for (int i = 0; i < stringTable.length; ++i)
            {
                stringTable[i] = readString(i);
            }

            try
            {
                stringReader.close();
            }
            catch (final Exception e) {}

            stringReader = null;
        }
    }

    private static DataInputStream stringReader;
    /**
     * Only the first entry is read; it names the resource file and the descriptor properties.
     */
    private static String[] localeCodes = {
        "en-GB"
    };
    /**
     * Raw string resource without its 4-byte length prefix; setButtonsFor is skipped while it is
     * null.
     */
    private static byte[] resourceBytes;
    /**
     * -1 until loadLocaleResource sets it to 0, and getButtonLabel returns "" until then.
     */
    private static byte langIndex = -1;
    /**
     * Strings 0 to 2 come from here, indexed [string][langIndex], without touching the resource.
     */
    private static String[][] fallbackStrings = {
        {
            "ENGLISH"
        },
        {
            "Select"
        },
        {
            "Q"
        }
    };

    /**
     * Ids 0 to 2 come from fallbackStrings. Any other id needs the uncached reader, and an
     * IOException returns null.
     */
    private static String readString(final int index)
    {
        try
        {
            if (index <= 2)
            {
                return fallbackStrings[index][langIndex];
            }

            // The resource starts with a table of offsets, four bytes per string
            final int adjusted = (index - 3) << 2;
            // For id 5 the entry is at byte (5 - 3) * 4 = 8. The int read there, v, is skipped
            // forward from byte 12, then 2 more bytes are skipped, and the UTF string starts at
            // byte 12 + v + 2.
            stringReader.reset();
            stringReader.skip(adjusted);

            final int length = stringReader.readInt();
            stringReader.skip(length);
            stringReader.skip(2L);
            final String result = stringReader.readUTF();
            return result;
        }
        catch (final IOException e)
        {
        }

        return null;
    }
}
