/*
 * Holds the state of one game screen: a random source, camera and tile layers, arrays of actors
 * and heroes, scratch boxes for hit tests, fixed lookup tables, audio and menu helpers, and score
 * data. Most arrays here are only sized, or start with length zero, and this class does not fill
 * them. The constructor stores the renderer, sizes the box tables of three actors, loads an image
 * group and reads the action chain and tip resources. It then creates the static audio player if
 * needed and points the static battle stats at one of two speed tables, chosen by the audio mode.
 */
package unnamed;

import com.tencent.mbox.cp.PlayerInfo;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {

    public Random random = new Random();
    private GameMenuCanvas renderer;
    private Image[] logoImages = new Image[10];
    public int pageIndex = 0;
    private int[] counters = new int[]{0, 0, 0, 0, 0, 0};
    private boolean dirty = false;
    private boolean battleOver = false;
    public byte[] keyStates = new byte[5];
    public byte cursor2 = 0;
    public byte phase = 0;
    public byte[][][] animTimers = new byte[5][5][3];
    private int[] counters2 = new int[4];
    public PlayerState player;
    /**
     * Zero-length arrays, so any loop over them does nothing until a new array is assigned.
     */
    Actor2[] enemies = new Actor2[0];
    private Actor[] actors = new Actor[0];
    Actor cursor = new Actor();
    private Actor[] activeSprites = new Actor[0];
    private Actor[] cellsC = new Actor[0];
    private Actor[] cellsD = new Actor[0];
    /**
     * Fifteen rows of three slots each, all null at creation.
     */
    Actor[][] grid = new Actor[15][3];
    private Actor activeBoss;
    private Actor effects2 = new Actor();
    private SpriteData[] actors2 = new SpriteData[0];
    private SpriteData[] effects = new SpriteData[0];
    private SpriteData[] drops = new SpriteData[0];
    private Actor hudIcons = new Actor();
    private SpriteData[] bonusItems = new SpriteData[0];
    private Actor target = null;
    private short[][][] mapData;
    private short[][] groundTiles;
    private short[][] layerB;
    private short[][] frontTiles;
    private int[][] gridFlags2;
    private short[][] layerD;
    public int[] cameraPos = new int[2];
    /**
     * Static, so every instance shares this buffer and the one below.
     */
    private static int[] pairBuf = new int[2];
    private static int[] bounds = new int[4];
    private Image[][] frames = new Image[12][];
    private int animTick = 0;
    private MediaPlayerHelper menu = new MediaPlayerHelper();
    private Object[] musics = new Object[6];
    private int[] hitBox = new int[4];
    private int[] boxA = new int[4];
    private int[] boxB = new int[4];
    private int elapsed = 0;
    int[] gameState = new int[]{40, 33};
    private int lives = 0;
    public byte[] flags = new byte[2];
    private int[] anchorPos = new int[2];
    private int[] bounds2 = new int[4];
    private int[] delays = new int[4];
    private boolean drainMode = false;
    boolean eventActive = false;
    private boolean fromMonster = false;
    private int[] palette;
    private int cooldown = 0;
    private int cameraHeight = 80;
    private static int[] levelStart = new int[]{0, 0};
    private static byte mode = 0;
    private int lastValue = 0;
    private int heroLocked = 0;
    private int activeIndex = 0;
    public int selectedItem = -1;
    int[] comboIndices = {-1, -1, -1};
    int comboResult = -1;
    private int[] dirs = new int[4];
    private int combo = 0;
    private int[] flags2 = new int[21];
    Image[] images = new Image[300];
    private int[] tempMidiA;
    private int[] heights;
    /**
     * Twelve frame numbers, used in order as they stand.
     */
    private int[] frameSeq = new int[]{165, 156, 150, 162, 166, 157, 151, 163, 167, 158, 152, 164};
    private int pendingTicks = 0;
    private int leftShotCount = 0;
    private boolean locked = false;
    private short[] currentEntry;
    private int[] area = new int[4];
    /**
     * Thirty entries; values repeat, so several positions can map to the same result.
     */
    private int[] dropTable =
            new int[]{0, 1, 2, 3, 11, 7, 4, 5, 7, 3, 6, 1, 5, 2, 0, 4, 7, 8, 10, 10, 4, 9, 9, 2, 11, 11, 5, 8, 8, 6};
    /**
     * Two sets of five rows, and every row sums to 100. In the first set, row i splits 100 among
     * i+1 entries, so row 2 is 33, 33, 34. In the second set, each row shifts the split right by
     * leading zeros, ending with two halves of 50.
     */
    private byte[][][] spawnTable = new byte[][][]{
            {{100}, {50, 50}, {33, 33, 34}, {25, 25, 25, 25}, {20, 20, 20, 20, 20}},
            {{33, 33, 34}, {0, 33, 33, 34}, {0, 0, 33, 33, 34}, {0, 0, 0, 33, 33, 34}, {0, 0, 0, 0, 50, 50}}
    };
    private int lastDisplayedLevel = 0;
    private int baseY = 0;
    /**
     * Rows differ in length, from seven to twelve entries.
     */
    private byte[][] groups = new byte[][]{{10, 3, 21, 49, 50, 51, 52}, {15, 17, 24, 25, 26, 30, 33, 34, 35, 36, 37, 38},
            {20, 5, 53, 54, 55, 56, 18, 27, 28, 29}, {25, 20, 31, 39, 40, 41, 42, 43, 44}, {30, 23, 57, 58, 59, 60},
            {35, 32, 45, 46, 47, 48}, {40, 4, 61, 62, 63, 64}};
    private int[] mapIds = new int[]{60, 61, 62, 63};
    private int[] colors = new int[]{32, 42, 42, 31};
    private int[] bonuses = new int[4];
    private int[] enemyBoxBuf = new int[4];
    private int[] misses = new int[4];
    int[] choices = new int[2];
    private int fromX = -1;
    private int fromY = 0;
    private int[][] eventTable = new int[2][3];
    private int currentMusic = -1;
    private int savedDialogState = 0;
    private int moveTicks = 0;
    private int savedX;
    private int savedY;
    private short[][] frameData = null;
    private short[] currentFrame = null;
    private int[] comboIds = new int[]{6, 5, -1, 20, -1, 7, -1, -1, 6};
    private byte[] gridFlags = new byte[2];
    /**
     * Null until a constructor runs, then aliased to one of the static tables, so a write through
     * it changes that table itself.
     */
    public static int[][] battleStats = null;
    /**
     * The two tables differ only in rows 3 and 5, where the second column is 2 in A and 4 in B.
     */
    private static int[][]
            speedTableA = {{0, 2, 2, 0}, {1, 2, 2, 0}, {1, 1, 1, 0}, {1, 2, 4, 0}, {1, 2, 2, 0}, {1, 2, 4, 0}, {0, 2, 2, 0}},
            speedTableB = {{0, 2, 2, 0}, {1, 2, 2, 0}, {1, 1, 1, 0}, {1, 4, 4, 0}, {1, 2, 2, 0}, {1, 4, 4, 0}, {0, 2, 2, 0}};
    /**
     * Seven labels, the same count as the rows of each speed table.
     */
    private static String[] labels = new String[]{"01", "02", "06", "03", "10", "04", "03"};
    private static int sequence;
    private boolean bossTriggered = false;
    private byte curSlot = -1;
    /**
     * Static, so one player serves all instances.
     */
    private static AudioPlayer audio;
    private static int[] hiScores = new int[3];
    String playerName = "";
    public static int bestScore = 0;
    public static PlayerInfo[] players = null;
    public String infoText = null;
    private static String selectedUrl;
    public static int level = 0;
    private static Image[] buttonImages = new Image[6];
    private static Image[] bannerImages = new Image[2];
    private static Image[] buttons = new Image[6];
    public int progress = 1;
    public int bonus = 0;
    private boolean dataReady = false;

    public MathUtil(GameMenuCanvas renderer) {
        int[] zeros = {0, 0, 0};
        this.renderer = renderer;
        // Each row holds 12 ints, giving 20, 12 and 50 rows for these three actors.
        cursor.boxes = new int[20][12];
        effects2.boxes = new int[12][12];
        hudIcons.boxes = new int[50][12];
        loadImageGroup(0x24);
        // Stores into a field this class does not declare, so it comes from BaseCanvas.
        actionChainData = Utils.readByteArray3("/data/data/ActionChain.mid");
        tipData = Utils.readStringArray2("/data/data/allString_tips.mid");
        // Only the first construction creates the player, so later instances reuse it with the
        // first renderer's midlet.
        if (audio == null) {
            audio = new AudioPlayer(this.renderer.midlet);
        }
        // The stats table depends on the audio player's mode
        if (AudioPlayer.getMode() == 0) {
            // Assigns the array itself, not a copy.
            battleStats = speedTableA;
        } else {
            battleStats = speedTableB;
        }
    }

}
