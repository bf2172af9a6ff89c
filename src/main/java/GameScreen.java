/*
 * Runs the whole game on one canvas: tick polls keys and dispatches on screenState, render draws
 * whatever that same state shows, and nearly all data lives in static fields that both read and
 * write. A duel goes through these states: each side picks five actions in state 12, state 8
 * simulates the whole battle without waits or sound while logging every random byte, state 0
 * replays it with animation from that log, and state 2 shows the result. Menus are built from two
 * byte tables loaded at start; menu entries lead to handleAction codes, which switch screen states
 * through openScreen and enterState. Progress, skills and owned items are packed into a 166-byte
 * record that BaseCanvas saves and loads.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas {
    /**
     * Created in onEvent(0) with 12 sound slots. Loading steps 8 to 10 fill the slots, and playing
     * slot 11 sets musicPlaying.
     */
    private SoundManager soundPlayer;
    /**
     * Set by playSound(11) and cleared by stopSound. enterMenu and event 5 read it to decide
     * whether music must be started again.
     */
    public static boolean musicPlaying = false;
    /**
     * Recomputed in state 11 from the player's four equipped slots: it is true when any of them
     * holds -1. readSave resets it to true.
     */
    public static boolean hasEmptySlot = true;
    /**
     * Copied from BaseCanvas every tick. buildCardList, openScreen and enterMenu also overwrite it
     * with a movement mask so that calling moveCursor steps the cursor as if that key had been
     * pressed.
     */
    public static int keysPressed;
    public static int keysHeld;
    /**
     * Step inside the approach, strike and return animation of actions 0, 1 and 6 in updateTurn
     * subState 2. beginPlayerTurn resets it to 0.
     */
    public static int subStep;
    /**
     * Packed card value (group in the top two bits, index in the low 30 bits) of the acting side's
     * equipped item for the group picked this round.
     */
    public static int currentCard;
    /**
     * Idle animation index per side, one of 0, 24 or 25. stanceOf falls back to it when the side
     * has no guard state.
     */
    public static int[] sideStance = new int[2];
    /**
     * Result of the latest rollSuccess. updateTurn also reads it after the other side's attack to
     * choose the message for action 10.
     */
    public static boolean succeeded = false;
    public static int score;
    public static boolean skipNext = false;
    /**
     * Side output of cardGroup: for ids 3 to 7 it holds which flag bit the equipped group item
     * must have. isCardUsable presets it to -1.
     */
    public static int groupIndex;
    /**
     * Ids listed in the current selection list. State 12 stores action ids 0 to 10 here, and state
     * 13 stores the owned item indices of one group, at most 30.
     */
    public static int[] candidates = new int[30];
    /**
     * Per-action availability (0 or 1) for the opponent, filled by countCardTypes.
     * planOpponentMoves sets it to null when done. Entries 8 to 10 are never filled and stay 0.
     */
    public static int[] typeCounts;
    /**
     * Milliseconds left before each side's floating message is cleared. showSideMessage sets it to
     * 1250, and updateTurn waits for both timers to expire before it ends a turn.
     */
    public static int[] sideTimer = new int[2];
    public static StringBuffer[] sideMessage = new StringBuffer[2];
    public static StringBuffer[] centerMessage = new StringBuffer[2];
    public static boolean statsShown;
    /**
     * Percentage cut from incoming positive damage. printSummary sets it from the defender's stat
     * 4 curve, and applyDamage uses it.
     */
    public static int reductionPct;
    /**
     * Pool of unused random bits taken from rng; randBitCount says how many low bits are still
     * fresh.
     */
    public static int randBits;
    public static int randBitCount;
    public static Random rng;
    /**
     * Random bytes drawn during the silent simulation. Record-mode calls made in other states read
     * them back in the same order, so the animated replay matches the simulated result.
     */
    public static byte[] randLog;
    public static int randLogPos;
    /**
     * -1 while a battle is running. setPhase then stores 0 when side A lost or has less HP, 1 for
     * a tie, and 2 when side A won or has more HP.
     */
    public static int phase;
    public static int awardedItem;
    /**
     * Per side: a positive value is the number of extra strikes still owed by actions 2 to 4. A
     * negative value is the number of turns the side must skip, set by settleSide.
     */
    public static int[] sidePenalty;
    /**
     * Set on the defending side when its action 10 was used up in computeScore. prepareTurn clears
     * it each turn.
     */
    public static boolean[] sideLocked;
    /**
     * Snapshot taken by prepareTurn: true when the side began the turn with skipped turns still
     * owed. It blocks the reaction of action 10 in that turn.
     */
    public static boolean[] sidePenaltyFlag;
    /**
     * True while the end-of-turn wait for a key is active, so drawPlayfield shows the continue
     * prompt.
     */
    public static boolean holdingFinal;
    /**
     * True when the acting side's animation has finished this tick. It is always true during the
     * silent run.
     */
    public static boolean canAct;
    public static boolean penaltyPending;
    public static boolean shieldsOn;
    /**
     * True between the first and second side's turn of a round. advanceRound then switches sides
     * instead of advancing the round.
     */
    public static boolean transitioning;
    public static boolean barMoved;
    /**
     * Blink state for prompts, taken from one bit of animTick.
     */
    public static boolean showHint;
    public static int lineHeight;
    /**
     * Count of loading steps done, 0 to 11. Each tick runs one step of loadNextAsset.
     */
    public static int loadStep;
    public static byte[] storyTexts;
    public static byte[] interfaceTexts;
    public static byte[] levelTable;
    public static final int missSound;
    /**
     * Sound slot for the cast action; it shares the slot of missSound.
     */
    public static final int castSound;
    /**
     * Animation data id per side. Side 0 always uses 10240; loadAllGraphics sets side 1 from the
     * opponent variant.
     */
    public static int[] fighterAnims;
    /**
     * Opponent variant read from byte 9 of the level record (0 in random fights). Zero selects
     * palette-swapped player sprites and card-based stances.
     */
    public static int variant;
    public static SpriteFrame[] splashFrames;
    public static boolean initialized;
    /**
     * Read and write cursor into saveBuf for readFieldAt and writeField.
     */
    public static int saveWritePos;
    public static byte[] saveBuf;
    /**
     * One bitmask per item group: bit n set means the player owns item n of that group. countOwned
     * counts at most 30 bits.
     */
    public static int[] ownedSets;
    /**
     * Eight packed card values: 0 to 3 are the player's slots, one per group, and 4 to 7 the
     * opponent's. -1 marks an empty slot.
     */
    public static int[] equippedSlots;
    public static boolean rewardClaimed;
    public static int activeGroup;
    public static int slotIndex;
    /**
     * Menu records of seven bytes each: title text, kind, first and last entry index, packed
     * footer texts, and the left and right action targets.
     */
    public static byte[] menuTable;
    /**
     * Menu entries of five bytes each: label text, glyph, activation type, target and flags. Flag
     * 1 means shown, 2 means selectable, and 4 means the labels come from rowLabels.
     */
    public static byte[] entryTable;
    public static int titleCode;
    public static String titleText;
    /**
     * Selected row in a list. In text lists (listMode) it is instead a scroll offset in pixels, as
     * are lastIndex and visibleCount.
     */
    public static int cursor;
    public static int scrollPos;
    public static int visibleCount;
    public static int pageSize;
    public static int scrollMargin;
    public static int scrollTop;
    public static int firstIndex;
    public static int lastIndex;
    public static int leftTarget;
    public static int rightTarget;
    public static boolean listMode;
    /**
     * When true, setTextRangeBody wraps the strings in rowLabels instead of texts from the current
     * text bank.
     */
    public static boolean dynamicTextFlag;
    /**
     * Two strings per visible row, a main line and an optional second line, read through
     * textOffset. During the pause menu it also holds the battle log saved by beginRoundSetup.
     */
    public static String[] rowLabels;
    public static boolean preparingFight;
    public static int lastMenu;
    public static int returnScreen;
    public static int currentScreen;
    public static int savedState;
    public static int footerLeft;
    public static int footerRight;
    public static String moreGamesUrl;
    /**
     * Five tones of four shades each. drawGridFrame and drawEntry read shade k of tone t at index
     * 4*t + k.
     */
    public static final int[] colorPalette;
    public static int textOffset;
    public static int listTop;
    public static int listBottom;
    public static int rowY;
    public static boolean needsRedraw;
    public static boolean animating;
    public static int visibleRows;
    public static int rowIdx;
    public static int curRow;
    public static int panelTop;
    public static int panelHeight;
    public static boolean atCheckpoint;
    public static boolean recording;
    /**
     * Length of each side's battle log when its turn ended, so state 14 and the resume action can
     * show or restore it. checkpointB is stored relative to the second half (minus 56).
     */
    public static int checkpointA;
    public static int checkpointB;
    /**
     * Battle log of 112 rows: rows 0 to 55 belong to the side acting from the left, rows 56 to 111
     * to the right. Within each half, rows 52 to 55 hold the turn summary that drawDetail reads.
     */
    public static short[] textValues;
    public static byte[] textFlagsSaved;
    public static int textCount;
    public static byte[] textFlags;
    public static String[] textLines;
    /**
     * Current screen state that both tick and render dispatch on. Values below 0 are the loading
     * steps, and 8 is the silent battle simulation.
     */
    public static int screenState;
    public static int frameDelta;
    public static int animTick;
    public static int timer;
    /**
     * Fixed-point pixel offsets with 8 fraction bits, so 256 is one pixel: 16384 is 64 px and 6144
     * is 24 px.
     */
    public static int slideOffset;
    public static int scrollDelta;
    public static boolean slideFinished;
    public static boolean randomFight;
    public static boolean firstCommand;
    public static boolean secondPlayerFlag;
    public static boolean careerAdvanced;
    public static int gameMode;
    /**
     * Index of the round being played or picked, 0 to 4. It reaches 5 when all picks are made or
     * the battle has ended.
     */
    public static int round;
    /**
     * Which side is acting. It also selects which half of the battle log is written or shown.
     */
    public static boolean playerOnLeft;
    public static boolean needsRefresh;
    public static boolean firstFrame;
    public static int subState;
    public static int pendingScreen;
    public static int returnState;
    public static int pendingOp;
    public static boolean timeUp;
    public static int level;
    /**
     * Picked action ids: indices 0 to 4 are side A's five rounds and 5 to 9 side B's.
     * pickedVariants holds the item group each pick uses.
     */
    public static int[] pickedIds;
    public static int[] pickedVariants;
    public static int hitChance;
    public static Image logoImage;
    public static Image loadingImage;
    public static SpriteFrame[] headerSprites;
    public static SpriteFrame[] frameSprites;
    public static SpriteFrame[] iconSprites;
    public static SpriteFrame[] backgroundSprites;
    public static SpriteFrame[] pieceSprites;
    public static Image backBuffer;
    public static SpriteFrame[] fontSprites;
    public static SpriteFrame[] textFont;
    public static SpriteFrame[] messageFont;
    public static SpriteFrame[] sideSpritesA;
    public static SpriteFrame[] sideSpritesB;
    public static SpriteFrame[] shieldSprites;
    public static SpriteFrame[] effectSprites;
    public static int effectX;
    /**
     * Hit points, 0 to 50. sideBarA and sideBarB are their meter widths, 0 to 25, from halfBarOf.
     */
    public static int sideHpA;
    public static int sideHpB;
    public static int sideBarA;
    public static int sideBarB;
    public static int movePower;
    /**
     * Guard state per side: 0 none, 1 after action 8 with a shield ready, 2 after action 9.
     * addBonusFor moves between these states.
     */
    public static int[] sideState;
    /**
     * Each fighter's distance in pixels from its own screen edge; the right fighter is drawn at
     * 128 minus this value. updateTurn waits for fixed distances before striking.
     */
    public static int[] sideOffsetX;
    /**
     * Whether each side still has its shield. breakGuard clears it, and setShields sets both sides
     * together.
     */
    public static boolean[] sideReady;
    /**
     * Card value a side stored with a successful action 6, or -1. The other side's next action 0
     * or 1 triggers it in resolvePending.
     */
    public static int[] sidePending;
    public static int experience;
    public static int rank;
    public static int coins;
    /**
     * Skill values 0 to 4 for the player and 5 to 9 for the opponent, each capped at 32. statBase
     * holds the player's values from when the skill screen opened, as the lower limit for refunds.
     */
    public static int[] statValues;
    public static int[] statBase;
    /**
     * When true, joinWords puts the second word first. setLayout derives it from the layout byte
     * saveData[47].
     */
    public static boolean flippedLayout;
    /**
     * Persistent record: byte 0 holds flag bits, bytes 1 to 43 the packed profile from buildSave,
     * 44 the career level, 46 a counter shown on the stats screen and 47 the layout index; bytes
     * 47 onward survive a reset.
     */
    public static byte[] saveData;
    public static byte[] pendingSave;
    public static String[] statLabels;
    public StringBuffer textBuilder = new StringBuffer(128);
    public static String suffix;
    public static boolean footerDirty;
    /**
     * Turn-order priority: pickInitialSide lets the side whose action appears earlier here act
     * first. Id 7 is missing and ranks after all listed ids.
     */
    public static final int[] typeIdMap;
    /**
     * Maps action ids 0 to 10 to piece glyph indices. drawSlot and drawEntry choose frame size and
     * tone from the glyph's range.
     */
    public static final int[] glyphMap;
    /**
     * Per item group: number of items, first name text, list glyph. The random opponent items in
     * loadOpponent use groupSizes as the upper bound.
     */
    public static final int[] groupSizes = new int[] {20, 20, 20, 20};
    public static final int[] groupTextIds = new int[] {180, 200, 220, 240};
    public static final int[] groupGlyphs = new int[] {6, 11, 16, 20};
    public static final int[] statGlyphs = new int[] {7, 12, 16, 21, 22};
    public static final int[] statTextIds = new int[] {137, 138, 139, 140, 141};
    /**
     * Nine signed bytes per item and 27 items per group, addressed by lookupStat. Fields 0 to 4
     * are stat bonuses, 5 power, 6 extra strikes or stun, 7 flag bits and 8 tier.
     */
    public static byte[] itemTable;

    static {
        // Each side needs its own message buffers before any battle code appends to them.
        for (int i = 0; i < 2; i++) {
            sideMessage[i] = new StringBuffer();
            centerMessage[i] = new StringBuffer();
        }
        randBits = 0;
        randBitCount = 0;
        // Seeded from the clock, so fresh rolls differ between runs; replays read randLog instead
        // of rng.
        rng = new Random(System.currentTimeMillis());
        randLog = new byte[30];
        randLogPos = 0;
        sidePenalty = new int[2];
        sideLocked = new boolean[2];
        sidePenaltyFlag = new boolean[2];
        penaltyPending = false;
        barMoved = false;
        loadStep = 0;
        missSound = "WAV".equals("") ? 9 : 10;
        castSound = missSound;
        fighterAnims = new int[2];
        // Side 0 always uses animation data 10240; entry 1 is set per opponent in loadAllGraphics.
        fighterAnims[0] = 10240;
        // Starts true so that writeSave is allowed to store; a failed save clears it, and tick
        // then opens menu 32.
        initialized = true;
        ownedSets = new int[4];
        equippedSlots = new int[8];
        activeGroup = 0;
        slotIndex = 0;
        pageSize = 6;
        scrollMargin = 5;
        listMode = false;
        colorPalette = new int[] {
            0x4A1006, 0xB04018, 0x7A2810, 0xF08040,
            0x0C2450, 0x2C68B0, 0x183C78, 0x60A8F0,
            0x300C48, 0x7030A0, 0x4C1C70, 0xB070E0,
            0x1C3410, 0x608830, 0x30501C, 0xB0D060,
            0x202020, 0x606060, 0x383838, 0x909090
        };
        needsRedraw = false;
        animating = false;
        recording = false;
        textValues = new short[112];
        textFlags = new byte[112];
        textLines = new String[112];
        // -3 starts the loading sequence on the first tick.
        screenState = -3;
        timer = 0;
        slideOffset = 0;
        scrollDelta = 0;
        slideFinished = false;
        gameMode = 0;
        round = 0;
        playerOnLeft = true;
        needsRefresh = true;
        firstFrame = false;
        subState = 0;
        pendingScreen = 0;
        timeUp = false;
        pickedIds = new int[10];
        pickedVariants = new int[10];
        sideState = new int[2];
        sideOffsetX = new int[2];
        sideReady = new boolean[2];
        sidePending = new int[2];
        experience = 0;
        statValues = new int[10];
        statBase = new int[5];
        suffix = "";
        typeIdMap = new int[] {
            8,
            9,
            5,
            6,
            1,
            0,
            3,
            2,
            4,
            10
        };
        glyphMap = new int[] {4, 5, 8, 9, 10, 13, 14, 15, 17, 18, 19};
    }

    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Forces a full repaint on the next frame: firstFrame makes render treat it as a first paint,
     * and needsRefresh redraws changed parts.
     */
    private void refreshScreen() {
        requestRepaint();
        needsRefresh = true;
        firstFrame = true;
    }

    /**
     * Event 0 prepares sound and reads the more-games URL once. Event 1 also opens the pause menu
     * if a battle replay is running. Event 5 restarts music if it was playing. Every event is then
     * passed on to BaseCanvas.
     */
    public final void onEvent(int event) {
        switch (event) {
            case 0:
                tickInterval = 200;
                soundPlayer = new SoundManager(this, 12);
                moreGamesUrl = midlet.getAppProperty("GetMoreGamesURL");
                break;
            case 1:
                refreshScreen();
                beginRoundSetup();
                break;
            case 2:
                refreshScreen();
                break;
            case 5:
                refreshScreen();
                if (musicPlaying)
                    playMusic();
                break;
        }
        super.onEvent(event);
    }

    /**
     * Every sound is muted during the silent simulation (state 8), so only the replay is heard.
     * Playing slot 11 marks the music as playing.
     */
    private void playSound(int sound) {
        if (screenState == 8)
            return;
        soundPlayer.play(sound);
        if (sound == 11)
            musicPlaying = true;
    }

    /**
     * The listed menu screens stay silent. Screen 36 gets music only once save flag 3 is set;
     * every other screen falls through to start slot 11.
     */
    private void playMusic() {
        switch (currentScreen) {
            case 12:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 29:
            case 30:
            case 32:
            case 33:
                return;
            case 36:
                if (!hasFlag(3))
                    return;
                // fall through
            default:
                playSound(11);
                return;
        }
    }

    private void stopSound() {
        soundPlayer.stop();
        musicPlaying = false;
    }

    /**
     * Runs one frame: it copies input, recovers from a failed save if needed, then advances
     * whichever screenState is active. Most branches test a key mask and either call openScreen or
     * navigateTo, or let list helpers move the cursor.
     */
    public final void tick() {
        frameDelta = frameTime;
        pollInput();
        keysPressed = pressedKeys;
        keysHeld = heldKeys;

        // initialized is only false here after writeSave failed. If loading had not finished, the
        // texts are loaded first so menu 32 can show; the current state and menu are kept so
        // action 88 can return to them.
        if (!initialized) {
            if (screenState <= -1) {
                loadTexts(true);
                returnState = screenState;
                savedState = currentScreen;
            } else {
                returnState = 4;
                savedState = 0;
            }
            navigateTo(32);
            initialized = true;
        }

        switch (screenState) {
            // First loading tick: it shows the logo for at least 2000 ms while later ticks load
            // one asset each.
            case -3:
                logoImage = loadImage(6147);
                loadingImage = loadImage(6148);
                timer = 2000;
                loadStep = 0;
                screenState++;
                requestRepaint();
                break;
            case -2:
            case -1:
                // One asset per tick keeps the progress bar moving; updateLoading moves on once
                // all 11 steps are done and the timer has expired.
                if (loadStep < 11)
                    loadNextAsset();
                updateLoading();
                break;
            // Result screen. Either key group applies the outcome only once, guarded by
            // firstCommand. The first group replays the battle; the second continues to the skill
            // screen if coins are left, otherwise to menu 17.
            case 2:
                if ((keysPressed & 0x20008000) != 0) {
                    if (firstCommand)
                        applyOutcome();
                    openScreen(0);
                    firstCommand = false;
                    break;
                }
                if ((keysPressed & 0x8208110) != 0) {
                    if (firstCommand)
                        applyOutcome();
                    if (coins > 0) {
                        returnScreen = 17;
                        openScreen(5);
                        break;
                    }
                    navigateTo(17);
                    break;
                }
                updateKeys();
                animTick += frameDelta;
                // Bit 9 of the elapsed milliseconds toggles the blink every 512 ms.
                showHint = (animTick >> 9 & 1) == 0;
                break;
            // Battle replay. One key group opens the log viewer, but only while waiting at the end
            // of a turn without auto mode (save flag 2); another opens the pause menu.
            case 0:
                if ((keysPressed & 0x8000000) != 0 && atCheckpoint
                        && !hasFlag(2)) {
                    openScreen(14);
                    break;
                }
                if ((keysPressed & 0x20008010) != 0) {
                    beginRoundSetup();
                    break;
                }
                updateTurn();
                break;
            // Silent simulation: one tick runs every turn at once, because waits are skipped in
            // state 8, and setPhase forces round to 5 when someone's HP runs out. The next tick
            // starts the animated replay.
            case 8:
                switch (subState) {
                    case 0:
                        while (round < 5)
                            updateTurn();
                        subState = 1;
                        break;
                    case 1:
                        openScreen(0);
                        break;
                }
                break;
            // Equipment list. The first key group, when preparing a fight, warns through menu 21
            // about any empty player slot, otherwise continues to card picking. Back returns
            // either to the fighter preview or, outside a fight, saves and opens menu 6. Selecting
            // a row opens that group's item list.
            case 11:
                if ((keysPressed & 0x8000000) != 0) {
                    if (preparingFight) {
                        hasEmptySlot = false;
                        for (int i = 0; i < 4; i++) {
                            if (equippedSlots[i] == -1) {
                                hasEmptySlot = true;
                                break;
                            }
                        }
                        if (hasEmptySlot) {
                            navigateTo(21);
                            playSound(3);
                        } else {
                            playSound(8);
                            openScreen(12);
                        }
                        break;
                    }
                    break;
                }
                if ((keysPressed & 0x20008010) != 0) {
                    if (preparingFight) {
                        openScreen(10);
                        break;
                    } else
                        buildSave();
                    navigateTo(6);
                    break;
                }
                if ((keysPressed & 0x200100) != 0) {
                    slotIndex = cursor;
                    activeGroup = cursor;
                    openScreen(13);
                    break;
                }
                moveCursor();
                break;
            // Item list for one group. Selecting an item that is not already in a player slot
            // stores it as activeGroup in the top two bits over the item index, for example group
            // 2 item 5 gives 2<<30|5. Selecting an item already equipped opens menu 29.
            case 13:
                if ((keysPressed & 0x8200100) != 0) {
                    int cardId = candidates[cursor];
                    if (!containsGroupSlot(cardId)) {
                        equippedSlots[slotIndex] = activeGroup << 30 | cardId;
                        openScreen(11);
                        if (preparingFight)
                            playSound(8);
                        break;
                    }
                    navigateTo(29);
                    break;
                }
                if ((keysPressed & 0x20008010) != 0) {
                    handleAction(112);
                    break;
                }
                moveCursor();
                break;
            case 5:
                updateSkills();
                break;
            // On menus 16 and 24, and on menu 32 while still loading, these keys post event 3
            // before normal menu input is handled.
            case 4:
                if ((keysPressed & 0x8010) != 0
                        && (currentScreen == 16
                        || currentScreen == 24
                        || (currentScreen == 32 && returnState <= -1)))
                    postEvent(3);
                handleInput();
                break;
            // Shown when the career level has reached 20: confirming counts the finished career in
            // saveData[46], resets the level and returns to menu 8.
            case 16:
                if ((keysPressed & 0x8200100) != 0) {
                    saveData[46]++;
                    setCareerLevel(0);
                    writeSave();
                    navigateTo(8);
                    break;
                }
                scrollText();
                break;
            // Card picking, which has three phases: choose actions for rounds 0 to 4, then confirm
            // or step back, then slide the panel out.
            case 12:
                if (round < 5) {
                    if (keysPressed != 0) {
                        if ((keysPressed & 0x8200100) != 0) {
                            // Remembers which item group the pick uses; cardGroup returns 0, 1 or
                            // 2 for ids 0 to 7 and 3 for the rest.
                            pickedVariants[round] = cardGroup(pickedIds[round]);
                            round++;
                            if (round < 5) {
                                // Starts the next round's list 24 px to the left, and preselects
                                // the previous pick so buildCardList can place the cursor on it.
                                slideOffset = -6144;
                                pickedIds[round] = pickedIds[round - 1];
                                buildCardList(true);
                                scrollDelta = 0;
                                if (round == 1)
                                    setFooter(1, 3);
                            } else
                                enterResult();
                            needsRedraw = true;
                            needsRefresh = true;
                            break;
                        }
                        if ((keysPressed & 0x20008010) != 0) {
                            // Back on round 0 leaves picking for the equipment list; on later
                            // rounds it keeps the cursor's choice for this round and returns to
                            // the previous one with a right slide.
                            if (round == 0 && !skipNext) {
                                openScreen(11);
                                break;
                            }
                            needsRedraw = true;
                            if (skipNext) {
                                skipNext = false;
                            } else {
                                pickedIds[round] = candidates[cursor];
                                round--;
                                if (round == 0)
                                    setFooter(1, 2);
                                slideOffset = 6144;
                            }
                            buildCardList(true);
                            scrollDelta = 0;
                            break;
                        }
                        // Only real cursor movement updates the pick for this round.
                        if (moveCursor() && !skipNext)
                            pickedIds[round] = candidates[cursor];
                    }
                } else if (!rewardClaimed) {
                    if ((keysPressed & 0x8200100) != 0) {
                        rewardClaimed = true;
                        needsRefresh = true;
                        setFooter(0, 0);
                        break;
                    } else if ((keysPressed & 0x20008010) != 0) {
                        round--;
                        setFooter(1, 3);
                        slideOffset = 0;
                        buildCardList(true);
                        needsRedraw = true;
                        break;
                    }
                } else {
                    // Slides the picks off-screen at 38/256 px per ms and continues once they are
                    // more than 124 px to the left. Save flag 1 set here makes openMovesHint skip
                    // its hint screen from then on.
                    if (slideOffset >> 8 < -124) {
                        if ((saveData[0] & 2) == 0) {
                            saveData[0] |= 2;
                            writeSave();
                        }
                        switch (gameMode) {
                            case 1:
                                navigateTo(11);
                                break;
                            case 0:
                            case 2:
                            case 4:
                                openScreen(8);
                                break;
                        }
                        break;
                    }
                    slideOffset -= frameDelta * 38;
                }
                break;
            // Deferred loading: state 19 loads battle graphics and then falls through, so both
            // states open the screen stored in pendingScreen one frame after their own screen was
            // shown.
            case 19:
                loadAllGraphics();
            case 20:
                openScreen(pendingScreen);
                break;
            // Briefing (9) and tutorial text (17). Confirming on 17 moves on to 9, and confirming
            // on 9 loads graphics and opens the fighter preview. Back from the first career
            // briefing shows the tutorial; otherwise it shows the moves hint or leaves through
            // showSkipMenu.
            case 17:
            case 9:
                if ((keysPressed & 0x8200100) != 0) {
                    if (screenState == 17)
                        openScreen(9);
                    else
                        requestScreen(10);
                    break;
                }
                if ((keysPressed & 0x20008010) == 0) {
                    scrollText();
                    break;
                }
                if (screenState != 17
                        && level == 0
                        && gameMode == 0
                        && !randomFight) {
                    openScreen(17);
                    break;
                }
                if (!openMovesHint())
                    showSkipMenu();
                break;
            // Moves hint screen: confirming continues into fight preparation.
            case 18:
                if ((keysPressed & 0x8200100) != 0)
                    prepareFight(false);
                else if ((keysPressed & 0x20008010) != 0)
                    showSkipMenu();
                else
                    scrollText();
                break;
            // Shown when entered from an entry of type 15; back returns to the menu stored in
            // returnScreen.
            case 15:
                if ((keysPressed & 0x20008010) != 0)
                    navigateTo(returnScreen);
                break;
            // Fighter preview: confirming opens the equipment list at its first slot, and back
            // returns to the briefing.
            case 10:
                if ((keysPressed & 0x8200100) != 0) {
                    slotIndex = 0;
                    openScreen(11);
                    break;
                }
                if ((keysPressed & 0x20008010) != 0) {
                    openScreen(9);
                    break;
                }
                break;
            // Battle log viewer: back resumes the replay, the second key group switches between
            // the two sides' logs, and otherwise held keys scroll the text.
            case 14:
                if ((keysPressed & 0x20008010) != 0) {
                    enterState(0);
                    break;
                }
                if ((keysPressed & 0x700124) != 0) {
                    toggleSide();
                    requestRepaint();
                    break;
                }
                scrollText();
                break;
            // pendingOp runs a second time now that state 21 has been drawn. If it left the state
            // unchanged, the menu state takes over.
            case 21:
                handleAction(pendingOp);
                if (screenState == 21)
                    openScreen(4);
                break;
        }
    }

    /**
     * Shows the "all picked" stage: footer texts change and the pick strip stops sliding.
     */
    private void enterResult() {
        setFooter(11, 2);
        slideOffset = 0;
        requestRepaint();
    }

    /**
     * Runs action 8, 86 or 5 for game modes 0, 1 and other, then returns to normal menu input.
     */
    private void showSkipMenu() {
        handleAction(gameMode == 0
                ? 8
                : gameMode == 1
                ? 86
                : 5);
        enterState(4);
    }

    /**
     * Career level is stored as a signed byte at saveData[44]; handleAction treats 20 as finished.
     */
    private static int careerLevel() {
        return saveData[44];
    }

    private static void setCareerLevel(int value) {
        saveData[44] = (byte) value;
    }

    /**
     * Chooses an idle stance from the side's three base stats. Stance 0 is chosen when stat 1 is
     * highest, 24 when stat 0 is, and 25 when stat 2 is. A variant opponent (side 1) always gets
     * 0. For example, stats 4, 3, 5 give stance 25.
     */
    private void pickSideStance(int side) {
        boolean first = side == 0;
        int stance;
        if (side == 1 && variant != 0)
            stance = 0;
        else if (statValue(1, first, false) >= statValue(0, first, false)) {
            if (statValue(1, first, false) >= statValue(2, first, false))
                stance = 0;
            else
                stance = 25;
        } else if (statValue(0, first, false) >= statValue(2, first, false))
            stance = 24;
        else
            stance = 25;
        sideStance[side] = stance;
    }

    /**
     * Group 0 items give stance 24, group 2 items stance 25, and any other item 0.
     */
    private static int stanceFor(int card) {
        if (isGroup(card, 0))
            return 24;
        if (isGroup(card, 2))
            return 25;
        return 0;
    }

    /**
     * Card -1 means no item: it selects stance 24, except for a variant opponent, whose stance is
     * left as it is.
     */
    private static void setSideStance(int side, int card) {
        if (card == -1) {
            if (side != 0 && variant != 0)
                return;
            sideStance[side] = 24;
            return;
        }
        sideStance[side] = stanceFor(card);
    }

    /**
     * Picks this round's stance from the side's action. Ids below 8 use the item of their group,
     * id 10 uses the empty stance, and ids 8 and 9 keep the current stance. In round 0 with 8 or
     * 9, it borrows the first later round with an item-based pick. The static round field is used
     * as the loop index and reset to 0, so callers must not rely on it changing.
     */
    private static void pickStanceFromCard(int side) {
        if (pickedIds[side * 5 + round] < 8) {
            setSideStance(side,
                    cardIdAt(side * 4 + pickedVariants[side * 5 + round]));
            return;
        }
        if (pickedIds[side * 5 + round] == 10) {
            setSideStance(side, -1);
            return;
        }
        if (round == 0) {
            for (round = 1; round < 5; round++)
                if (pickedIds[side * 5 + round] < 8) {
                    setSideStance(side,
                            cardIdAt(side * 4 + pickedVariants[side * 5
                            + round]));
                    break;
                }
            if (round == 5)
                setSideStance(side, -1);
            round = 0;
        }
    }

    /**
     * Only a running replay can be paused. The log arrays are parked in rowLabels and
     * textFlagsSaved and replaced by empty ones for the pause menu, and the current side's log
     * length is saved unless it was already saved at the end of the turn. Action 121 reverses all
     * of this.
     */
    private void beginRoundSetup() {
        if (screenState != 0)
            return;
        rowLabels = textLines;
        textFlagsSaved = textFlags;
        textLines = new String[112];
        textFlags = new byte[112];
        if (!atCheckpoint) {
            if (playerOnLeft)
                checkpointA = textCount;
            else
                checkpointB = textCount - 56;
        }
        navigateTo(22);
    }

    /**
     * Plays one strike of actions 2 to 4. The animation shows whether the strike is single (13),
     * has strikes left (15, via penaltyPending) or is action 4 (14); a guarding attacker uses 16
     * or 17. An item with flag bit 3 breaks a defender's guard outright. Otherwise it rolls, and a
     * hit with such an item also shows an effect at the defender.
     */
    private void resolveAttack(int side, int card, int action) {
        int anim;
        if (action == 4)
            anim = 14;
        else if (penaltyPending)
            anim = 15;
        else
            anim = 13;
        int state = sideState[side];
        setAnimation(side, fighterAnims[side], state == 1 ? 16 : state == 2 ? 17 : anim);
        playSound(5);
        if (sideState[1 - side] == 1 && hasBit(card, 3)) {
            breakGuard(1 - side);
            launchEffect(side != 0 ? 40 : 88, 1);
            return;
        }
        if (rollSuccess()) {
            int targetX = sideOffsetX[1 - side];
            // The effect is drawn in screen space: the left attacker hits the right fighter, whose
            // position counts from the right edge.
            if (side == 0)
                targetX = 128 - targetX;
            if (hasBit(card, 3)) {
                launchEffect(targetX, 1);
                return;
            }
        } else {
            showSideMessage(1 - side, getText(146));
        }
    }

    /**
     * Triggers the counter the other side stored with action 6: its item's power (field 5) is
     * dealt to this attacker. The log is reset to this half's start and marked, so drawDetail
     * shows it instead of the normal summary.
     */
    private void resolvePending(int side) {
        int amount = lookupStat(sidePending[1 - side], 5);
        if (recording) {
            textFlags[54 + (playerOnLeft ? 0 : 56)] = 1;
            textCount = playerOnLeft ? 0 : 56;
        }
        addTextLine(getText(276), 0, 5);
        addTextLine(null, 0, 6);
        printSummary(playerOnLeft);
        applyDamage(amount, side == 0);
        launchEffect(side != 0 ? 51 : 77, 0);
        sidePending[1 - side] = -1;
    }

    /**
     * Effects run on animation slot 4 and are skipped in the silent run. drawPlayfield keeps
     * drawing one while effectX is non-zero.
     */
    private void launchEffect(int x, int frame) {
        if (screenState != 8) {
            effectX = x;
            setAnimation(4, 2048, frame);
            playSound(2);
        }
    }

    /**
     * Breaks the side's shield once: it drops guard state 1 back to the idle stance and logs it.
     * If the attacker still has extra strikes (sidePenalty non-zero), hitChance gains 15, for
     * example 40 becomes 55, and the new chance is logged and shown.
     */
    private void breakGuard(int side) {
        if (sideReady[side]) {
            sideReady[side] = false;
            if (sideState[side] == 1) {
                sideState[side] = 0;
                setAnimation(side, fighterAnims[side], stanceOf(side));
            }
            if (sidePenalty[1 - side] == 0) {
                if (recording)
                    textCount = playerOnLeft ? 0 : 56;
                addTextLine(getText(277), 0, 5);
            } else {
                if (recording)
                    textCount--;
                addTextLine(getText(277), 0, 5);
                hitChance += 15;
                textValues[55 + (playerOnLeft ? 0 : 56)] = (byte) hitChance;
                addTextLine(null, 0, 6);
                addTextLine(getText(294), hitChance, 8);
                addTextLine(null, 0, 6);
            }
            playSound(0);
        }
    }

    /**
     * Appends one row to the battle log only while recording. textCount must stay inside the
     * current half, which callers ensure by resetting it to 0 or 56.
     */
    private static void addTextLine(String text, int value, int flags) {
        if (recording) {
            textLines[textCount] = text;
            textValues[textCount] = (short) value;
            textFlags[textCount] = (byte) flags;
            textCount++;
        }
    }

    /**
     * Logs a score change as a percentage row, flag 8 with kind 2 or 3 by sign; drawRow colors it
     * from the value's sign.
     */
    private static void addScore(int delta, String text) {
        score += delta;
        addTextLine(text, delta, (delta > 0 ? 2 : 3) | 8);
    }

    /**
     * Computes the hit chance in percent for the acting side, where mode is its action id, and
     * logs each part. Worked example for mode 3: skill 10 gives 30+24+2 = 56, minus 15 gives 41,
     * and a defender with initiative stat 5 costs statCurve(5) = 15, so the result is 26. Modes 6
     * and 7 are capped at 100 only; all other modes are clamped to 5 to 95.
     */
    private int computeScore(boolean side, int mode) {
        int idx = side ? 0 : 1;
        score = 0;
        // This is the defender's pick for the round: side true reads index round+5.
        int cardId = pickedIds[round + (!side ? 0 : 5)];
        switch (mode) {
            default:
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                score += computeDamage(mode == 5 ? 2 : 1, side, true);
                addTextLine(joinWords(getText(298), getText(278)), score, 8);
                if (mode == 3)
                    addScore(-15, getText(128));
                else
                    if (mode == 4)
                        addScore(15, getText(129));
                // Defender guard states lower the chance only when neither the acting item nor the
                // attacker's group 3 item has flag bit 4; otherwise an active guard is just noted.
                if (!hasBit(currentCard, 4)
                        && !hasBit(cardIdAt(3 + idx * 4), 4)) {
                    if (sideState[1 - idx] == 1)
                        addScore(-15, joinWords(getText(273 - idx), getText(133)));
                    else
                        if (sideState[1 - idx] == 2)
                            addScore(-25, joinWords(getText(273 - idx), getText(134)));
                } else
                    if (sideState[1 - idx] != 0)
                        addTextLine(getText(279), 0, 5);
                break;
            case 0:
            case 1:
                score += computeDamage(0, side, true);
                addTextLine(joinWords(getText(298), getText(278)), score, 8);
                if (mode == 1)
                    addScore(-15, getText(126));
                // A defender holding action 10, and not stunned at turn start, locks that action
                // and takes its stat 3 total off the chance. Recording is paused so statValue does
                // not log the bonus lines.
                if (cardId == 10 && !sidePenaltyFlag[1 - idx]) {
                    sideLocked[1 - idx] = true;
                    boolean savedRecording = recording;
                    recording = false;
                    int penalty = statValue(3, !side, true);
                    recording = savedRecording;
                    addScore(-penalty, joinWords(getText(273 - idx), getText(150)));
                } else
                    if (sideState[1 - idx] == 2)
                        addScore(30, joinWords(getText(273 - idx), getText(134)));
                break;
            case 6:
            case 7:
                score += computeDamage(2, side, true);
                addTextLine(joinWords(getText(298), getText(280)), score, 8);
                break;
        }
        if (mode != 7 && mode != 6) {
            // A stunned defender (negative sidePenalty) neither gains the bonus for action 4 nor
            // subtracts its initiative.
            if (sidePenalty[1 - idx] >= 0) {
                if (cardId == 4)
                    addScore(30, joinWords(getText(273 - idx), getText(129)));
                int penalty = computeInitiative(!side, true);
                addTextLine(getText(281), -penalty, 8);
                score -= penalty;
            }
            if (score < 5)
                score = 5;
            else
                if (score > 95)
                    score = 95;
        } else
            if (score > 100)
                score = 100;
        return score;
    }

    /**
     * Logs the side's defence stat and stores its damage reduction for applyDamage, for example
     * stat 10 gives 24+2 = 26 percent. The display is capped at 99 while the stored value is not.
     */
    private void printSummary(boolean side) {
        statsShown = true;
        int base = statValue(4, side, false);
        addTextLine(joinWords(getText(272 + (side ? 0 : 1)), getText(141)), 0, 5);
        addTextLine(joinWords(getText(141), getText(282)), base, 1);
        int withBonus = statValue(4, side, true);
        reductionPct = statCurve(withBonus);
        if (withBonus > base)
            addTextLine(getText(141), withBonus, 4);
        addTextLine(getText(283), -(reductionPct > 99 ? 99 : reductionPct), 24);
        addTextLine(null, 0, 6);
    }

    /**
     * Prints the defender's defence once per turn before the first damaging roll. The roll is 0 to
     * 99 and hits when below hitChance, for example roll 40 against 41 hits. A hit first applies
     * any stun from a negative field 6 on the item, then deals movePower to the defender.
     */
    private boolean rollSuccess() {
        if (!statsShown && movePower > 0)
            printSummary(!playerOnLeft);
        int roll = randomPercent(true);
        succeeded = roll < hitChance;
        addTextLine(getText(285) + roll + ""
                + (succeeded ? getText(147) : getText(146)) + "",
                0, (succeeded ? 16 : 32) | 5);
        if (succeeded) {
            int stat = lookupStat(currentCard, 6);
            if (stat < 0)
                settleSide(playerOnLeft ? 1 : 0, -stat);
            applyDamage(movePower, !playerOnLeft);
        }
        return succeeded;
    }

    /**
     * Maps action ids to item groups. Ids 0 and 1 give group 0, 2 to 4 group 1, 5 to 7 group 2,
     * and 8 and up 3, meaning no item. For ids 3 to 7, groupIndex is set to the flag bit the
     * group's item must have: 3 and 5 need bit 0, 4 and 6 bit 1, 7 bit 2.
     */
    private static int cardGroup(int id) {
        switch (id) {
            default:
                return 3;
            case 0:
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                groupIndex = 0;
                return 1;
            case 4:
                groupIndex = 1;
                return 1;
            case 5:
                groupIndex = 0;
                return 2;
            case 6:
                groupIndex = 1;
                return 2;
            case 7:
                groupIndex = 2;
                return 2;
        }
    }

    /**
     * True when the side's item for the action's group allows it. visibleCount is used as a
     * scratch counter and ends as 0 or 1, which countCardTypes relies on.
     */
    private static boolean isCardUsable(int id, boolean side) {
        int idx = side ? 0 : 1;
        visibleCount = 0;
        groupIndex = -1;
        int group = cardGroup(id);
        if (group == 3)
            return false;
        int owned = equippedSlots[group + 4 * idx];
        if (groupIndex == -1 || hasBit(owned, groupIndex))
            visibleCount++;
        if (visibleCount > 0)
            return true;
        return false;
    }

    /**
     * Builds the list of actions the side may pick this round. Action 8 needs a shield and no
     * guard, action 9 needs guard state other than 2, and ids 3 to 7 need the flag bits from
     * cardGroup. The cursor is then placed on the current pick, or the pick falls back to the
     * first entry.
     */
    private static void buildCardList(boolean side) {
        int idx = side ? 0 : 1;
        int baseSlot = idx * 4;
        recalcBonus(idx);
        visibleCount = 0;
        for (int i = 0; i < 11; i++) {
            boolean ok = true;
            switch (i) {
                case 8:
                    ok = sideReady[idx] && sideState[idx] != 1;
                    break;
                case 9:
                    if (sideState[idx] == 2)
                        ok = false;
                    break;
                case 3:
                    if (!hasBit(equippedSlots[baseSlot + 1], 0))
                        ok = false;
                    break;
                case 4:
                    if (!hasBit(equippedSlots[baseSlot + 1], 1))
                        ok = false;
                    break;
                case 5:
                    if (!hasBit(equippedSlots[baseSlot + 2], 0))
                        ok = false;
                    break;
                case 6:
                    if (!hasBit(equippedSlots[baseSlot + 2], 1))
                        ok = false;
                    break;
                case 7:
                    if (!hasBit(equippedSlots[baseSlot + 2], 2))
                        ok = false;
                    break;
            }
            if (ok)
                candidates[visibleCount++] = i;
        }
        lastIndex = visibleCount - 1;
        int matched = -1;
        for (int k = 0; k < visibleCount; k++)
            if (candidates[k] == pickedIds[round + idx * 5]) {
                matched = k;
                break;
            }
        if (matched == -1) {
            cursor = 0;
            scrollTop = 0;
            pickedIds[round + idx * 5] = candidates[cursor];
        } else if (cursor != matched) {
            scrollTop = 0;
            cursor = 0;
            // Replays forward cursor steps from the top so that scrollTop ends up as if the user
            // had scrolled to the pick.
            keysPressed = 0x1000040;
            while (cursor != matched)
                moveCursor();
        }
        needsRefresh = true;
    }

    /**
     * Replays the side's earlier picks of this battle through addBonusFor to get its guard state
     * at the start of this round, for example picks 9 then 5 end at state 0.
     */
    private static void recalcBonus(int side) {
        int bonus = 0;
        sidePending[side] = -1;
        for (int i = 0; i < round; i++)
            bonus = addBonusFor(pickedIds[i + side * 5], bonus,
                    sideReady[side]);
        sideState[side] = bonus;
    }

    /**
     * Guard state transitions: 8 raises guard 1 only with a shield ready, 9 sets state 2, actions
     * 5 to 7 end state 2, and actions 0, 1 and 10 reset to 0. Actions 2 to 4 keep the state.
     */
    private static int addBonusFor(int id, int state, boolean flag) {
        switch (id) {
            case 8:
                if (flag)
                    state = 1;
                break;
            case 9:
                state = 2;
                break;
            case 5:
            case 6:
            case 7:
                if (state == 2)
                    state = 0;
                break;
            case 0:
            case 1:
            case 10:
                state = 0;
                break;
        }
        return state;
    }

    /**
     * Highest item tier allowed at a rank, one tier per 6 ranks up to 4: rank 1 gives 0, rank 13
     * gives 2, and rank 25 and above give 4.
     */
    private static int maxTier(int atRank) {
        return Math.min((atRank - 1) / 6, 4);
    }

    private static void countCardTypes(boolean side) {
        typeCounts = new int[11];
        for (int i = 0; i <= 7; i++) {
            isCardUsable(i, side);
            typeCounts[i] = visibleCount;
        }
    }

    /**
     * True when the pick at round idx was 8 or 9; idx -1 in round 0 counts as false. The side flag
     * chooses the half: true reads side A.
     */
    private static boolean isCardTarget(int idx, boolean side) {
        int slot = idx + (side ? 0 : 5);
        return idx >= 0 && (pickedIds[slot] == 8 || pickedIds[slot] == 9);
    }

    private String labelFor(int i) {
        return getText(125 + i);
    }

    /**
     * Draws 0 to 99 and walks the cumulative weights. For example, weights 30, 50, 20 with roll 45
     * give index 1. Weights summing to less than 100 let high rolls fall through to the last
     * index.
     */
    private static int pickWeighted(int[] weights) {
        int roll = randomPercent(false);
        int sum = 0;
        for (int idx = 0; idx < weights.length; idx++) {
            sum += weights[idx];
            if (roll < sum)
                return idx;
        }
        return weights.length - 1;
    }

    /**
     * Applies damage to one side. Positive amounts are cut by reductionPct but never below 1, for
     * example 10 at 30 percent gives 7. A negative amount heals. HP is clamped to 0 to 50, the
     * meter updates, a hit plays the side's hit animation, and the change and new HP are logged.
     */
    private void applyDamage(int amount, boolean side) {
        int idx = side ? 0 : 1;
        int hp = side ? sideHpA : sideHpB;
        if (amount > 0) {
            amount -= amount * reductionPct / 100;
            if (amount <= 0)
                amount = 1;
        }
        if (screenState != 8) {
            StringBuffer buffer = new StringBuffer();
            if (amount < 0)
                buffer.append("");
            buffer.append(-amount);
            showSideMessage(idx, buffer.toString());
        }
        if (amount != 0) {
            int newHp = hp - amount;
            if (newHp > 50)
                newHp = 50;
            else
                if (newHp < 0)
                    newHp = 0;
            if (amount > 0) {
                int hitSprite = sideState[idx] == 2 ? 6
                        : (sideState[idx] == 1 ? 5 : 4);
                setAnimation(idx, fighterAnims[idx], hitSprite);
                playSound(side ? 6 : 7);
            }
            if (side) {
                sideHpA = newHp;
                sideBarA = halfBarOf(sideHpA);
            } else {
                sideHpB = newHp;
                sideBarB = halfBarOf(sideHpB);
            }
            String name = side ? getText(272) : getText(273);
            if (amount >= 0)
                addTextLine(name + getText(286), amount, 16);
            else
                addTextLine(name + getText(287), -amount, 64);
            addTextLine(joinWords(name, getText(288)), newHp, 0);
        }
    }

    /**
     * Joins two texts with a space. A flipped layout puts the second text first. Layout 2 leaves
     * out the space before text 289, and an empty first text adds no space.
     */
    private String joinWords(String first, String second) {
        StringBuffer buffer = new StringBuffer();
        if (flippedLayout) {
            buffer.append(second);
            if (!first.equals("")) {
                buffer.append(" ");
                buffer.append(first);
            }
        } else {
            buffer.append(first);
            if ((saveData[47] != 2
                    || !second.equals(getText(289)))
                    && !first.equals(""))
                buffer.append(" ");
            buffer.append(second);
        }
        return buffer.toString();
    }

    /**
     * Converts 0 to 50 HP to a 25 px meter, rounding down but never hiding a living side, for
     * example HP 1 gives 1 px and HP 50 gives 25 px.
     */
    private static int halfBarOf(int hp) {
        int bar = hp * 25 / 50;
        if (bar == 0 && hp != 0)
            bar = 1;
        return bar;
    }

    /**
     * Returns bitCount fresh bits, refilling the pool with 32 new bits when too few remain.
     * Record-mode calls outside states 8 and 12 instead read back one logged byte whatever
     * bitCount is, so every record-mode call must ask for 8 bits.
     */
    private static int randomBits(int bitCount, boolean record) {
        if (record && screenState != 8 && screenState != 12)
            return randLog[randLogPos++] & 0xFF;
        int mask = 1;
        if (bitCount > randBitCount) {
            randBits = rng.nextInt();
            randBitCount = 32;
        }
        for (int i = 1; i < bitCount; i++)
            mask = (mask << 1) + 1;
        int value = mask & randBits;
        randBits >>>= bitCount;
        randBitCount -= bitCount;
        if (record)
            randLog[randLogPos++] = (byte) value;
        return value;
    }

    /**
     * Scales an 8-bit roll to 0 to 99, for example 128 gives 50 and 255 gives 99.
     */
    private static int randomPercent(boolean record) {
        return randomBits(8, record) * 100 / 256;
    }

    /**
     * Ends a battle: it stores the outcome and plays the win and loss poses, 0 meaning side A
     * lost. In the silent run it also sets round to 5 so tick's loop stops. Zero HP additionally
     * plays the knockout pose.
     */
    private void setPhase(int value) {
        if (screenState == 8)
            round = 5;
        phase = value;
        switch (value) {
            case 0:
                setAnimation(0, 10240, 7);
                setAnimation(1, fighterAnims[1], 23);
                break;
            case 2:
                setAnimation(1, fighterAnims[1], 7);
                setAnimation(0, 10240, 23);
                break;
        }
        if (sideHpA <= 0) {
            setAnimation(0, 10240, 8);
            playSound(1);
        }
        if (sideHpB <= 0)
            setAnimation(1, fighterAnims[1], 8);
    }

    /**
     * Awards one of the opponent's four items. The first pass takes the first item the player
     * lacks, but in career mode only at tier 4; the second pass takes any item the player lacks.
     * When every item is already owned, a random opponent item is drawn again while it equals
     * packed value 0.
     */
    private static void awardItem() {
        awardedItem = -1;
        for (int side = 0; side < 2; side++)
            for (int j = 0; j < 4; j++) {
                int card = cardIdAt(4 + j);
                int bit = card & 0x3FFFFFFF;
                int group = card >>> 30;
                if ((ownedSets[group] & 1 << bit) == 0
                        && (gameMode != 0 || side > 0 || lookupStat(card, 8) == 4)) {
                    ownedSets[group] |= 1 << bit;
                    awardedItem = card;
                    return;
                }
            }
        do
            awardedItem = cardIdAt(4 + randomBits(2, false));
        while (awardedItem == 0);
    }

    /**
     * Only a win (phase 2) changes progress: one experience point, an item, and in a career fight
     * at the current level the next level. The save is then written.
     */
    private void applyOutcome() {
        boolean changed = false;
        if (phase == 2) {
            addExperience(1);
            awardItem();
            if (gameMode == 0 && !randomFight && level == careerLevel()) {
                careerAdvanced = true;
                setCareerLevel(careerLevel() + 1);
            }
            changed = true;
        }
        if (changed)
            buildSave();
    }

    /**
     * Sets up the data a screen state needs, then enters it via enterState. Some states defer the
     * work: 12 first shows state 20 and comes back through tick, and 19 is used by requestScreen
     * to load graphics first.
     */
    private void openScreen(int value) {
        switch (value) {
            // Starts the animated replay. resetBattle rewinds randLog to replay the simulated
            // rolls, and the pick strip slides in from 64 px.
            case 0:
                firstCommand = true;
                titleText = getText(84);
                atCheckpoint = false;
                recording = true;
                resetBattle();
                prepareTurn();
                needsRedraw = true;
                slideOffset = 16384;
                break;
            case 2:
                animTick = 0;
                break;
            // Skill screen: five stat rows, four visible at once. The current values become the
            // floor for refunds in updateSkills.
            case 5:
                recording = false;
                listMode = false;
                needsRedraw = true;
                scrollDelta = 0;
                System.arraycopy(statValues, 0, statBase, 0, 5);
                if (statLabels == null)
                    statLabels = new String[2];
                playerOnLeft = true;
                statLabels[0] = getText(278);
                if (saveData[47] == 1)
                    statLabels[0] = statLabels[0] + " ";
                statLabels[0]
                        = statLabels[0] + "";
                statLabels[1]
                        = computeDamage(0, true, false) + "";
                cursor = 0;
                firstIndex = 0;
                scrollTop = 0;
                titleText = getText(322);
                visibleCount = 5;
                lastIndex = visibleCount - 1;
                pageSize = 4;
                scrollMargin = 4;
                break;
            case 8:
                // Starts the silent simulation on menu 12's data. tick then runs every turn in one
                // frame.
                resetBattle();
                prepareTurn();
                enterMenu(12);
                subState = 0;
                break;
            case 17:
            case 9: {
                boolean storyBank = false;
                int text;
                // Career fights take their briefing from the story bank: text 1 for the tutorial,
                // 2+level for the level. Random fights and other modes use one fixed text.
                if (gameMode == 0)
                    if (randomFight) {
                        text = 327;
                    } else {
                        useTextBank(true);
                        storyBank = true;
                        if (value == 17)
                            text = 1;
                        else
                            text = 2 + level;
                    }
                else
                    text = 328;
                dynamicTextFlag = false;
                // Wraps the briefing into the battle log rows as a scrolling text list.
                textCount = 0;
                setTextRange(text, text);
                setListBounds(-1, -1);
                textBuilder.delete(0, 127);
                if (value == 17) {
                    textBuilder.append(BaseCanvas.formatLabel(getText(0)));
                    useTextBank(false);
                } else {
                    if (storyBank)
                        useTextBank(false);
                    if (gameMode == 0)
                        if (randomFight)
                            textBuilder.append(getText(321));
                        else {
                            textBuilder.append(getText(165));
                            textBuilder.append(getText(123)).append(" ")
                                    .append(level + 1);
                        }
                }
                titleText = textBuilder.toString();
                break;
            }
            case 10:
                recording = false;
                titleCode = 164;
                textBuilder.delete(0, 127);
                textBuilder.append(getText(164));
                titleText = textBuilder.toString();
                resetBattle();
                if (gameMode == 0)
                    pickSideStance(1);
                setAnimation(0, 10240, sideStance[0]);
                setAnimation(1, fighterAnims[1], sideStance[1]);
                break;
            case 11:
                listMode = false;
                needsRedraw = true;
                scrollDelta = 0;
                cursor = slotIndex;
                firstIndex = 0;
                scrollTop = 0;
                titleText = getText(166);
                visibleCount = 4;
                lastIndex = visibleCount - 1;
                pageSize = 6;
                scrollMargin = 5;
                rowLabels = new String[8];
                for (int i = 0; i < 4; i++) {
                    rowLabels[2 * i] = cardName(equippedSlots[i]);
                    rowLabels[2 * i + 1] = cardDetails(equippedSlots[i]);
                }
                // Leaves the cursor alone unless the list scrolls and can go down; otherwise one
                // forward step from the row above makes moveCursor scroll the saved slot into
                // view.
                if ((keysPressed & 0x1000040) != 0
                        || visibleCount <= scrollMargin
                        || !canMoveDown())
                    break;
                keysPressed = 0x1000040;
                cursor--;
                moveCursor();
                scrollDelta = 0;
                break;
            case 12:
                // Card picking first shows state 20 for a frame; tick then calls back here with
                // screenState 20 and the real setup runs.
                if (screenState != 20) {
                    pendingScreen = value;
                    openScreen(20);
                    return;
                }
                buildSave();
                needsRedraw = true;
                rewardClaimed = false;
                listMode = false;
                scrollDelta = 0;
                slideOffset = 0;
                round = 0;
                scrollTop = 0;
                firstIndex = 0;
                pageSize = 4;
                scrollMargin = 4;
                // Rounds start fresh with action 0 preselected, so buildCardList has a valid pick
                // to match.
                pickedIds[0] = 0;
                buildCardList(true);
                titleText = getText(163);
                rowLabels = new String[2];
                break;
            case 13: {
                needsRedraw = true;
                listMode = false;
                scrollDelta = 0;
                visibleCount = 0;
                pageSize = 6;
                scrollMargin = 5;
                firstIndex = 0;
                scrollTop = 0;
                cursor = 0;
                titleText = getText(71 + activeGroup);
                // Lists each owned item index of the active group, then moves the cursor to the
                // slot's current item if it belongs to this group.
                int owned = ownedSets[activeGroup];
                for (int bit = 0; bit < 30; bit++)
                    if ((owned & 1 << bit) != 0)
                        candidates[visibleCount++] = bit;
                rowLabels = new String[2];
                lastIndex = visibleCount - 1;
                keysPressed = 0x1000040;
                if (isGroup(equippedSlots[slotIndex], activeGroup)) {
                    while (candidates[cursor]
                            != (equippedSlots[slotIndex] & 0x3FFFFFFF))
                        moveCursor();
                    scrollDelta = 0;
                }
                break;
            }
            case 14:
                titleCode = 18;
                // Starts from the right side so that toggleSide switches to the left side's log
                // first.
                playerOnLeft = false;
                rowLabels = new String[2];
                toggleSide();
                break;
            case 15: {
                listMode = false;
                cursor = 0;
                firstIndex = 0;
                scrollTop = 0;
                titleText = getText(323);
                visibleCount = 2;
                lastIndex = visibleCount - 1;
                pageSize = 6;
                rowLabels = new String[2 * visibleCount];
                rowLabels[0] = getText(143);
                rowLabels[1] = new Integer(saveData[46]).toString();
                rowLabels[2] = getText(145);
                // Sums owned items over all four groups for the "total of 80" row.
                int total = 0;
                for (int i = 0; i < 4; i++)
                    total += countOwned(i);
                textBuilder.delete(0, 127);
                textBuilder.append(total).append(getText(136)).append(80);
                rowLabels[3] = textBuilder.toString();
                break;
            }
            case 16:
                useTextBank(true);
                textCount = 0;
                setTextRange(22, 22);
                useTextBank(false);
                setListBounds(-1, -1);
                break;
            case 18:
                dynamicTextFlag = false;
                textCount = 0;
                setTextRange(330, 330);
                setListBounds(-1, -1);
                titleText = getText(329);
                break;
            case 19:
                enterMenu(30);
                break;
            case 20:
            case 21:
                enterMenu(33);
                break;
        }
        enterState(value);
    }

    /**
     * Sets the footer soft-key texts for the new state, then switches screenState and repaints.
     * States not listed keep their current footer.
     */
    private void enterState(int state) {
        int left;
        int right;
        switch (state) {
            case 0: {
                left = (atCheckpoint && !hasFlag(2)) ? 18 : 0;
                right = 319;
                setFooter(left, right);
                break;
            }
            case 9:
            case 10:
            case 17:
            case 18: {
                left = 5;
                right = 2;
                setFooter(left, right);
                break;
            }
            case 15:
            case 5: {
                left = (returnScreen == 6) ? 0 : 5;
                right = (returnScreen == 6) ? 2 : 0;
                setFooter(left, right);
                break;
            }
            case 2: {
                left = 5;
                right = 17;
                setFooter(left, right);
                break;
            }
            case 11: {
                if (preparingFight) {
                    left = 5;
                    right = 2;
                    setFooter(left, right);
                    break;
                }
                left = 0;
                right = 2;
                setFooter(left, right);
                break;
            }
            case 12: {
                left = 1;
                right = 2;
                setFooter(left, right);
                break;
            }
            case 13: {
                left = 1;
                right = 2;
                setFooter(left, right);
                break;
            }
            case 14: {
                left = 0;
                right = 2;
                setFooter(left, right);
                break;
            }
            case 16: {
                left = 5;
                right = 0;
                setFooter(left, right);
                break;
            }
        }
        screenState = state;
        requestRepaint();
    }

    /**
     * Starts a fight. Random career fights and mode 1 draw a level from 0 to 19, for example a
     * random byte 200 gives 200*20>>8 = 15. The level record sets the shields, and in career mode
     * also the opponent.
     */
    private void startSession(boolean mode) {
        secondPlayerFlag = false;
        randomFight = false;
        if (gameMode == 0)
            randomFight = mode;
        else
            secondPlayerFlag = mode;
        if (gameMode == 1 || gameMode == 0) {
            if (gameMode == 1 || (gameMode == 0 && randomFight))
                level = randomBits(8, false) * 20 >> 8;
            byte[] table = levelTable;
            closeStream(null);
            loadShields(table, level);
            if (gameMode == 0)
                loadOpponent(table);
        }
        prepareFight(false);
    }

    /**
     * Silences music and opens the pre-fight screens, after the hint screen if that is still due.
     * In career mode the opponent's five picks are planned here, before the player picks.
     */
    private void prepareFight(boolean fromMenu) {
        stopSound();
        careerAdvanced = false;
        preparingFight = true;
        if (gameMode == 0)
            planOpponentMoves();
        if (openMovesHint())
            return;
        if (fromMenu)
            openScreen(10);
        else
            openScreen(level == 0 && gameMode == 0 && !randomFight ? 17 : 9);
    }

    /**
     * Shows the moves hint screen once, until save flag 1 is set at the end of card picking.
     */
    private boolean openMovesHint() {
        if (screenState != 18 && !hasFlag(1)) {
            openScreen(18);
            return true;
        }
        return false;
    }

    private static void clearTextLines() {
        for (int i = 0; i < textLines.length; i++)
            textLines[i] = null;
    }

    /**
     * Builds the opponent from an 11-byte level record. Bytes 0 to 4 are stat percentages of the
     * player's total skill points (doubled for a variant opponent), bytes 5 to 8 item indices, 9
     * the variant and 10 the shield flag; -1 in byte 0 or 5 means random.
     */
    private void loadOpponent(byte[] table) {
        int base = 11 * level;
        variant = randomFight ? 0 : table[base + 9];
        int mult = skillPointTotal();
        if (variant != 0)
            mult <<= 1;
        int overflow = 0;
        if (!randomFight && table[base] != -1)
            for (int i = 0; i < 5; i++) {
                int value;
                // For example 40 percent of 90 points gives 36, which is capped at 32, so 4 points
                // overflow into the pass below.
                if ((value = table[base + i] * mult / 100) > 32) {
                    overflow += value - 32;
                    value = 32;
                }
                statValues[5 + i] = value;
            }
        else {
            int total = 0;
            for (int i = 0; i < 5; i++) {
                statValues[5 + i] = randomBits(8, false);
                total += statValue(i, false, false);
            }
            for (int i = 0; i < 5; i++) {
                int value;
                // Random stats are scaled so they sum to about mult, with rounding:
                // (v*mult*2/total + 1) >> 1, for example v 50, mult 90, total 300 gives 15.
                if ((value = (statValue(i, false, false) * mult << 1) / total + 1
                        >> 1) > 32) {
                    overflow += value - 32;
                    value = 32;
                }
                statValues[5 + i] = value;
            }
        }
        boolean changed = true;
        // Spreads overflow over stats that are non-zero and below 32, giving each up to a quarter
        // of what is left, rounded up: overflow 4 gives 1 per stat. It stops when nothing can take
        // more.
        while (overflow > 0 && changed) {
            changed = false;
            for (int i = 0; i < 5; i++) {
                int current;
                if ((current = statValue(i, false, false)) > 0
                        && current < 32 && overflow > 0) {
                    changed = true;
                    int add = overflow + 3 >> 2;
                    if (32 - current < add)
                        add = 32 - current;
                    int next = current + add;
                    overflow -= add;
                    statValues[5 + i] = next;
                }
            }
        }
        if (!randomFight && table[base + 5] != -1) {
            for (int i = 0; i < 4; i++)
                equippedSlots[4 + i] = i << 30 | table[base + 5 + i];
            return;
        }
        // Random items are redrawn until their tier (field 8) fits the player's rank.
        int tier = maxTier(rank);
        for (int i = 0; i < 4; i++) {
            int id;
            do {
                id = randomBits(8, false) * groupSizes[i] >> 8;
            } while (lookupStat(i << 30 | id, 8) > tier);
            equippedSlots[4 + i] = i << 30 | id;
        }
    }

    /**
     * Plans the opponent's five actions in advance. Attack groups 0, 1 and 2 are weighted by the
     * opponent's matching stats; the remaining share goes to the defensive ids 6 to 10, and less
     * of it as initiative and defence grow. For example, total 20 and denom 80 give the defensive
     * share 52-13 = 39 percent and leave 61 for the attacks.
     */
    private void planOpponentMoves() {
        countCardTypes(false);
        int total = statValue(3, false, true) + statValue(4, false, true);
        int sum1 = 0;
        sideState[1] = 0;
        int sum2 = 0;
        int[] shares = new int[3];
        for (int i = 0; i < 3; i++) {
            int weight = typeCounts[i == 0 ? 0 : i == 1 ? 2 : 5];
            if (i == 2)
                weight += typeCounts[6];
            if (weight > 0 && statValue(i, false, false) > 0) {
                sum2 |= 1 << i;
                shares[i] = statValue(i, false, true);
                sum1 += shares[i];
            }
        }
        int denom = sum1 + total + (typeCounts[7] > 0 ? statValue(2, false, true)
                : 0);
        if (denom == 0)
            denom = 1;
        for (round = 0; round < 5; round++) {
            int[] weights = new int[4];
            if (sum1 == 0) {
                weights[3] = 100;
            } else {
                weights[3] = 52 - 52 * total / denom;
            }
            int rest = 100 - weights[3];
            for (int i = 0; i <= 2; i++) {
                if ((sum2 & 1 << i) != 0) {
                    weights[i] = (sum1 > 0) ? shares[i] * rest / sum1 : 0;
                }
            }
            int pick = pickWeighted(weights);
            int roll = randomPercent(false);
            // Defensive pick: ids 6 and 7 get a share from stat 2 when available. Id 8 needs
            // shields on, no guard and no guard pick in the previous round; id 9 needs guard state
            // other than 2 and also no guard pick just before. Id 10 is always allowed, so count
            // is at least 1.
            if (pick == 3) {
                int sum3 = 0;
                int n6 = typeCounts[7];
                int n7 = typeCounts[6];
                int[] extra = new int[5];
                if (n6 > 0 || n7 > 0) {
                    sum3 = 75 * statValue(2, false, true) / denom;
                    if (n6 > 0) {
                        if (n7 > 0) {
                            extra[1] = sum3 >> 1;
                            extra[0] = sum3 >> 1;
                        } else
                            extra[1] = sum3;
                    } else {
                        extra[0] = sum3;
                    }
                }
                int mask = 0;
                int count = 0;
                for (int i = 2; i <= 4; i++) {
                    if (i == 2
                            && (!shieldsOn || sideState[1] == 1
                            || isCardTarget(round - 1, false)))
                        continue;
                    if (i == 3
                            && (sideState[1] == 2
                            || isCardTarget(round - 1, false)))
                        continue;
                    mask |= 1 << i;
                    count++;
                }
                int share = (100 - sum3) / count;
                for (int i = 2; i <= 4; i++)
                    extra[i] = ((mask & 1 << i) != 0) ? share : 0;
                pick = pickWeighted(extra);
                pick += 6;
            } else {
                switch (pick) {
                    case 0:
                        // An attack of group 0 becomes 0 or 1 with equal odds.
                        pick += roll < 50 ? 1 : 0;
                        break;
                    case 1:
                        // Action 2 is always possible; 3 and 4 only if the item allows them.
                        // 100/total2 leaves a remainder, which pickWeighted gives to the last
                        // index.
                        int[] sub = new int[3];
                        sub[0] = 1;
                        int total2 = 1;
                        for (int i = 1; i < 3; i++) {
                            sub[i] = (typeCounts[2 + i] > 0) ? 1 : 0;
                            total2 += sub[i];
                        }
                        for (int i = 0; i < 3; i++)
                            sub[i] *= 100 / total2;
                        pick = pickWeighted(sub) + 2;
                        break;
                    case 2:
                        // Only reached when 5 or 6 is available, so total3 is at least 1.
                        int[] sub2 = new int[2];
                        sub2[0] = (typeCounts[5] > 0) ? 1 : 0;
                        int total3 = sub2[0];
                        sub2[1] = (typeCounts[6] > 0) ? 1 : 0;
                        total3 += sub2[1];
                        for (int i = 0; i < 2; i++)
                            sub2[i] *= 100 / total3;
                        pick = pickWeighted(sub2) + 5;
                        break;
                }
            }
            pickedIds[round + 5] = pick;
            // Keeps the guard state up to date, so the next round's defensive choice respects it.
            sideState[1] = addBonusFor(pick, sideState[1], sideReady[1]);
            if (typeCounts[pick] > 0)
                pickedVariants[round + 5] = (pick <= 1) ? 0
                        : (pick <= 4) ? 1 : 2;
        }
        round = 0;
        typeCounts = null;
    }

    /**
     * Resets both sides for a new battle or replay. HP, messages, pending counters and positions
     * start fresh, and randLogPos returns to 0 so the replay reads the rolls in the order the
     * simulation drew them.
     */
    private static void resetBattle() {
        resetCounters();
        for (int i = 0; i < 2; i++) {
            sidePending[i] = -1;
            sideState[i] = 0;
            centerMessage[i].delete(0, 127);
            sideMessage[i].delete(0, 127);
            sideTimer[i] = 0;
        }
        round = 0;
        randLogPos = 0;
        sidePenalty[0] = 0;
        sidePenalty[1] = 0;
        effectX = 0;
        sideOffsetX[0] = 20;
        sideOffsetX[1] = 20;
        if (gameMode != 0)
            sideStance[1] = 0;
        setShields(shieldsOn);
        phase = -1;
    }

    /**
     * Ends the acting side's turn. updateTurn then waits for messages and input before
     * advanceRound.
     */
    private static void setTimeUp() {
        timeUp = true;
        animTick = 0;
    }

    /**
     * Drives one side's turn as a small state machine. subState 0 announces the action and
     * computes hit chance, 1 waits 750 ms, and 2 animates and resolves it. After setTimeUp it
     * waits for the side messages and then moves to the next side or round. In the silent run
     * (state 8) every wait is skipped.
     */
    private void updateTurn() {
        int side = playerOnLeft ? 0 : 1;
        updateKeys();
        holdingFinal = false;
        if (!timeUp) {
            int myCard = pickedIds[round + side * 5];
            int otherCard = pickedIds[round + (1 - side) * 5];
            if (recording)
                textValues[52 + (playerOnLeft ? 0 : 56)] = (short) myCard;
            switch (subState) {
                case 0:
                    if (screenState != 8 && slideOffset != 0)
                        return;
                    // A side with turns to skip only logs and shows the skip message; subState 1
                    // then counts one skipped turn off.
                    if (sidePenalty[side] < 0 && !sideLocked[side]) {
                        if (recording)
                            textFlags[55 + (playerOnLeft ? 0 : 56)] = 1;
                        addTextLine(getText(274), 0, 5);
                        centerMessage[0].append(getText(274));
                        timer = 750;
                        subState++;
                        return;
                    }
                    if (myCard == 8 && !sideReady[side])
                        centerMessage[0].append(getText(149));
                    else
                        centerMessage[0].append(labelFor(myCard));
                    switch (myCard) {
                        case 8:
                        case 9:
                        case 10:
                            if (recording)
                                textLines[55 + (playerOnLeft ? 0 : 56)]
                                        = labelFor(myCard);
                            switch (myCard) {
                                case 8:
                                    addTextLine(
                                            joinWords(getText(133), getText(289)), 0,
                                            5);
                                    addTextLine(getText(290), 15, 8);
                                    if (recording)
                                        setTextRange(292, 292);
                                    break;
                                case 9:
                                    addTextLine(
                                            joinWords(getText(134), getText(289)), 0,
                                            5);
                                    addTextLine(getText(290), 25, 10);
                                    addTextLine(getText(291), -30, 11);
                                    break;
                                case 10: {
                                    addTextLine(
                                            joinWords(getText(150), getText(289)), 0,
                                            5);
                                    boolean savedRecording = recording;
                                    recording = false;
                                    int penalty
                                            = statValue(3, playerOnLeft,
                                                    true);
                                    recording = savedRecording;
                                    addTextLine(getText(291), penalty, 8);
                                    if (recording)
                                        setTextRange(293, 293);
                                    break;
                                }
                            }
                            break;
                        default:
                            hitChance = computeScore(playerOnLeft, myCard);
                            centerMessage[1].append(hitChance).append('%');
                            if (recording)
                                textValues[55 + (playerOnLeft ? 0 : 56)]
                                        = (byte) hitChance;
                            if (myCard != 6 && myCard != 7) {
                                addTextLine(null, 0, 6);
                                addTextLine(
                                        getText(294), hitChance, 8);
                                addTextLine(null, 0, 6);
                            }
                            break;
                    }
                    timer = 750;
                    subState++;
                    // Action 10 against an attack does nothing on its own turn. pickInitialSide
                    // ranks it after actions 0 and 1, so succeeded already holds the opponent's
                    // roll, which picks the log text, and the turn ends at once.
                    if (myCard == 10 && (otherCard == 0 || otherCard == 1)) {
                        centerMessage[0].delete(0, 127);
                        addTextLine(null, 0, 6);
                        if (!succeeded)
                            addTextLine(getText(295), 0, 69);
                        else
                            addTextLine(getText(296), 0, 21);
                        setTimeUp();
                    }
                    return;
                case 1:
                    timer -= frameDelta;
                    if (screenState != 8 && timer > 0)
                        return;
                    if (sidePenalty[side] < 0 && !sideLocked[side]) {
                        sidePenalty[side]++;
                        setTimeUp();
                        centerMessage[0].delete(0, 127);
                        return;
                    }
                    subState++;
                    performAction(side, myCard);
                    return;
                case 2:
                    switch (myCard) {
                        case 0:
                        case 1:
                            switch (subStep) {
                                case 0:
                                    // A trap the defender set with action 6 triggers at 64 px,
                                    // before this attack lands.
                                    if (sidePending[1 - side] != -1) {
                                        if (screenState != 8 && sideOffsetX[side] < 64)
                                            return;
                                        resolvePending(side);
                                        subStep++;
                                        return;
                                    }
                                    // Action 1 against a raised guard only breaks the guard, at 62
                                    // px.
                                    if (myCard == 1
                                            && sideState[1 - side] == 1) {
                                        if (screenState != 8 && sideOffsetX[side] < 62)
                                            return;
                                        setAnimation(side,
                                                fighterAnims[side],
                                                12);
                                        breakGuard(1 - side);
                                        subStep++;
                                        return;
                                    }
                                    if (screenState != 8 && sideOffsetX[side] < 82)
                                        return;
                                    setAnimation(side,
                                            fighterAnims[side],
                                            myCard == 1
                                            ? 12
                                            : (sideState[1 - side] == 0
                                            ? 9
                                            : 10));
                                    if (rollSuccess())
                                        playSound(9);
                                    else if (!sidePenaltyFlag[1 - side]
                                            && pickedIds[round + (1 - side) * 5] == 10) {
                                        playSound(9);
                                        setAnimation(1 - side,
                                                fighterAnims[1 - side],
                                                9);
                                        if (recording) {
                                            do {
                                                textCount--;
                                            } while ((textFlags[textCount] & 7) != 1);
                                            textCount--;
                                            addTextLine(getText(295), 0, 5);
                                            addTextLine(null, 0, 6);
                                        }
                                        printSummary(playerOnLeft);
                                        applyDamage(movePower, playerOnLeft);
                                        showSideMessage(1 - side, getText(150));
                                    } else {
                                        playSound(missSound);
                                        showSideMessage(1 - side, getText(146));
                                    }
                                    subStep++;
                                    return;
                                case 1:
                                    if (canAct) {
                                        setAnimation(side,
                                                fighterAnims[side],
                                                22);
                                        subStep++;
                                    }
                                    return;
                                case 2:
                                    // Waits until the return animation brings the fighter back to
                                    // its rest distance of 20 px, then snaps it there.
                                    if (screenState != 8
                                            && sideOffsetX[side] > 20)
                                        return;
                                    sideOffsetX[side] = 20;
                                    setAnimation(side,
                                            fighterAnims[side],
                                            stanceOf(side));
                                    setTimeUp();
                                    break;
                            }
                            return;
                        case 4:
                        case 3:
                        case 2:
                            if (canAct) {
                                // Each extra strike owed from actions 3 and 4 or item field 6 runs
                                // another resolveAttack once the previous animation has finished.
                                if (sidePenalty[side] > 0) {
                                    sidePenalty[side]--;
                                    resolveAttack(side, currentCard, myCard);
                                    return;
                                }
                                setTimeUp();
                            }
                            return;
                        case 6:
                            switch (subStep) {
                                case 0: {
                                    if (screenState != 8
                                            && sideOffsetX[side] < 38) {
                                        return;
                                    }
                                    setAnimation(side,
                                            fighterAnims[side],
                                            20);
                                    int roll;
                                    // Action 6 sets a trap on a roll below hitChance; the trap is
                                    // stored in sidePending until the other side attacks.
                                    if ((roll = randomPercent(true)) < hitChance) {
                                        sidePending[side] = currentCard;
                                        showSideMessage(side, getText(151));
                                        playSound(3);
                                        addTextLine(getText(284) + roll + ""
                                                + getText(151) + "",
                                                0, 69);
                                    } else {
                                        playSound(4);
                                        addTextLine(getText(284) + roll + ""
                                                + getText(148) + "", 0,
                                                37);
                                        showSideMessage(side, getText(148));
                                    }
                                    subStep++;
                                    return;
                                }
                                case 1:
                                    if (canAct) {
                                        setAnimation(side,
                                                fighterAnims[side],
                                                22);
                                        subStep++;
                                    }
                                    return;
                                case 2:
                                    if (screenState != 8
                                            && sideOffsetX[side] > 20)
                                        return;
                                    sideOffsetX[side] = 20;
                                    setAnimation(side,
                                            fighterAnims[side],
                                            stanceOf(side));
                                    setTimeUp();
                                    break;
                            }
                            return;
                        default:
                            if (canAct)
                                setTimeUp();
                            return;
                    }
            }
            return;
        }
        // The end-of-turn phase starts only when both side messages have expired. It saves this
        // side's log length, offers the log viewer, and then continues on a key, automatically
        // between sides, at the end of the battle or in the final round, or when save flag 2 is
        // set.
        if (screenState == 8
                || (sideTimer[0] <= 0 && sideTimer[1] <= 0)) {
            animTick += frameDelta;
            showHint = (animTick >> 10 & 1) == 0;
            if (screenState != 8 && !transitioning && !atCheckpoint) {
                if (recording) {
                    if (playerOnLeft)
                        checkpointA = textCount;
                    else
                        checkpointB = textCount - 56;
                }
                atCheckpoint = true;
                if (!hasFlag(2))
                    setFooter(18, footerRight);
            }
            if (transitioning
                    || screenState == 8
                    || ((keysPressed & 0x8200100) != 0)
                    || (phase == -1
                    && (sideHpA <= 0 || sideHpB <= 0 || round >= 4))
                    || hasFlag(2)) {
                advanceRound();
                return;
            }
            holdingFinal = true;
        }
    }

    /**
     * Advances message timers and both fighters' animations by the frame time, moving each fighter
     * by the animation's step. Between battles, finished animations return to the idle stance.
     * canAct becomes true once the acting side's animation has ended.
     */
    private void updateKeys() {
        if (screenState == 8)
            canAct = true;
        else {
            canAct = false;
            for (int i = 0; i < 2; i++) {
                if (sideTimer[i] > 0) {
                    sideTimer[i] -= frameDelta;
                    if (sideTimer[i] <= 0)
                        sideMessage[i].delete(0, 127);
                }
                if (updateAnimation(i, frameDelta))
                    sideOffsetX[i] += animDeltaX;
                else {
                    if (phase == -1)
                        setAnimation(i, fighterAnims[i], stanceOf(i));
                    if (i == (playerOnLeft ? 0 : 1))
                        canAct = true;
                }
            }
        }
    }

    /**
     * Guard states override the idle stance: state 2 uses pose 2 and state 1 pose 1.
     */
    private static int stanceOf(int side) {
        if (sideState[side] == 2)
            return 2;
        if (sideState[side] == 1)
            return 1;
        return sideStance[side];
    }

    /**
     * Starts the chosen action's animation and effect, and finally updates the side's guard state.
     * For actions 0 and 1, a defender holding action 10 (and not stunned at turn start) braces
     * with pose 3 and loses its guard. Actions 3 and 4 and item field 6 add extra strikes.
     */
    private void performAction(int side, int action) {
        centerMessage[0].delete(0, 127);
        centerMessage[1].delete(0, 127);
        penaltyPending = false;
        switch (action) {
            case 0:
            case 1:
                setAnimation(side,
                        fighterAnims[side],
                        (action == 0) ? 21 : 11);
                if (!sidePenaltyFlag[1 - side]
                        && pickedIds[round + ((!playerOnLeft) ? 0 : 5)] == 10) {
                    setAnimation(1 - side,
                            fighterAnims[1 - side],
                            3);
                    sideState[1 - side]
                            = addBonusFor(10, sideState[1 - side],
                                    sideReady[1 - side]);
                }
                break;
            case 2:
            case 3:
            case 4: {
                if (action == 3)
                    sidePenalty[side]++;
                int extra;
                if ((extra = lookupStat(currentCard, 6)) > 0)
                    sidePenalty[side] += extra;
                if (sidePenalty[side] > 0)
                    penaltyPending = true;
                if (recording)
                    textValues[53 + (playerOnLeft ? 0 : 56)] = (short) sidePenalty[side];
                resolveAttack(side, currentCard, action);
                break;
            }
            case 5:
                setAnimation(side,
                        fighterAnims[side],
                        19);
                playSound(castSound);
                if (sideState[1 - side] == 1 && hasBit(currentCard, 3)) {
                    breakGuard(1 - side);
                    launchEffect((side != 0) ? 40 : 88, 1);
                    break;
                }
                if (rollSuccess()) {
                    int targetX = sideOffsetX[1 - side];
                    if (side == 0)
                        targetX = 128 - targetX;
                    if (hasBit(currentCard, 3))
                        launchEffect(targetX, 1);
                    break;
                }
                showSideMessage(1 - side, getText(146));
                break;
            case 6:
                setAnimation(side,
                        fighterAnims[side],
                        21);
                break;
            case 7: {
                setAnimation(side,
                        fighterAnims[side],
                        18);
                int roll;
                if ((roll = randomPercent(true)) < hitChance) {
                    playSound(3);
                    addTextLine(getText(284) + roll + ""
                            + getText(300) + "", 0, 69);
                    // The heal of action 7 is a negative damage to the acting side.
                    applyDamage(-movePower, playerOnLeft);
                    break;
                }
                playSound(4);
                addTextLine(getText(284) + roll + ""
                        + getText(148) + "", 0, 37);
                showSideMessage(side, getText(148));
                break;
            }
            // Action 8 raises the shield when one is left; otherwise the log is reset to this
            // half's start and records the failure.
            case 8:
                if (sideReady[side]) {
                    setAnimation(side,
                            fighterAnims[side],
                            1);
                    setTimeUp();
                    break;
                }
                if (recording)
                    textCount = (playerOnLeft ? 0 : 56);
                addTextLine(getText(149), 0, 21);
                setTimeUp();
                break;
            case 9:
                setAnimation(side,
                        fighterAnims[side],
                        2);
                setTimeUp();
                break;
            case 10:
                setAnimation(side,
                        fighterAnims[side],
                        0);
                setTimeUp();
                break;
        }
        sideState[side]
                = addBonusFor(action, sideState[side], sideReady[side]);
    }

    /**
     * Shows a message over one side for 1250 ms and clears the center texts. Nothing is shown in
     * the silent run.
     */
    private static void showSideMessage(int side, String text) {
        if (screenState != 8) {
            sideMessage[side].delete(0, 127);
            sideMessage[side].append(text);
            sideTimer[side] = 1250;
            centerMessage[0].delete(0, 127);
            centerMessage[1].delete(0, 127);
        }
    }

    private static void setShields(boolean enabled) {
        for (int i = 0; i < 2; i++)
            sideReady[i] = enabled;
        shieldsOn = enabled;
    }

    /**
     * Byte 10 of the level record selects shields on (1) or off; -1 draws one random bit instead.
     */
    private static void loadShields(byte[] table, int index) {
        byte flag;
        setShields(((flag = table[11 * index + 10]) == -1 ? randomBits(1, false) : flag) == 1);
    }

    /**
     * Prepares one round: it snapshots stuns, clears the log rows, decides which side acts first,
     * and sets stances before the first side's turn starts.
     */
    private void prepareTurn() {
        for (int i = 0; i < 2; i++) {
            sideLocked[i] = false;
            sidePenaltyFlag[i] = sidePenalty[i] < 0;
        }
        clearTextLines();
        pickInitialSide();
        transitioning = true;
        if (gameMode == 0 && variant == 0)
            pickStanceFromCard(1);
        setAnimation(0, 10240, stanceOf(0));
        setAnimation(1, fighterAnims[1], stanceOf(1));
        beginPlayerTurn();
    }

    /**
     * Called when a turn ends. After the first side it swaps to the second. After both it checks
     * for a knockout, and otherwise moves to the next round, where round 5 decides by HP. Once
     * phase is set, the next call opens the result screen.
     */
    private void advanceRound() {
        if (transitioning) {
            if (recording) {
                if (playerOnLeft)
                    checkpointA = textCount;
                else
                    checkpointB = textCount - 56;
            }
            playerOnLeft = !playerOnLeft;
            transitioning = false;
            beginPlayerTurn();
        } else if (phase != -1)
            openScreen(2);
        else if (sideHpA <= 0 && sideHpB <= 0)
            setPhase(1);
        else if (sideHpA <= 0)
            setPhase(0);
        else if (sideHpB <= 0)
            setPhase(2);
        else {
            round++;
            atCheckpoint = false;
            setFooter(0, footerRight);
            if (round >= 5)
                setPhase(sideHpA == sideHpB ? 1
                        : (sideHpA < sideHpB) ? 0 : 2);
            else {
                // The next round's pick strip slides in from 9 px.
                slideOffset = 2304;
                prepareTurn();
            }
        }
    }

    /**
     * Resets turn state and loads the acting item's power (field 5): action 1 doubles it (512>>8)
     * and action 4 multiplies it by 1.5 (384>>8), so 10 becomes 20 or 15. The summary rows 52 to
     * 55 of this side's log half are reset.
     */
    private void beginPlayerTurn() {
        needsRedraw = true;
        subState = 0;
        timeUp = false;
        subStep = 0;
        statsShown = false;
        currentCard = cardIdAt((playerOnLeft ? 0 : 4) + pickedVariants[round + (playerOnLeft ? 0 : 5)]);
        if (recording)
            textLines[55 + (playerOnLeft ? 0 : 56)] = cardName(currentCard);
        if (currentCard != -1)
            movePower = lookupStat(currentCard, 5);
        int kind;
        if ((kind = pickedIds[round + (playerOnLeft ? 0 : 5)]) == 1) {
            movePower = movePower * 512 >> 8;
        } else if (kind == 4) {
            movePower = movePower * 384 >> 8;
        }
        if (recording) {
            textValues[54 + (playerOnLeft ? 0 : 56)] = (short) movePower;
            textValues[53 + (playerOnLeft ? 0 : 56)] = 0;
            textFlags[55 + (playerOnLeft ? 0 : 56)] = 0;
            textFlags[54 + (playerOnLeft ? 0 : 56)] = 0;
            textCount = playerOnLeft ? 0 : 56;
        }
        for (int i = 0; i < 2; i++) {
            centerMessage[i].delete(0, 127);
            sideMessage[i].delete(0, 127);
        }
    }

    /**
     * Applies a stun of amount turns to a side unless one of its group 3 items has flag bit 3,
     * which only logs that it blocked the stun.
     */
    private void settleSide(int side, int amount) {
        int found = -1;
        for (int i = 0; i < 4; i++) {
            int slot;
            if (isGroup(cardIdAt(slot = i + side * 4), 3)
                    && hasBit(cardIdAt(slot), 3)) {
                found = slot;
                break;
            }
        }
        if (found < 0) {
            sidePenalty[side] = -amount;
            addTextLine(getText(272 + side) + " "
                    + getText(274), amount, 0);
        } else if (saveData[47] != 0)
            addTextLine(getText(275), 0, 5);
        else
            addTextLine(cardName(cardIdAt(found)) + getText(275), 0, 5);
    }

    /**
     * The side whose action comes earlier in typeIdMap acts first, and a stunned side is forced to
     * the front. For example, left 0 at index 5 against right 9 at index 1 lets the right side
     * start. Ties go to the left side.
     */
    private static void pickInitialSide() {
        int first = pickedIds[round];
        int second = pickedIds[round + 5];
        int firstIdx = typeIdMap.length;
        int secondIdx = typeIdMap.length;
        for (int i = 0; i < typeIdMap.length; i++) {
            if (typeIdMap[i] == first)
                firstIdx = i;
            if (typeIdMap[i] == second)
                secondIdx = i;
        }
        if (sidePenalty[0] < 0)
            firstIdx = -1;
        if (sidePenalty[1] < 0)
            secondIdx = -1;
        playerOnLeft = firstIdx <= secondIdx;
    }

    private static void addExperience(int amount) {
        experience += amount;
        checkLevelUp();
    }

    /**
     * Raises rank while experience reaches the next threshold, up to 54, giving 3 coins per rank,
     * but 2 fewer in a call that reaches rank 54. A fresh save with 0 experience becomes rank 1
     * with 3 coins.
     */
    private static void checkLevelUp() {
        boolean leveled = false;
        while (rank < 54 && xpForLevel(rank + 1) <= experience) {
            leveled = true;
            rank++;
            coins += 3;
        }
        if (leveled && rank == 54)
            coins -= 2;
    }

    /**
     * The player's spendable points plus all five skills; loadOpponent scales the opponent's stats
     * from this.
     */
    private int skillPointTotal() {
        int total = coins;
        for (int i = 0; i < 5; i++)
            total += statValue(i, true, false);
        return total;
    }

    /**
     * Experience needed for rank n is 1+2+...+(n-1): rank 2 needs 1, rank 4 needs 6, rank 54 needs
     * 1431.
     */
    private static int xpForLevel(int n) {
        n--;
        int total = 0;
        for (; n > 0; n--)
            total += n;
        return total;
    }

    /**
     * Reads a skill of either side. With bonus, stats 3 and 4 add every equipped item's field,
     * while stats 0 to 2 take only group 3 items; each non-zero bonus is logged when recording.
     */
    private int statValue(int i, boolean side, boolean withBonus) {
        int value = statValues[i + (side ? 0 : 1) * 5];
        if (withBonus) {
            for (int j = 0; j < 4; j++) {
                int card = cardIdAt(j + (side ? 0 : 4));
                if (i == 3 || i == 4 || isGroup(card, 3)) {
                    int extra;
                    if ((extra = lookupStat(card, i)) != 0) {
                        addTextLine(cardName(card), extra, 2);
                    }
                    value += extra;
                }
            }
            return value;
        }
        return value;
    }

    private static int cardIdAt(int i) {
        return equippedSlots[i];
    }

    private static void resetCounters() {
        sideHpA = 50;
        sideHpB = 50;
        sideBarA = halfBarOf(sideHpA);
        sideBarB = halfBarOf(sideHpB);
    }

    /**
     * Turns a skill into a base hit chance: 30 plus 3 per point for the first 8 points, 1 per
     * point for the next 16, and 2 per point after that. With bonus, the item of this round's
     * group also counts. For example total 10 gives 30+24+2 = 56, and total 30 gives 82.
     */
    private int computeDamage(int i, boolean side, boolean withBonus) {
        int base = statValue(i, side, false);
        addTextLine(getText(137 + i), base, 1);
        int total = statValue(i, side, withBonus);
        if (withBonus) {
            int card;
            int extra = lookupStat(card = cardIdAt(pickedVariants[round + (side ? 0 : 5)]
                    + (side ? 0 : 4)), i);
            total += extra;
            if (extra != 0) {
                addTextLine(cardName(card), extra, 2);
            }
        }
        if (total > base) {
            addTextLine(getText(137 + i), total, 4);
        }
        int low = total > 8 ? 8 : total;
        int result = 30 + low * 3;
        int rest;
        int mid = (rest = total - low) > 16 ? 16 : rest;
        return result + mid + (rest - mid) * 2;
    }

    /**
     * Logs and returns the initiative penalty from skill 3 through statCurve. computeScore
     * subtracts it from the attacker's chance.
     */
    private int computeInitiative(boolean side, boolean withBonus) {
        addTextLine(null, 0, 6);
        addTextLine(getText(297)
                + joinWords(getText(272 + (side ? 0 : 1)),
                getText(140)), 0, 5);
        int base = statValue(3, side, false);
        addTextLine(getText(140), base, 1);
        int total;
        if ((total = statValue(3, side, withBonus)) > base)
            addTextLine(getText(140), total, 4);
        return statCurve(total);
    }

    /**
     * Same curve as computeDamage without the base of 30: stat 5 gives 15, stat 10 gives 26 and
     * stat 30 gives 52.
     */
    private static int statCurve(int stat) {
        int low = stat > 8 ? 8 : stat;
        int result = low * 3;
        int rest;
        int mid = (rest = stat - low) > 16 ? 16 : rest;
        return result + mid + (rest - mid) * 2;
    }

    /**
     * Skill screen input. The first key group spends a coin on the selected skill, up to 32, and
     * the second refunds down to the value when the screen opened. Leaving saves and returns. The
     * footer shows the selected skill's effect.
     */
    private void updateSkills() {
        if ((keysPressed & 0x600120) != 0) {
            if (coins > 0 && statValues[cursor] < 32) {
                coins--;
                statValues[cursor]++;
            }
            needsRefresh = true;
        } else if ((keysPressed & 0x100004) != 0) {
            if (statValues[cursor] > statBase[cursor]) {
                coins++;
                statValues[cursor]--;
            }
            needsRefresh = true;
        } else if ((keysPressed & (returnScreen == 6 ? 0x20008010
                : 0x8008010)) != 0) {
            buildSave();
            navigateTo(returnScreen);
        } else
            moveCursor();
        if (needsRefresh) {
            if (cursor <= 2) {
                statLabels[0] = getText(278);
                statLabels[1] = Integer.toString(computeDamage(cursor, true,
                        false));
            } else
                if (cursor == 3) {
                statLabels[0] = getText(281);
                statLabels[1] = Integer.toString(computeInitiative(true, false));
            } else
                    if (cursor == 4) {
                statLabels[0] = getText(283);
                statLabels[1] = Integer.toString(statCurve(statValue(4,
                        true, false)));
            }
            if (saveData[47] == 1)
                statLabels[0] = statLabels[0] + " ";
            statLabels[0] += "";
            statLabels[1] += "";
        }
    }

    /**
     * Draws the current screenState. Most cases redraw only what changed, using firstPaint,
     * needsRefresh, scrolling and animation flags. The footer is redrawn last when it changed.
     */
    public final void render(Graphics graphics) {
        boolean firstPaint = fullRepaint || firstFrame;
        firstFrame = false;
        boolean loading = false;
        if (!initialized)
            return;
        switch (screenState) {
            case -2:
            case -1:
                loading = true;
                drawTitle(graphics);
                if (loadStep < 11)
                    drawProgressBar(graphics, loadStep, 11, true);
                break;
            case 2:
            case 0: {
                // Clips the battle scene to the 124 px playfield, then draws the pick strip below
                // it.
                graphics.setClip(0, 0, 128, 124);
                drawPlayfield(graphics);
                graphics.setClip(0, 0, 128, 160);
                boolean slideOnly = (firstPaint || slideOffset != 0 || slideFinished);
                boolean listChanged = animating || needsRedraw;
                if (!slideOnly && !listChanged)
                    break;
                if (slideOnly) {
                    scrollDelta = slideOffset;
                    beginList(graphics, 125, -1);
                }
                // Each remaining pick is drawn 9 px further from the center for each round still
                // to come. In round 0 without slide, slot 0 sits at 36 and 64 px, and slot 4 at 0
                // and 100 px.
                int offset = (slideOffset >> 8) + 9 * (5 - (round + 1));
                for (int slot = 4; slot >= round; slot--) {
                    drawSlot(graphics, glyphMap[pickedIds[slot]], 64 - offset - 28, 125,
                            false, (slot == round && playerOnLeft));
                    drawSlot(graphics, glyphMap[pickedIds[slot + 5]], 64 + offset, 125,
                            true, (slot == round && !playerOnLeft));
                    offset -= 9;
                }
                graphics.setClip(0, 0, 128, 160);
                slideFinished = false;
                // The slide-in shrinks by 19/256 px per ms. Reaching 0 sets slideFinished, so the
                // next frame clears the strip once, and the acting side's turn can then start.
                if (slideOffset > 0) {
                    slideOffset -= frameDelta * 19;
                    if (slideOffset < 0) {
                        slideOffset = 0;
                        slideFinished = true;
                        break;
                    }
                    if (round == 0) {
                        needsRedraw = true;
                        drawHud(graphics);
                    }
                }
                break;
            }
            case 4:
            case 8:
            case 19:
            case 20:
            case 21:
                // Menu screens redraw only when something changed. Menu 24 gets a blank top bar
                // instead of the title.
                if (!firstPaint && !needsRefresh
                        && scrollDelta == 0 && !animating)
                    break;
                if (firstPaint)
                    if (currentScreen == 24) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 11);
                    } else
                        drawHud(graphics);
                drawList(graphics);
                break;
            case 5:
                if (firstPaint)
                    drawHud(graphics);
                drawStats(graphics);
                break;
            case 15:
                if (!firstPaint)
                    break;
                beginList(graphics, -1, -1);
                while (rowIdx < visibleRows) {
                    curRow = scrollTop + rowIdx;
                    drawEntry(graphics, 9, null);
                    rowIdx++;
                }
                drawScrollBar(graphics);
                drawHud(graphics);
                break;
            case 16:
                if (!firstPaint && !needsRefresh)
                    break;
                drawTextList(graphics);
                break;
            case 11:
                if (!needsRefresh && !firstPaint && scrollDelta == 0
                        && !animating)
                    break;
                beginList(graphics, -1, -1);
                // Each equipment row takes two labels, so rows scrolled above the list are skipped
                // two labels at a time.
                textOffset += (scrollTop + rowIdx) * 2;
                while (rowIdx < visibleRows) {
                    curRow = scrollTop + rowIdx;
                    drawEntry(graphics, groupGlyphs[curRow], null);
                    rowIdx++;
                }
                drawScrollBar(graphics);
                if (firstPaint)
                    drawHud(graphics);
                break;
            case 13:
                if (!needsRefresh && !firstPaint && scrollDelta == 0
                        && !animating)
                    break;
                beginList(graphics, -1, -1);
                while (rowIdx < visibleRows) {
                    curRow = scrollTop + rowIdx;
                    int id = activeGroup << 30 | candidates[curRow];
                    rowLabels[0] = cardName(id);
                    rowLabels[1] = cardDetails(id);
                    drawEntry(
                            graphics,
                            containsSlot(id) ? -1 : groupGlyphs[id >>> 30],
                            null);
                    textOffset = 0;
                    rowIdx++;
                }
                drawScrollBar(graphics);
                if (firstPaint)
                    drawHud(graphics);
                break;
            case 14:
                if (firstPaint) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 11, 128, 137);
                    drawHud(graphics);
                    iconSprites[2].draw(graphics, 11, 5, 0);
                    iconSprites[3].draw(graphics, 117, 5, 0);
                }
                if (needsRefresh || firstPaint)
                    drawDetail(graphics);
                break;
            case 9:
            case 17:
            case 18:
                if (firstPaint)
                    drawHud(graphics);
                if (!needsRefresh && !firstPaint)
                    break;
                drawTextList(graphics);
                break;
            case 10:
                if (firstPaint) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 148);
                    drawPlayfield(graphics);
                    drawHud(graphics);
                }
                break;
            case 12: {
                if (firstPaint || needsRefresh) {
                    drawHud(graphics);
                }
                if (needsRefresh || firstPaint) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 11, 128, 11);
                    // Header: the current guard state and whether the shield is still available.
                    if (round < 5) {
                        setFont(textFont);
                        drawString(
                                graphics,
                                getText(171)
                                + getText(172
                                + (sideState[0] == 0 ? 0
                                : sideState[0] == 1 ? 1 : 2)),
                                2,
                                19,
                                Graphics.LEFT | Graphics.BASELINE);
                        drawString(
                                graphics,
                                getText(175)
                                + BaseCanvas.formatLabel(
                                getText(sideReady[0] ? 8 : 9)),
                                127,
                                19,
                                Graphics.RIGHT | Graphics.BASELINE);
                    }
                }
                if (needsRefresh || firstPaint || scrollDelta != 0
                        || animating) {
                    beginList(graphics, 23, 97);
                    if (round < 5) {
                        while (rowIdx < visibleRows) {
                            curRow = scrollTop + rowIdx;
                            String text = null;
                            int id;
                            // Picks are listed by action name with the effective skill value as
                            // subtitle. Actions 8 to 10 have a single line.
                            if (skipNext) {
                                id = equippedSlots[candidates[curRow]];
                                rowLabels[0] = cardName(id);
                                rowLabels[1] = cardDetails(id);
                            } else if ((id = candidates[curRow]) != 10 && id != 8
                                    && id != 9) {
                                rowLabels[0] = labelFor(id);
                                rowLabels[1] = cardSubtitle(id);
                            } else
                                text = labelFor(id);
                            drawEntry(graphics,
                                    glyphMap[skipNext ? pickedIds[round] : id],
                                    text);
                            textOffset = 0;
                            rowIdx++;
                        }
                        drawScrollBar(graphics);
                    } else {
                        if (!rewardClaimed) {
                            drawString(graphics,
                                    getText(176),
                                    64,
                                    71,
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        graphics.setClip(0, 0, 128, 160);
                    }
                }
                if (!needsRefresh
                        && !firstPaint
                        && slideOffset == 0) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 121, 128, 27);
                // The finished picks slide in this strip, 24 px apart, leaving out the round being
                // picked.
                if (round < 5) {
                    slideOffset = animate(slideOffset);
                }
                int slotX = 2 + (slideOffset >> 8);
                graphics.setClip(0, 121, 128, 27);
                for (int slot = (round < 5 ? round : 4); slot >= 0; slot--) {
                    if (slot < 5
                            && (slideOffset >= 0 || slot != round)
                            && slot != round) {
                        drawSlot(graphics, glyphMap[pickedIds[slot]], slotX, 123,
                                false, false);
                    }
                    slotX += 24;
                }
                graphics.setClip(0, 0, 128, 160);
                break;
            }
        }
        // On the skill screen needsRefresh stays set while an adjust key is held, so the arrow
        // icons keep showing it pressed.
        if (screenState != 5 || (keysHeld & 0x500024) == 0) {
            needsRefresh = false;
        }
        if (!loading
                && (footerDirty || firstPaint)) {
            drawFooter(graphics);
        }
    }

    /**
     * Draws the title bar. The fight preparation screens 9 to 12 are prefixed with their step, for
     * example state 11 shows "3/4".
     */
    private void drawHud(Graphics graphics) {
        frameSprites[1].draw(graphics, 64, 11, 1);
        frameSprites[1].draw(graphics, 64, 11, 3);
        setFont(textFont);
        String text;
        if ((text = titleText) == null) {
            text = "";
        }
        if (screenState == 9 || screenState == 10
                || (screenState == 11 && preparingFight)
                || screenState == 12) {
            int step = screenState - 9 + 1;
            textBuilder.delete(0, 127);
            textBuilder.append(step).append('/').append(4).append(
                    "").append(text);
            text = textBuilder.toString();
        }
        drawString(graphics,
                text,
                64,
                8,
                Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Moves a fixed-point offset toward 0 by 19/256 px per ms without passing it, and sets
     * barMoved when it moved.
     */
    private static int animate(int offset) {
        int delta = frameDelta * 19;
        barMoved = false;
        if (offset > 0) {
            if ((offset -= delta) < 0)
                offset = 0;
            barMoved = true;
        } else if (offset < 0) {
            if ((offset += delta) > 0)
                offset = 0;
            barMoved = true;
        }
        return offset;
    }

    /**
     * Redraws the bottom bar with the two soft-key texts; 0 leaves a side empty.
     */
    private void drawFooter(Graphics graphics) {
        frameSprites[1].draw(graphics, 64, 148, 0);
        frameSprites[1].draw(graphics, 64, 148, 2);
        frameSprites[0].draw(graphics,
                64, 148, 0);
        selectFont(textFont);
        if (footerLeft > 0)
            drawString(
                    graphics,
                    BaseCanvas.formatLabel(getText(footerLeft)),
                    3,
                    157,
                    Graphics.LEFT | Graphics.BASELINE);
        if (footerRight > 0)
            drawString(
                    graphics,
                    BaseCanvas.formatLabel(
                    getText(footerRight)),
                    126,
                    157,
                    Graphics.RIGHT | Graphics.BASELINE);
        footerDirty = false;
    }

    private void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 32);
        drawAnimation(graphics,
                backgroundSprites,
                2,
                0,
                124,
                0);
    }

    /**
     * Copies the prerendered background, then draws each side's shield: intact while it is
     * available, broken once lost in a battle with shields.
     */
    private static void drawBoard(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 2; i++) {
            int x = i == 0 ? 40 : 88;
            if (sideReady[i])
                shieldSprites[0].draw(graphics, x, 116, 0);
            else
                if (shieldsOn)
                    shieldSprites[1].draw(graphics, x, 116, 0);
        }
    }

    private void drawCenteredText(Graphics graphics, String text, int x, int y) {
        drawString(graphics,
                text,
                x,
                y,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws the battle: the background, trap markers, both fighters with the acting one drawn
     * last, any effect, HP meters while the battle runs, the messages, and the end-of-turn or
     * result prompt.
     */
    private void drawPlayfield(Graphics graphics) {
        drawBoard(graphics);
        for (int i = 0; i < 2; i++)
            if (sidePending[i] != -1)
                effectSprites[6].draw(graphics, i == 0 ? 51 : 77, 116, 0);
        if (playerOnLeft)
            drawAnimation(
                    graphics,
                    sideSpritesB,
                    1,
                    128 - sideOffsetX[1],
                    116,
                    2);
        drawAnimation(
                graphics,
                sideSpritesA,
                0,
                sideOffsetX[0],
                116,
                0);
        if (!playerOnLeft)
            drawAnimation(
                    graphics,
                    sideSpritesB,
                    1,
                    128 - sideOffsetX[1],
                    116,
                    2);
        // The effect is drawn while its animation runs; when it ends, effectX is reset to 0.
        if (effectX != 0 && updateAnimation(4, frameDelta))
            drawAnimation(graphics,
                    effectSprites,
                    4,
                    effectX,
                    116,
                    0);
        else
            effectX = 0;
        if (screenState != 10 && phase == -1) {
            drawMeter(graphics, true);
            drawMeter(graphics, false);
        }
        setFont(messageFont);
        for (int i = 0; i < 2; i++) {
            if (sideMessage[i].length() != 0) {
                int x;
                // Side messages follow the fighter but stay within 79 px of its own edge.
                if ((x = sideOffsetX[i] + 3) > 79)
                    x = 79;
                if (i == 1)
                    x = 128 - x;
                drawCenteredText(graphics, sideMessage[i].toString(), x, 64);
            }
        }
        int textX = playerOnLeft ? 20 : 108;
        if (centerMessage[1].length() != 0)
            drawCenteredText(graphics, centerMessage[1].toString(), textX, 64);
        if (centerMessage[0].length() != 0) {
            int width;
            // Center text wider than 34 px is moved in so it stays on screen on the acting side.
            if ((width = stringWidth(centerMessage[0].toString())) >> 1 > 17)
                textX = playerOnLeft ? 3 + width >> 1 : 125 - (width >> 1);
            drawCenteredText(graphics, centerMessage[0].toString(), textX,
                    64 - lineHeight);
        }
        if (showHint) {
            if (screenState == 0 && holdingFinal && !transitioning
                    && !hasFlag(2)) {
                drawCenteredText(graphics, getText(325), 64, 62);
                drawCenteredText(graphics, getText(326), 64, 62 + lineHeight);
                return;
            }
            if (screenState == 2)
                drawCenteredText(graphics, getText(168 + (phase == 1 ? 0
                        : phase == 2 ? 1 : 2)), 64, 62 + (lineHeight >> 1));
        }
    }

    /**
     * Loading screen: state -1 plays the splash animation, otherwise the logo is drawn centered,
     * with the loading image beside it while assets still load.
     */
    private void drawTitle(Graphics graphics) {
        if (screenState == -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            drawAnimation(
                    graphics,
                    splashFrames,
                    0,
                    64,
                    80,
                    0);
            updateAnimation(0, frameDelta);
            return;
        }
        Image logo;
        if (fullRepaint && (logo = logoImage) != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            int y = 160 - logo.getHeight() - (screenState == -2 ? 15 : 0) >> 1;
            graphics.drawImage(logo,
                    128 - logo.getWidth() >> 1,
                    y,
                    Graphics.TOP | Graphics.LEFT);
            if (screenState == -2) {
                graphics.drawImage(loadingImage,
                        (128 + logo.getWidth() >> 1) + 2,
                        y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws total 5 px cells with 2 px gaps, the first value filled when filled is true: 11 cells
     * are 78 px wide, starting at x 25. With filled false, only the cell at value is highlighted.
     */
    private static void drawProgressBar(Graphics graphics, int value, int total,
            boolean filled) {
        int width = total * 5 + (total + 1) * 2 - 1;
        int x = (128 - width) / 2;
        graphics.setColor(0);
        graphics.fillRect(x - 1, 144, width + 3, 13);
        graphics.setColor(-4583922);
        graphics.drawRect(x, 145, width, 10);
        graphics.setColor(-2486256);
        int px = x + 2;
        if (filled)
            for (int i = 0; i < value; i++) {
                graphics.fillRect(px, 147, 5, 7);
                px += 7;
            }
        graphics.setColor(8260361);
        for (int i = filled ? value : 0; i < total; i++) {
            if (!filled) {
                if (i == value) {
                    graphics.setColor(-2486256);
                } else {
                    graphics.setColor(8260361);
                }
            }
            graphics.fillRect(px, 147, 5, 7);
            px += 7;
        }
    }

    /**
     * Every font switch also updates lineHeight, which message and prompt positions use.
     */
    private void setFont(SpriteFrame[] font) {
        selectFont(font);
        lineHeight = fontHeight();
    }

    /**
     * Draws a side's 25 px HP meter centered under the fighter, following the same 79 px clamp as
     * its messages.
     */
    private static void drawMeter(Graphics graphics, boolean side) {
        int x;
        if ((x = sideOffsetX[side ? 0 : 1]) > 79)
            x = 79;
        if (!side)
            x = 128 - x;
        x -= 12;
        int w = side ? sideBarA : sideBarB;
        graphics.setColor(16740134);
        graphics.drawLine(x, 67, x + w - 1, 67);
        graphics.setColor(16711680);
        graphics.fillRect(x, 68, w, 2);
        graphics.setColor(0);
        graphics.fillRect(x + w, 67, 25 - w, 3);
        graphics.setColor(15066597);
        graphics.drawRect(x - 1, 66, 26, 4);
        graphics.setColor(12571357);
        graphics.drawLine(x - 1, 66, x - 1, 66);
        graphics.drawLine(x - 1, 70, x - 1, 70);
        graphics.drawLine(x + 25, 66, x + 25, 66);
        graphics.drawLine(x + 25, 70, x + 25, 70);
    }

    /**
     * Skill screen. The header shows experience toward the next rank, rank and coins, and the
     * footer the selected skill's effect. Each row draws the skill's bar, its value and, on the
     * selected row, left and right arrows lit while held.
     */
    private void drawStats(Graphics graphics) {
        if (needsRefresh || fullRepaint) {
            graphics.setColor(1835008);
            graphics.fillRect(0, 11, 128, 18);
            graphics.fillRect(0, 127, 128, 21);
            setFont(textFont);
            drawString(
                    graphics,
                    getText(124) + ""
                    + experience + (rank < 54 ? getText(136)
                    + xpForLevel(rank + 1) : ""),
                    64,
                    19,
                    Graphics.HCENTER | Graphics.BASELINE);
            drawString(
                    graphics,
                    getText(123) + " " + rank,
                    125,
                    27,
                    Graphics.RIGHT | Graphics.BASELINE);
            drawString(
                    graphics,
                    String.valueOf(coins),
                    15,
                    27,
                    Graphics.RIGHT | Graphics.BASELINE);
            drawString(
                    graphics,
                    getText(142),
                    15,
                    27,
                    Graphics.LEFT | Graphics.BASELINE);
            setFont(fontSprites);
            drawString(
                    graphics,
                    statLabels[0],
                    3,
                    142,
                    Graphics.LEFT | Graphics.BASELINE);
            drawString(
                    graphics,
                    statLabels[1],
                    125,
                    142,
                    Graphics.RIGHT | Graphics.BASELINE);
        }
        if (needsRefresh || fullRepaint || scrollDelta != 0
                || animating) {
            beginList(graphics, 30, 97);
            while (rowIdx < visibleRows) {
                curRow = scrollTop + rowIdx;
                drawEntry(graphics, statGlyphs[curRow],
                        getText(
                        statTextIds[curRow]));
                drawStatBar(graphics, rowY + 9, statValues[curRow]);
                drawString(
                        graphics,
                        String.valueOf(statValues[curRow]),
                        125,
                        rowY + 16,
                        Graphics.RIGHT | Graphics.BASELINE);
                if (curRow == cursor) {
                    ((keysHeld & 0x100004) != 0 ? iconSprites[6] : iconSprites[2]).
                            draw(graphics, 77, rowY + 9 + 3, 0);
                    ((keysHeld & 0x400020) != 0 ? iconSprites[7] : iconSprites[3]).
                            draw(graphics, 111, rowY + 9 + 3, 0);
                }
                rowIdx++;
            }
            drawScrollBar(graphics);
            return;
        }
    }

    /**
     * Draws a skill bar filled value px wide, from 0 to 32, inside a 31 px frame.
     */
    private void drawStatBar(Graphics graphics, int y, int value) {
        int fill = value;
        drawFrame(graphics, 78, y, 31, 4, 1574915, 3867906);
        graphics.setColor(1574915);
        graphics.fillRect(78 + fill, y + 1, 32 - fill - 1, 3);
        if (fill <= 0)
            return;
        fillShaded(graphics, 78, y, fill, 5, 16777127, 13387551);
        graphics.setColor(0);
        graphics.drawLine(78, y + 5, 78 + fill - 1, y + 5);
        graphics.setColor(1441792);
        graphics.drawLine(78, y + 5 + 1, 78 + fill - 1, y + 5 + 1);
    }

    private static void drawFrame(Graphics graphics, int x, int y, int w, int h,
            int colorA, int colorB) {
        graphics.setColor(colorA);
        graphics.drawLine(x, y + 1, x, y + h);
        graphics.drawLine(x + 1, y + h, x + w - 1, y + h);
        graphics.setColor(colorB);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x + w, y + 1, x + w, y + h);
    }

    /**
     * Runs one of the 11 loading steps and advances loadStep; tick calls it once per tick.
     */
    private void loadNextAsset() {
        switch (loadStep) {
            case 0:
                pieceSprites = loadSprites(14337);
                loadAnimationData(14336);
                configureAnimation(14336, true);
                break;
            case 1:
                frameSprites = loadSprites(3072);
                break;
            case 2:
                textFont = loadSprites(8192);
                fontSprites = loadSprites(4096);
                break;
            case 3:
                loadMenus(7169);
                itemTable = loadResource(7168);
                break;
            case 4:
                loadSave();
                break;
            case 5:
                loadTexts(true);
                break;
            case 6:
                headerSprites = loadSprites(15360);
                break;
            case 7:
                iconSprites = loadSprites(9216);
                backgroundSprites = loadSprites(1031);
                break;
            case 8:
                soundPlayer.load(0, 18432, 1, 0);
                soundPlayer.load(1, 18433, 1, 5);
                soundPlayer.load(2, 18434, 1, 1);
                soundPlayer.load(3, 18435, 1, 0);
                soundPlayer.load(4, 18436, 1, 0);
                if ("MIDI".equals("WAV"))
                    soundPlayer.load(5, 18437, 1, 6);
                else
                    soundPlayer.load(5, 18437, 1, 0);
                break;
            case 9:
                soundPlayer.load(6, 18438, 1, 3);
                soundPlayer.load(7, 18439, 1, 3);
                soundPlayer.load(8, 18440, 1, 0);
                if ("MIDI".equals("WAV"))
                    soundPlayer.load(9, 18441, 1, 6);
                else
                    soundPlayer.load(9, 18441, 1, 0);
                soundPlayer.load(missSound, 18442, 1, 0);
                break;
            case 10:
                soundPlayer.load(11, 19456, -1, 0);
                closeStream(null);
                break;
        }
        loadStep++;
    }

    /**
     * Loads the story and interface text banks for the layout in saveData[47]; the level table is
     * loaded only on the first call. The interface bank is left active.
     */
    private void loadTexts(boolean first) {
        int offset = getBaseOffset();
        if (first)
            levelTable = loadResource(1027 - offset);
        storyTexts = loadResource(20480 + saveData[47] - offset);
        closeStream(null);
        interfaceTexts = loadResource(5120 + saveData[47]);
        useTextBank(false);
    }

    private int useTextBank(boolean story) {
        setTextBank(story ? storyTexts : interfaceTexts);
        return 0;
    }

    /**
     * Silences music and opens the loading state 19, whose tick loads battle graphics and then
     * opens value.
     */
    private void requestScreen(int value) {
        stopSound();
        pendingScreen = value;
        openScreen(19);
    }

    /**
     * Loads a fight's graphics. It frees the previous opponent, prerenders the background into
     * backBuffer, and loads opponent sprites by variant; outside career mode the opponent reuses
     * the player's sprites. Frame 0 of both fighters is replaced with an effect frame.
     */
    private void loadAllGraphics() {
        clearTextLines();
        unloadGraphics(true);
        System.gc();
        fighterAnims[1] = 10240;
        loadAnimationData(1026);
        setAnimation(
                2,
                1026,
                level);
        if (backBuffer == null) {
            backBuffer = Image.createImage(128, 124);
        }
        drawBackground(backBuffer.getGraphics());
        shieldSprites = loadSprites(1028);
        if (gameMode == 0) {
            if (variant == 0) {
                sideSpritesB = loadSpritesWithPalette(13313, loadResource(1036));
                fighterAnims[1] = 13312;
            } else {
                sideSpritesB = loadSprites(1029 + variant - 1);
                fighterAnims[1] = 1024 + variant - 1;
            }
            loadAnimationData(fighterAnims[1]);
        }
        if (sideSpritesA == null)
            sideSpritesA = loadSprites(10241);
        loadAnimationData(10240);
        if (gameMode != 0)
            sideSpritesB = sideSpritesA;
        if (effectSprites == null)
            effectSprites = loadSprites(2049);
        loadAnimationData(2048);
        sideSpritesA[0] = effectSprites[2];
        sideSpritesB[0] = effectSprites[2];
        if (messageFont == null)
            messageFont = loadSprites(12288);
        closeStream(null);
    }

    /**
     * Frees the opponent's sprites and shields; with keepAll false it also drops the shared fonts,
     * effects and player sprites.
     */
    private void unloadGraphics(boolean keepAll) {
        releaseResources();
        if (!keepAll) {
            messageFont = null;
            effectSprites = null;
            sideSpritesA = null;
        }
        sideSpritesB = null;
        shieldSprites = null;
    }

    /**
     * Counts down the splash timer, which any key ends once loading is done. From state -2 it
     * switches to the 2000 ms splash animation; after that it frees the splash and opens menu 24
     * or, before save flag 3 is set, menu 36.
     */
    private void updateLoading() {
        timer -= frameDelta;
        if (anyKeyPressed() && loadStep >= 11)
            timer = 0;
        if (timer <= 0) {
            if (screenState < -1 && loadStep >= 11) {
                requestRepaint();
                screenState++;
                logoImage = null;
                loadingImage = null;
                splashFrames = loadSprites(6145);
                loadAnimationData(6144);
                setAnimation(
                        0,
                        6144,
                        0);
                timer = 2000;
                return;
            }
            if (loadStep >= 11) {
                logoImage = null;
                splashFrames = null;
                requestRepaint();
                navigateTo(hasFlag(3) ? 24 : 36);
            }
        }
    }

    /**
     * Tests a bit of save byte 0: bit 1 hides the moves hint, bit 2 is toggled by action 90, and
     * bit 3 is set after layout selection.
     */
    private static boolean hasFlag(int bit) {
        if ((saveData[0] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads the save record, or creates a fresh one when it is missing or not 166 bytes long. A
     * fresh profile owns item 0 of each group, has empty slots, and starts at rank 1 with 3 coins.
     * After a reset by action 123, the kept bytes from 47 onward are restored.
     */
    private void loadSave() {
        saveData = BaseCanvas.loadRecord(0);
        if (saveData == null || saveData.length != 166) {
            saveData = new byte[166];
            setLayout(0);
            readSave();
            for (int i = 0; i < 4; i++) {
                ownedSets[i] = 1;
            }
            checkLevelUp();
            for (int i = 0; i < 4; i++) {
                equippedSlots[i] = -1;
            }
            if (pendingSave != null) {
                System.arraycopy(pendingSave, 0, saveData,
                        47, pendingSave.length);
                pendingSave = null;
                saveData[0] |= 8;
                setLayout(saveData[47]);
            }
            buildSave();
        } else {
            readSave();
            flippedLayout = saveData[47] != 0
                    && saveData[47] != 2;
        }
    }

    private static int getBaseOffset() {
        return 0;
    }

    private static void setLayout(int layout) {
        saveData[47] = (byte) layout;
        flippedLayout = layout != 0 && layout != 2;
    }

    /**
     * Writes only while saving still works. A failed save clears initialized, which stops render
     * and makes tick open menu 32.
     */
    private static boolean writeSave() {
        if (!initialized) {
            return false;
        }
        return initialized = BaseCanvas.saveRecord(0,
                saveData);
    }

    /**
     * Packs the profile into 43 bytes at saveData[1..43] and saves them: experience as 4 bytes,
     * rank and coins as 1 byte each, five skills as 1 byte each, and four owned masks and four
     * slots as 4 bytes each.
     */
    private void buildSave() {
        saveWritePos = 0;
        saveBuf = new byte[43];
        writeField(2, experience);
        writeField(0, rank);
        writeField(0, coins);
        for (int i = 0; i < 5; i++) {
            writeField(0, statValues[i]);
        }
        for (int i = 0; i < 4; i++) {
            writeField(2, ownedSets[i]);
        }
        for (int i = 0; i < 4; i++) {
            writeField(2, equippedSlots[i]);
        }
        System.arraycopy(saveBuf, 0, saveData,
                1, 43);
        saveBuf = null;
        writeSave();
    }

    /**
     * Reads the fields in the same order and widths buildSave writes them, starting at byte 1.
     */
    private static void readSave() {
        saveWritePos = 1;
        saveBuf = saveData;
        experience = readFieldAt(2);
        rank = readFieldAt(0);
        coins = readFieldAt(0);
        for (int i = 0; i < 5; i++) {
            statValues[i] = readFieldAt(0);
        }
        for (int i = 0; i < 4; i++) {
            ownedSets[i] = readFieldAt(2);
        }
        for (int i = 0; i < 4; i++) {
            equippedSlots[i] = readFieldAt(2);
        }
        hasEmptySlot = true;
        saveBuf = null;
    }

    /**
     * Writes value big-endian in 1, 2 or 4 bytes for width 0, 1 or 2, and silently skips when the
     * buffer is full.
     */
    private static void writeField(int width, int value) {
        if (saveWritePos >= saveBuf.length) {
            return;
        }
        if (width == 0) {
            saveBuf[saveWritePos++] = (byte) value;
        } else if (width == 1) {
            saveBuf[saveWritePos++] = (byte) (
                    value >> 8);
            saveBuf[saveWritePos++] = (byte) value;
        } else if (width == 2) {
            saveBuf[saveWritePos++] = (byte) (
                    value >> 24);
            saveBuf[saveWritePos++] = (byte) (
                    value >> 16);
            saveBuf[saveWritePos++] = (byte) (
                    value >> 8);
            saveBuf[saveWritePos++] = (byte) value;
        }
    }

    /**
     * One-byte fields read back unsigned, 0 to 255; four-byte fields restore the full int,
     * including -1.
     */
    private static int readFieldAt(int width) {
        if (width == 0) {
            return saveBuf[saveWritePos++] & 255;
        }
        if (width == 1) {
            return ((saveBuf[saveWritePos++] & 255) << 8)
                    + (saveBuf[saveWritePos++] & 255);
        }
        if (width == 2) {
            return ((saveBuf[saveWritePos++] & 255) << 24)
                    + ((saveBuf[saveWritePos++] & 255) << 16)
                    + ((saveBuf[saveWritePos++] & 255) << 8)
                    + (saveBuf[saveWritePos++] & 255);
        }
        return 0;
    }

    private static int countOwned(int group) {
        int count = 0;
        int owned = ownedSets[group];
        for (int bit = 0; bit < 30; bit++) {
            if ((owned & 1 << bit) != 0) {
                count++;
            }
        }
        return count;
    }

    private static boolean containsSlot(int card) {
        for (int i = 0; i < 4; i++) {
            if (equippedSlots[i] == card) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether item id of the active group is already in one of the player's slots.
     */
    private static boolean containsGroupSlot(int id) {
        return containsSlot(activeGroup << 30 | id);
    }

    /**
     * Tests a flag bit in the item's field 7.
     */
    private static boolean hasBit(int value, int bit) {
        if ((lookupStat(value, 7) & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Empty slots (-1) belong to no group.
     */
    private static boolean isGroup(int card, int group) {
        if (card != -1 && card >>> 30 == group) {
            return true;
        }
        return false;
    }

    /**
     * Item row = group*27 + index, 9 fields per row: for example group 1 item 3, field 5 is byte
     * (27+3)*9+5 = 275.
     */
    private static int lookupStat(int card, int stat) {
        return itemTable[((card >>> 30) * 27 + (card & 0x3FFFFFFF)) * 9 + stat];
    }

    /**
     * Item names are numbered per group from groupTextIds; -1 gives the empty-slot text.
     */
    private String cardName(int card) {
        if (card == -1) {
            return getText(349);
        }
        return getText(groupTextIds[card >>> 30]
                + (card & 0x3FFFFFFF));
    }

    /**
     * Second line for an action in the picking list. Actions 1, 3 and 4 have a fixed text. Other
     * attacks show the group's skill with bonus plus the group item's field for that skill.
     */
    private String cardSubtitle(int id) {
        switch (id) {
            case 1:
                return getText(314);
            case 3:
                return getText(315);
            case 4:
                return getText(316);
            case 8:
            case 9:
            case 10:
                return null;
            default: {
                int group = 0;
                if (id > 1) {
                    group++;
                    if (id > 4) {
                        group++;
                    }
                }
                textBuilder.delete(0, 127);
                int base = statValue(group, true, true);
                int total = base + lookupStat(cardIdAt(group),
                        group);
                textBuilder.append(getText(282));
                if (saveData[47] == 1) {
                    textBuilder.append(" ");
                }
                return textBuilder.append("").
                        append(total).toString();
            }
        }
    }

    /**
     * Describes an item in one line: its power (field 5), every other non-zero field, stun
     * blocking or guard breaking (flag bit 3), and flag bit 4. A positive field 6 is shown plus
     * one as a strike count, and a negative one as a stun.
     */
    private String cardDetails(int card) {
        if (card == -1) {
            return "";
        }
        textBuilder.delete(0, 127);
        int stat;
        if ((stat = lookupStat(card, 5)) != 0) {
            if (isGroup(card, 2) && hasBit(card, 2)) {
                textBuilder.append(getText(310));
            } else {
                textBuilder.append(getText(307));
            }
            textBuilder.append(stat);
            textBuilder.append(" ");
        }
        for (int field = 0; field < 7; field++) {
            int value;
            if (field != 5 && (value = lookupStat(card, field)) != 0) {
                if (field == 6 && value < 0) {
                    textBuilder.append(getText(311));
                    textBuilder.append(-value);
                } else {
                    textBuilder.append(getText(302 + field));
                    if (field == 6) {
                        value++;
                    }
                    textBuilder.append(value);
                }
                textBuilder.append(" ");
            }
        }
        if (isGroup(card, 3) && hasBit(card, 3)) {
            textBuilder.append(getText(313));
            textBuilder.append(" ");
        } else {
            if (hasBit(card, 3)) {
                textBuilder.append(getText(312));
                textBuilder.append(" ");
            }
        }
        if (hasBit(card, 4)) {
            textBuilder.append(getText(320));
            textBuilder.append(" ");
        }
        return textBuilder.toString();
    }

    /**
     * Menu input. Menu 33 is a pass-through to the stored target. The soft keys run the menu's
     * left or right target. Selecting activates an entry in normal menus. Moving skips entries not
     * marked selectable, and in text menus held keys scroll.
     */
    private void handleInput() {
        if (currentScreen == 33) {
            enterMenu(returnScreen);
            return;
        }
        boolean repaint = true;
        boolean refresh = true;
        if ((keysPressed & 0x8000000) != 0) {
            handleAction(leftTarget);
        } else if ((keysPressed & 0x8010) != 0) {
            handleAction(rightTarget == 80 ? leftTarget : rightTarget);
        } else if ((keysPressed & 0x20008000) != 0) {
            handleAction(rightTarget);
        } else if ((keysPressed & 0x200100) != 0) {
            if (listMode) {
                if (dynamicTextFlag || rightTarget == 80) {
                    handleAction(leftTarget);
                }
            } else {
                activateItem();
            }
        } else if (listMode && (keysHeld & 0x1040042) != 0) {
            scrollText();
            repaint = false;
        } else if ((keysPressed & 0x1040042) != 0) {
            int saved = cursor;
            do {
                if (!moveCursor()) {
                    cursor = saved;
                    break;
                }
            } while (!entryHasFlag(cursor, 2));
            repaint = false;
        } else {
            repaint = false;
            refresh = false;
        }
        if (repaint) {
            requestRepaint();
        }
        if (refresh) {
            needsRefresh = true;
        }
    }

    private static boolean entryHasFlag(int index, int flag) {
        if (index * 5 + 4 >= entryTable.length) {
            return false;
        }
        if ((entryTable[index * 5 + 4] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Splits the menu resource: byte 0 is the menu count, then 7 bytes per menu, then 5-byte
     * entries up to the end. Entry visibility for labels 36, 20, 37 and 39 is then set, where 37
     * depends on whether a more-games URL exists.
     */
    private void loadMenus(int resource) {
        byte[] data;
        int count;
        menuTable = new byte[(count = (data = loadResource(
                resource))[0] * 7) * 7];
        for (int i = 1; i < count + 1; i++) {
            menuTable[i - 1] = data[i];
        }
        count++;
        entryTable = new byte[data.length - count];
        for (int i = count; i < data.length; i++) {
            entryTable[i - count] = data[i];
        }
        for (int i = 0; i < entryTable.length; i += 5) {
            if (entryTable[i] == 36) {
                setEntryFlag(i, false);
            }
            if (entryTable[i] == 20) {
                setEntryFlag(i, false);
            }
            if (entryTable[i] == 37
                    && moreGamesUrl != null) {
                setEntryFlag(i, true);
            }
            if (entryTable[i] == 39) {
                setEntryFlag(i, true);
            }
        }
        for (int i = 0; i < menuTable.length; i += 7) {
            if (menuTable[i + 1] == 1
                    && menuTable[i + 3] == 113) {
                menuTable[i + 3]--;
            }
        }
    }

    /**
     * Opens a menu from its 7-byte record. Menus 18 to 20 first pass through 33, with returnScreen
     * holding the target. Menus 17 and 8 adjust entries for the fight result and career progress.
     * Normal menus count visible rows and put the cursor on the first selectable one; text menus
     * wrap their texts into the log rows.
     */
    private void enterMenu(int menu) {
        if (currentScreen != 33
                && (menu == 19 || menu == 20 || menu == 18)) {
            returnScreen = menu;
            enterMenu(33);
            return;
        }
        currentScreen = menu;
        if (!musicPlaying) {
            playMusic();
        }
        if (menu == 0) {
            headerSprites = null;
        }
        int i = menu * 7;
        titleCode = menuTable[i];
        titleText = titleCode > 0 ? getText(
                titleCode) : "";
        if (titleCode == 86) {
            titleText = BaseCanvas.formatLabel(titleText);
        } else if (titleCode == 81 || titleCode == 58) {
            titleText += suffix;
        }
        byte kind;
        listMode = (kind = menuTable[i + 1]) == 1 || kind == 2;
        if (!listMode && menu != 28 && menu != 33) {
            lastMenu = menu;
        }
        firstIndex = menuTable[i + 2];
        scrollTop = firstIndex;
        cursor = firstIndex;
        lastIndex = menuTable[i + 3];
        scrollDelta = 0;
        leftTarget = menuTable[i + 5];
        rightTarget = menuTable[i + 6];
        byte packed;
        setFooter(((packed = menuTable[i + 4])
                & 0xF0) >> 4, packed & 0xF);
        int row = menuTable[i + 2] * 5;
        switch (menu) {
            case 36:
                setFooter(footerLeft, hasFlag(3) ? 2 : 4);
                break;
            case 17:
                if (gameMode == 0) {
                    titleText = BaseCanvas.formatLabel(getText(86));
                }
                // After a fight the first row shows the awarded item after a win, a fixed text in
                // other modes, and is hidden after a career loss.
                entryTable[row + 4] |= 1;
                if (phase == 2) {
                    rowLabels = new String[2];
                    rowLabels[0] = getText(entryTable[row]);
                    rowLabels[1] = cardName(awardedItem);
                } else
                    if (gameMode != 0) {
                    rowLabels = new String[2];
                    rowLabels[0] = getText(331);
                    rowLabels[1] = getText(332);
                } else {
                    entryTable[row + 4] &= ~1;
                }
                row += 5;
                setEntryFlag(row, true);
                // The next row continues the career after an advance, is hidden after a random
                // win, and otherwise offers a retry.
                if (gameMode == 0 && careerAdvanced) {
                    entryTable[row] = 65;
                    entryTable[row + 3] = 117;
                } else if (randomFight && phase == 2) {
                    setEntryFlag(row, false);
                } else {
                    entryTable[row] = (byte) (gameMode == 0 && !randomFight ? 77 : 76);
                    entryTable[row + 3] = 118;
                }
                entryTable[row + 1] = (byte) (gameMode == 0 ? 5 : 19);
                row += 5;
                setEntryFlag(row, gameMode == 0 && randomFight);
                row += 5;
                setEntryFlag(row, gameMode != 0 && !secondPlayerFlag);
                row += 5;
                setEntryFlag(row, gameMode != 0 && secondPlayerFlag);
                row += 5;
                setEntryFlag(row, gameMode != 0);
                break;
            case 8:
                if (careerLevel() == 0) {
                    entryTable[row] = 66;
                    row += 5;
                    entryTable[row + 4] &= ~3;
                } else {
                    entryTable[row] = 65;
                    row += 5;
                    entryTable[row + 4] |= 3;
                }
                break;
        }
        if (!listMode) {
            needsRedraw = true;
            pageSize = 6;
            scrollMargin = 5;
            visibleCount = 0;
            for (int index = firstIndex; index <= lastIndex; index++) {
                if ((entryTable[index * 5 + 4] & 1) != 0) {
                    visibleCount++;
                }
            }
        }
        dynamicTextFlag = kind == 2;
        if (dynamicTextFlag) {
            firstIndex = 0;
            lastIndex = rowLabels.length - 1;
        }
        if (!listMode) {
            keysPressed |= 0x1000040;
            do {
                if (entryHasFlag(cursor, 2)) {
                    requestRepaint();
                    return;
                }
            } while (moveCursor());
            cursor = firstIndex;
        } else {
            animating = false;
            textCount = 0;
            setTextRange(firstIndex, lastIndex);
            if (titleCode == 25) {
                textLines[0] = getText(114)
                        + midlet.getAppProperty("MIDlet-Version");
            }
            setListBounds(-1, -1);
            refreshScreen();
        }
        requestRepaint();
    }

    /**
     * Sets or clears both the shown and selectable bits of the entry at byte offset.
     */
    private static void setEntryFlag(int offset, boolean set) {
        if (set) {
            entryTable[offset + 4] |= 3;
            return;
        }
        entryTable[offset + 4] &= ~3;
    }

    /**
     * Opens a menu and returns control to the menu input state.
     */
    private void navigateTo(int menu) {
        enterMenu(menu);
        enterState(4);
    }

    private static void setFooter(int left, int right) {
        footerLeft = left;
        footerRight = right;
        footerDirty = true;
    }

    /**
     * Runs a menu action: codes below 80 open that menu, and codes from 80 are commands. Some
     * commands fall through on purpose: 114 resets the career and starts like 117, 86 and 93
     * preset targets for 87 and 127. Commands ending with break post event 3.
     */
    private void handleAction(int action) {
        if (action < 80) {
            enterMenu(action);
        }
        switch (action) {
            default:
                return;
            case 84:
                navigateTo(35);
                return;
            case 82:
                if (hasFlag(3)) {
                    navigateTo(7);
                    return;
                }
                break;
            case 91:
                prepareFight(false);
                return;
            case 119:
                gameMode = 0;
                startSession(true);
                return;
            case 114: {
                setCareerLevel(0);
                writeSave();
            }
            case 117:
                level = careerLevel();
                if (level >= 20) {
                    openScreen(16);
                    return;
                }
                gameMode = 0;
                startSession(false);
                return;
            case 118:
                if (gameMode == 0) {
                    prepareFight(true);
                    return;
                }
                return;
            case 116:
                navigateTo(8);
                return;
            case 86:
                lastMenu = 4;
                returnScreen = 98;
            case 87:
                if (action == 87) {
                    lastMenu = 0;
                    returnScreen = 8;
                }
                handleAction(lastMenu);
                return;
            // Toggles save flag 2, the auto-advance used in replays, and saves.
            case 90: {
                byte current;
                byte updated;
                if (((current = saveData[0]) & 4) != 0) {
                    updated = (byte) (current & ~4);
                } else {
                    updated = (byte) (current | 4);
                }
                saveData[0] = updated;
                writeSave();
                return;
            }
            case 103:
                navigateTo(lastMenu);
                return;
            // Returns to the state and menu remembered when saving failed.
            case 88:
                openScreen(returnState);
                if (screenState == 4) {
                    enterMenu(savedState);
                }
                return;
            // Keeps bytes 47 onward, deletes the record and rebuilds a fresh profile with them.
            case 123: {
                pendingSave = new byte[119];
                System.arraycopy(saveData, 47, pendingSave, 0,
                        pendingSave.length);
                BaseCanvas.saveRecord(0, null);
                loadSave();
                navigateTo(6);
                return;
            }
            case 107:
            case 106:
                soundPlayer.setEnabled(action == 106);
                navigateTo(16);
                return;
            // First call stores the chosen layout and shows state 21. tick calls this again, and
            // the texts for the new layout are loaded only then.
            case 83: {
                if (screenState != 21) {
                    setLayout(cursor - firstIndex);
                    pendingOp = action;
                    openScreen(21);
                    return;
                }
                loadTexts(false);
                navigateTo(hasFlag(3) ? 7 : 24);
                saveData[0] |= 8;
                writeSave();
                return;
            }
            case 81: {
                openUrl(moreGamesUrl);
                break;
            }
            case 93:
                returnScreen = 98;
                if (lastMenu == 17) {
                    lastMenu = 4;
                }
            case 127:
                if (action == 127) {
                    returnScreen = 8;
                }
                handleAction(returnScreen);
                return;
            case 104:
                navigateTo(returnScreen);
                return;
            case 112:
                openScreen(11);
                return;
            case 92:
                openScreen(13);
                return;
            case 102:
                postEvent(3);
                return;
            case 105:
                subState = pendingScreen;
                return;
            // Resumes a paused replay with the log parked by beginRoundSetup and its saved length.
            case 121:
                textLines = rowLabels;
                textFlags = textFlagsSaved;
                if (!atCheckpoint) {
                    if (playerOnLeft) {
                        textCount = checkpointA;
                    } else {
                        textCount = checkpointB + 56;
                    }
                }
                enterState(0);
                return;
            case 101:
                activateItem();
                return;
            case 120:
                preparingFight = false;
                openScreen(11);
                return;
        }
        postEvent(3);
    }

    /**
     * Activates the selected entry by type: 14 runs its target action, 0 opens its target menu, 1
     * toggles sound, 15 opens the stats screen and 11 the skill screen, the last two remembering
     * the current menu for return.
     */
    private void activateItem() {
        if (!entryHasFlag(cursor, 2)) {
            return;
        }
        int i = cursor * 5;
        byte type = entryTable[i + 2];
        byte target = entryTable[i + 3];
        switch (type) {
            case 14:
                handleAction(target);
                break;
            case 0:
                enterMenu(target);
                break;
            case 1:
                soundPlayer.setEnabled(!soundPlayer.isEnabled());
                if (soundPlayer.isEnabled()) {
                    if (currentScreen == 22) {
                        playSound(3);
                    } else {
                        playMusic();
                    }
                }
                break;
            case 15:
                returnScreen = currentScreen;
                openScreen(15);
                break;
            case 11:
                returnScreen = currentScreen;
                openScreen(5);
                break;
        }
    }

    /**
     * Moves the cursor by one for either movement mask, stopping at the list ends. It scrolls by
     * 24 px steps (6144), and in menus skips hidden entries. It returns true when a movement key
     * was pressed, but false when the cursor was already at an end.
     */
    private static boolean moveCursor() {
        if ((keysPressed & 0x40002) != 0) {
            cursor--;
            needsRedraw = true;
            if (cursor < firstIndex) {
                cursor = firstIndex;
                return false;
            }
            if ((screenState != 4 || entryHasFlag(cursor, 1)) && canMoveUp()) {
                do {
                    scrollTop--;
                    scrollDelta = -6144;
                } while (screenState == 4
                        && !entryHasFlag(scrollTop, 1)
                        && scrollTop != firstIndex);
            }
            needsRefresh = true;
        } else if ((keysPressed & 0x1000040) != 0) {
            cursor++;
            needsRedraw = true;
            if (cursor > lastIndex) {
                cursor = lastIndex;
                return false;
            }
            if ((screenState != 4 || entryHasFlag(cursor, 1)) && canMoveDown()) {
                do {
                    scrollTop++;
                    scrollDelta = 6144;
                } while (screenState == 4
                        && !entryHasFlag(scrollTop, 1));
            }
            needsRefresh = true;
        }
        return (keysPressed & 0x1040042) != 0;
    }

    /**
     * Scroll up only when the list is longer than scrollMargin, is not at its top, and the cursor
     * has reached the top row.
     */
    private static boolean canMoveUp() {
        if (visibleCount <= scrollMargin) {
            return false;
        }
        if (scrollTop == firstIndex) {
            return false;
        }
        if (scrollTop < cursor) {
            return false;
        }
        return true;
    }

    /**
     * Scroll down only when the cursor has moved past the visible window, counting only shown
     * entries in menus, and the window does not already end at lastIndex.
     */
    private static boolean canMoveDown() {
        if (visibleCount <= scrollMargin) {
            return false;
        }
        int rel = cursor - scrollTop + 2;
        int shown = 0;
        int last = scrollTop + scrollMargin - 1;
        for (int i = 0; i < scrollMargin; i++) {
            if (screenState == 4
                    && !entryHasFlag(scrollTop + shown, 1)) {
                rel--;
                i--;
                last++;
            }
            if (rel <= scrollMargin) {
                return false;
            }
            shown++;
        }
        if (last == lastIndex) {
            return false;
        }
        return true;
    }

    /**
     * Draws up and down arrows when more rows lie beyond the window. Text lists also get a thumb
     * whose size is the visible share: panel 137 px with 137 px of overflow gives half the track.
     */
    private void drawScrollBar(Graphics graphics) {
        if (listMode ? (lastIndex > 0) : (scrollTop > firstIndex)) {
            iconSprites[0].draw(graphics,
                    121, listTop + 4, 0);
        }
        if (listMode ? (lastIndex > 0) : (scrollTop < firstIndex + visibleCount
                - scrollMargin)) {
            iconSprites[1].draw(graphics,
                    121, listBottom - 4, 0);
        }
        if (listMode && lastIndex > 0) {
            int top = listTop + 4;
            int bottom = listBottom - 4 - 1;
            int thumbHeight = (bottom - top) * panelHeight
                    / (lastIndex + panelHeight);
            int thumbY = top + (bottom - top - thumbHeight) * cursor / lastIndex;
            fillGradient(graphics, 120, thumbY, 3, thumbHeight + 1, 15168305, 15705451);
        }
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Draws a 10 px plus 118 px row background in three gradient bands: edge rows use shades 1 and
     * 3, the middle shades 0 and 2, and the left part is mirrored.
     */
    private void drawGridFrame(Graphics graphics, int y, int height, int tone, int edge) {
        fillGradient(graphics, 0, y, 10, edge,
                colorPalette[4 * tone + 1],
                colorPalette[4 * tone + 3]);
        fillGradient(graphics, 10, y, 118, edge,
                colorPalette[4 * tone + 3],
                colorPalette[4 * tone + 1]);
        int y2 = y + edge;
        fillGradient(graphics, 0, y2, 10, height - edge - 1,
                colorPalette[4 * tone + 0],
                colorPalette[4 * tone + 2]);
        fillGradient(graphics, 10, y2, 118, height - edge - 1,
                colorPalette[4 * tone + 2],
                colorPalette[4 * tone + 0]);
        int y3 = y2 + (height - edge - 1);
        fillGradient(graphics, 0, y3, 10, edge,
                colorPalette[4 * tone + 1],
                colorPalette[4 * tone + 3]);
        fillGradient(graphics, 10, y3, 118, edge,
                colorPalette[4 * tone + 3],
                colorPalette[4 * tone + 1]);
    }

    /**
     * Draws a piece with a frame sized by glyph range: up to 7, 8 to 12, 13 to 16 and above 16. A
     * highlighted piece starts its pulse animation when needsRedraw is set and keeps drawing it
     * until the animation ends.
     */
    private void drawSlot(Graphics graphics, int glyph, int x, int y,
            boolean mirrored, boolean highlight) {
        int size = 0;
        if (glyph > 16) {
            size = 3;
        } else if (glyph > 12) {
            size = 2;
        } else if (glyph > 7) {
            size = 1;
        }
        pieceSprites[size].draw(graphics, x + (mirrored ? 28 : 0), y, mirrored
                ? 2 : 0);
        if (highlight) {
            if (needsRedraw) {
                needsRedraw = false;
                animating = true;
                setAnimation(5, 14336, size);
            } else if (highlight && animating && updateAnimation(5, frameDelta)) {
                drawAnimation(graphics, pieceSprites, 5, x + (mirrored ? 28 : 0),
                        y, mirrored ? 2 : 0);
            } else {
                animating = false;
            }
        }
        pieceSprites[glyph].draw(graphics, x, y, 0);
    }

    /**
     * Draws one 24 px list row at rowIdx, offset by the scroll animation, with tone chosen from
     * the glyph range. Without text, it reads two rowLabels from textOffset; an empty second line
     * centers the first.
     */
    private void drawEntry(Graphics graphics, int glyph, String text) {
        rowY = listTop + 24 * rowIdx + (scrollDelta >> 8);
        boolean selected = curRow == cursor;
        int tone = 0;
        if (glyph == -1) {
            tone = 4;
        } else if (glyph > 7) {
            tone++;
            if (glyph > 12) {
                tone++;
                if (glyph > 16) {
                    tone++;
                }
            }
        }
        if (screenState == 15 || selected || screenState == 14) {
            drawGridFrame(graphics, rowY + 1, 21, tone, 1);
        }
        if (glyph >= 0 && (screenState == 11 || screenState == 12
                || screenState == 4 && currentScreen == 0
                || screenState == 15 || selected || screenState == 14)) {
            drawSlot(graphics, glyph, 4, rowY, false, selected);
        } else if (!selected || glyph != -1) {
            graphics.setColor(0);
            int y;
            if ((y = rowY + 8) + 7 > graphics.getClipY()) {
                fillGradient(graphics, 12, y, 9, 7,
                        colorPalette[4 * tone + 2],
                        colorPalette[4 * tone + 3]);
                BaseCanvas.fillBlock(graphics, 12, y + 7 - 1, 4, 1);
                BaseCanvas.fillTriangle(graphics, 19, y, 21, y, 21, y + 2);
            }
        }
        if (text == null) {
            String second;
            if ((second = rowLabels[textOffset + 1]) != null && !second.equals("")) {
                drawString(
                        graphics,
                        rowLabels[textOffset++],
                        34,
                        rowY + 11,
                        Graphics.LEFT | Graphics.BASELINE);
                drawString(
                        graphics,
                        rowLabels[textOffset++],
                        34,
                        rowY + 21,
                        Graphics.LEFT | Graphics.BASELINE);
            } else {
                drawString(
                        graphics,
                        rowLabels[textOffset++],
                        34,
                        rowY + 16,
                        Graphics.LEFT | Graphics.BASELINE);
                textOffset++;
            }
        } else {
            drawString(
                    graphics,
                    text,
                    34,
                    rowY + 16,
                    Graphics.LEFT | Graphics.BASELINE);
        }
    }

    /**
     * Prepares a list for drawing: it advances the scroll animation, decides how many rows to draw
     * (one extra while scrolling), sets listTop and listBottom, draws separator lines, clears the
     * area and clips to it. top and bottom below 0 select the full area below the title.
     */
    private void beginList(Graphics graphics, int top, int bottom) {
        scrollDelta = animate(scrollDelta);
        if (barMoved) {
            needsRefresh = true;
        }
        textOffset = 0;
        rowIdx = scrollDelta > 0 ? -1 : 0;
        if (!listMode) {
            if (visibleCount < pageSize) {
                visibleRows = visibleCount;
            } else if (lastIndex - scrollTop < scrollMargin) {
                visibleRows = lastIndex - scrollTop + 1;
            } else if (scrollDelta < 0 && lastIndex
                    - scrollTop >= pageSize) {
                visibleRows = pageSize + 1;
            } else {
                visibleRows = pageSize;
            }
        } else {
            visibleRows = pageSize;
        }
        boolean full = fullRepaint;
        if (top >= 0) {
            listTop = top + 1;
            if (top > 11 && full) {
                fillGradient(graphics, 0, top - 1, 64, 1,
                        11337728, 16741120);
                fillGradient(graphics, 64, top - 1, 64, 1,
                        16741120, 11337728);
            }
        } else {
            listTop = 12;
            top = 11;
        }
        if (bottom >= 0) {
            listBottom = bottom + top - 1;
            if (bottom + top < 148) {
                fillGradient(graphics, 0, top + bottom, 64, 1,
                        11337728, 16741120);
                fillGradient(graphics, 64, top + bottom, 64, 1,
                        16741120, 11337728);
            }
        } else {
            bottom = 148 - top;
            listBottom = top + bottom - 4;
        }
        if (full || needsRefresh || scrollDelta != 0 || slideFinished) {
            graphics.setColor(0);
            graphics.fillRect(0, top, 128, bottom);
        }
        setFont(fontSprites);
        graphics.setClip(0, top, 128, bottom);
    }

    /**
     * Draws menu rows, skipping hidden entries and labels that belong to rows above the window.
     * Menu 16 is a title screen drawn from header sprites.
     */
    private void drawList(Graphics graphics) {
        if (currentScreen != 16) {
            if (listMode) {
                graphics.fillRect(0, 11, 128, 137);
                drawTextList(graphics);
                return;
            }
            int extra = 0;
            beginList(graphics, -1, -1);
            for (int index = firstIndex; index < scrollTop + rowIdx; index++) {
                if ((entryTable[index * 5 + 4] & 4) != 0) {
                    textOffset += 2;
                }
            }
            while (rowIdx < visibleRows) {
                curRow = scrollTop + rowIdx + extra;
                while (rowIdx < 0 && !entryHasFlag(curRow,
                        1) && curRow != firstIndex) {
                    curRow--;
                }
                while (curRow <= lastIndex && !entryHasFlag(
                        curRow, 1)) {
                    extra++;
                    curRow++;
                }
                if (curRow > lastIndex) {
                    break;
                }
                int row = curRow * 5;
                byte flags;
                if (((flags = entryTable[row + 4])
                        & 1) != 0) {
                    byte type = entryTable[row + 2];
                    byte label = entryTable[row];
                    String text = null;
                    if ((flags & 4) == 0) {
                        if (label == 33) {
                            text = getText(hasFlag(
                                    2) ? 35 : 33);
                        } else {
                            text = getText(label);
                        }
                        if (type == 1) {
                            text
                                    += soundPlayer.isEnabled() ? getText(121) : getText(122);
                        }
                    }
                    drawEntry(graphics, (flags & 2) == 0 ? -1 : entryTable[row + 1],
                            text);
                }
                rowIdx++;
            }
            drawScrollBar(graphics);
            return;
        }
        boolean full;
        if (full = fullRepaint) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        }
        headerSprites[1].draw(graphics, 0, 0, 0);
        int x = 128 - headerSprites[2].width;
        headerSprites[2].draw(graphics, x, 148, 0);
        if (full) {
            int centerX = 128 - headerSprites[0].width >> 1;
            headerSprites[0].draw(graphics, centerX, 74, 0);
            return;
        }
    }

    /**
     * Scrolls text lists while a key is held, by 25/256 px per ms, within 0 to lastIndex; for
     * example 50 ms moves about 4.9 px.
     */
    private static void scrollText() {
        if ((keysHeld & 0x40002) != 0) {
            needsRefresh = scrollPos >> 8 != firstIndex;
            scrollPos -= frameDelta * 25;
            if (scrollPos >> 8 < 0) {
                scrollPos = 0;
            }
            cursor = scrollPos >> 8;
            return;
        }
        if ((keysHeld & 0x1000040) != 0) {
            needsRefresh = scrollPos >> 8 != lastIndex;
            scrollPos += frameDelta * 25;
            if (scrollPos >> 8 > lastIndex) {
                scrollPos = lastIndex << 8;
            }
            cursor = scrollPos >> 8;
        }
    }

    /**
     * Wraps texts into log rows at 122 px. If that gives more than 11 rows, it wraps again from
     * the same start at 114 px, leaving room for the scroll bar.
     */
    private void setTextRange(int from, int to) {
        int savedCount;
        if ((savedCount = textCount) == 0) {
            clearTextLines();
        }
        setTextRangeBody(from, to, 122);
        if (textCount > 11) {
            textCount = savedCount;
            setTextRangeBody(from, to, 114);
        }
    }

    /**
     * Greedy word wrap: it measures characters until the width passes maxWidth or a newline. It
     * then breaks after the last space, or after a slash, dot or at-sign, before that point. Each
     * piece is trimmed and stored as a plain text row.
     */
    private void setTextRangeBody(int from, int to, int maxWidth) {
        for (int index = from; index <= to; index++) {
            String line;
            if (dynamicTextFlag) {
                line = rowLabels[index];
            } else {
                line = getText(index);
            }
            setFont(fontSprites);
            int length = line.length();
            int start = 0;
            int pos = 0;
            while (start < length) {
                int width = 0;
                boolean newline = false;
                char charAt;
                for (; pos < length && width <= maxWidth; width += charWidth(charAt), pos++) {
                    if ((charAt = line.charAt(pos)) == '\n') {
                        newline = true;
                        break;
                    }
                }
                int end;
                if (newline) {
                    end = pos;
                } else if (pos == length && width <= maxWidth) {
                    end = length - 1;
                } else {
                    int back = 1;
                    if (pos < line.length() && pos >= 0) {
                        char next;
                        back = (next = line.charAt(pos)) != ':' && next != '?' && next != '!' ? 1 : 2;
                    }
                    if ((end = Math.max(line.lastIndexOf(32, pos - back), Math.max(line.lastIndexOf(47, pos - 3), Math.max(line.lastIndexOf(46, pos - 3), line.lastIndexOf(64, pos - 3))))) == -1) {
                        end = Math.min(pos - 1, length - 1);
                    } else if (end < start) {
                        end = pos - 1;
                    }
                }
                textLines[textCount] = line.substring(start, end + 1).trim();
                textFlags[textCount] = 5;
                textCount++;
                pos = start = end + 1;
            }
        }
    }

    /**
     * Switches the log viewer to the other side's half, restoring that side's saved row count.
     */
    private void toggleSide() {
        playerOnLeft = !playerOnLeft;
        textCount = playerOnLeft ? checkpointA : checkpointB;
        titleText = getText(177 + (playerOnLeft ? 0 : 1));
        setListBounds(37, -1);
    }

    /**
     * Draws one log row: spacers (kind 6) draw nothing. Bordered rows are tinted by hit, heal or
     * sign flags. Base and total rows get their prefix texts, and value rows show the value
     * right-aligned, with '%' when flag 8 is set. The right side's half is offset by 56 in state
     * 14.
     */
    private void drawRow(Graphics graphics, int i) {
        if (screenState == 14 && !playerOnLeft) {
            i += 56;
        }
        byte flags;
        int kind = (flags = textFlags[i]) & 7;
        short value = textValues[i];
        boolean isBonus = (flags & 8) != 0;
        if (kind != 6) {
            if (isBonus || kind == 1 || kind == 4 || (flags & 0x70) != 0) {
                int tone = 4;
                if ((flags & 0x10) != 0) {
                    tone = 0;
                } else if ((flags & 0x40) != 0) {
                    tone = 3;
                } else if (isBonus && value != 0) {
                    if (value > 0) {
                        tone = 3;
                    } else {
                        tone = 1;
                    }
                }
                drawGridFrame(graphics, rowY - 1, 11, tone, 1);
            }
            textBuilder.delete(0, 127);
            if (textLines[i] != null && !textLines[i].equals("null")) {
                textBuilder.append(textLines[i]);
            }
            if (kind == 1 && (textFlags[i + 1]
                    & 7) == 2) {
                String prefix;
                if (!(prefix = getText(298)).equals("")) {
                    if (flippedLayout) {
                        textBuilder.append(' ').append(prefix);
                    } else {
                        textBuilder.insert(0, ' ').insert(0, prefix);
                    }
                }
            } else {
                String prefix;
                if (kind == 4 && !(prefix = getText(299)).equals("")) {
                    if (flippedLayout) {
                        textBuilder.append(' ').append(prefix);
                    } else {
                        textBuilder.insert(0, ' ').insert(0, prefix);
                    }
                }
            }
            if (kind != 5) {
                if (saveData[47]
                        == 1) {
                    textBuilder.append(" ");
                }
                textBuilder.append("");
            }
            boolean single = textCount <= 3
                    && screenState != 9 && screenState != 14;
            drawBuffer(
                    graphics,
                    textBuilder,
                    single ? 64 : 3,
                    rowY + (single ? 0 : 9),
                    single ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.BASELINE);
            if (kind != 5) {
                textBuilder.delete(0, 127);
                if (kind == 2) {
                    textBuilder.append("");
                }
                textBuilder.append(value);
                if (isBonus) {
                    textBuilder.append('%');
                }
                drawBuffer(
                        graphics,
                        textBuilder,
                        lastIndex > 0 ? 117 : 125,
                        rowY + 9,
                        Graphics.RIGHT | Graphics.BASELINE);
            }
        }
    }

    /**
     * Draws the log viewer's summary row for the shown side: the action's glyph plus its name and
     * power, extra strikes and hit chance. Guard actions show only their name, and marked turns
     * (stun, trap) show an empty label.
     */
    private void drawDetail(Graphics graphics) {
        drawTextList(graphics);
        short kind = textValues[52 + (playerOnLeft ? 0 : 56)];
        int glyph = glyphMap[kind];
        rowIdx = 0;
        curRow = cursor - 1;
        listTop = 12;
        if (textFlags[55 + (playerOnLeft ? 0 : 56)] != 1) {
            if (textFlags[54
                    + (playerOnLeft ? 0 : 56)] == 1) {
                drawEntry(graphics, glyph, "");
                return;
            }
            if (kind == 8 || kind == 9 || kind == 10) {
                drawEntry(graphics, glyph,
                        textLines[55 + (playerOnLeft ? 0 : 56)]);
                return;
            }
            rowLabels[0] = textLines[55
                    + (playerOnLeft ? 0 : 56)];
            textBuilder.delete(0, 127);
            textBuilder.append(getText(307)).
                    append(" ").append(textValues[54
                    + (playerOnLeft ? 0 : 56)]);
            if (textValues[53
                    + (playerOnLeft ? 0 : 56)] > 0) {
                textBuilder.append(getText(308)).
                        append(1 + textValues[53
                        + (playerOnLeft ? 0 : 56)]);
            }
            textBuilder.append(
                    "       ").append(textValues[55
                    + (playerOnLeft ? 0 : 56)]).append("");
            rowLabels[1] = textBuilder.toString();
            drawEntry(graphics, glyph, null);
        }
    }

    /**
     * Row heights in pixels: 12 by default, 13 for base rows, 14 for totals and 6 for spacers,
     * plus 3 for percentage rows.
     */
    private static int rowHeight(int i) {
        if (screenState == 14 && !playerOnLeft) {
            i += 56;
        }
        int height = 12;
        byte flags;
        int kind = (flags = textFlags[i]) & 7;
        boolean isBonus = (flags & 8) != 0;
        if (kind == 1) {
            height++;
        } else if (kind == 4) {
            height += 2;
        } else if (kind == 6) {
            height -= 6;
        }
        if (isBonus) {
            height += 3;
        }
        return height;
    }

    /**
     * Switches to text-list mode over textCount rows. lastIndex becomes the scroll range in
     * pixels, the total height minus the panel plus a 6 px margin, or 0 when the text fits: 200 px
     * in a 137 px panel gives 69.
     */
    private static void setListBounds(int top, int bottom) {
        panelTop = top >= 0 ? top : 11;
        panelHeight = bottom >= 0 ? bottom : 148 - panelTop;
        listMode = true;
        cursor = 0;
        scrollPos = 0;
        lastIndex = -panelHeight;
        pageSize = panelHeight;
        scrollMargin = panelHeight;
        for (int line = 0; line < textCount; line++) {
            lastIndex += rowHeight(line);
        }
        if (lastIndex > -3) {
            lastIndex += 6;
        } else {
            lastIndex = 0;
        }
        visibleCount = lastIndex + 1;
    }

    /**
     * Finds the first row at the scroll position by adding row heights. It then draws rows from
     * that offset until the panel is full. Short texts of up to three rows are centered 60 px
     * lower.
     */
    private void drawTextList(Graphics graphics) {
        curRow = 1;
        int i = 0;
        while (curRow < cursor) {
            curRow += rowHeight(i);
            i++;
        }
        beginList(graphics, panelTop, panelHeight);
        rowY = listTop + 1;
        if (curRow > cursor) {
            rowY += curRow - cursor;
            if (cursor > 1) {
                i--;
                rowY -= rowHeight(i);
            }
        }
        if (textCount <= 3 && screenState != 9 && screenState != 14) {
            rowY += 60;
        }
        for (; rowY < listTop + visibleRows && i < textCount; i++) {
            drawRow(graphics, i);
            int h = rowHeight(i);
            rowY += h;
        }
        drawScrollBar(graphics);
    }
}
