package unnamed;

/**
 * A sprite with game state: the common base of the player (PlayerState) and of the enemies and
 * effects (Actor2). Also holds the per-role animation cache and the projectile templates.
 */
public class SpriteData
extends Actor
{
  /**
   * Animation data per role id 0..57, filled on demand with new RoleAnimation(id); the game
   * clears it (except entry 39) when it changes scene.
   */
  public static RoleAnimation roleCache[]=new RoleAnimation[58];

  /**
   * Projectile/skill templates per sprite id: templates[spriteId][row][col], rows read by the
   * game's action code (createEntity, the skill and projectile updates). Columns: [0] most
   * slots live at once, [1] [2] step x/y, [4] range, [6] length of the frame buffer
   * (actionFrames[row]), [8] next row, [9] [10] chain ids. No resource holds them: every sprite
   * id has no rows, except the player's (sprite id 0), which has ten rows of zeros because
   * createEntity reads row 1 column 6 for its ten frame buffers.
   */
  public static short templates[][][]=new short[58][][];

  static
  {
    for(int i=0; i<templates.length; ++i)
      templates[i]=new short[0][];
    templates[0]=new short[10][11];
  }

  /** Level: [0] current, [1] cap, [2] before the last level-up, [3] saved. */
  public int levels[]=new int[4];
  /** Hit points: [0] current, [1] max, [2] max before the last level-up. */
  public int hp[]=new int[3];
  /** Magic points: [0] current, [1] max, [2] max before the last level-up. */
  public int mp[]=new int[3];
  /** Attack: [0] value, [1] base, [2] before the last level-up. */
  public int attack[]=new int[3];
  /** Defense: [0] player value, [1] entity value, [2] before the last level-up. */
  public int defense[]=new int[3];
  /** Experience: [0] current, [1] needed for the next level (player) or reward (others). */
  public int exp[]=new int[2];

  /** State flags; indices 1, 4..6 (jump states) and 9..19 are used. */
  public boolean keyStates[]=new boolean[20];
  /** Per-sprite counters: [0] set to 2 on revive, [5] [6] cycling effect slot, [4] [7] [9] combat. */
  public short statusTimers[]=new short[10];
  /** Projectile/skill slot records [action][slot][16], [0] is the active flag; sized per template. */
  public short actionFrames[][][]=null;
  /** Count of active slots per action. */
  public byte stateBytes[]=new byte[0];
  /** Minion groups. */
  public SpriteData subSprites[][]=null;
  /** AI action state pair, pushed with Utils.pushInt. */
  public int actions[]=new int[2];
  /** Indices of the attack boxes active in the current frame, 1000 = unused (short[]: filled by Utils.findMatches). */
  public short hitCells[]={ 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };

  /** Equipped weapon slot (row of the role data; changeRole(stance)). */
  public byte stance=0;
  /** Weapon rank, 4 is the top. */
  public byte weaponRank=0;
  /** Weapon +N level. */
  public byte enchantLevel=0;

  /** Current vertical motion offset; its sign picks up or down. */
  public int currentTile=0;
  /** Target y of the vertical step. */
  public int y2=0;
  /** Set of the running motion sequence (table[y3]). */
  public int y3=0;
  /** Running motion sequence (table[y3][scene]). */
  public int scene=0;
  /** Position in the running motion sequence. */
  public int jumpFrame=0;
  /** A motion sequence is running. */
  public boolean jumping=false;

  /** Frame the script waits on, -1 none. */
  public byte currentFrame=-1;
  /** Script countdown. */
  public int delay=0;
  /** Script direction operand ([0]); int[]: MU.7 stores randomSigned and getScaledSpeed results uncast. */
  public int dirs[]=new int[1];
  /** Script cursor, -1 = finished. */
  public int scriptPos=0;
  /** Script table id. */
  public int tableId=0;
  /** Path: [0] x0, [1] y0, [2] x1, [3] y1, filled by setBox. */
  public int pathX[]=new int[4];
  /** Horizontal clamp: [0] min x, [2] span. */
  public int targetY2[]=new int[4];
  /** Path wait: 0 = move, -1 = stopped. */
  public int moveWait=0;
  public boolean effectPending=false;
  public boolean hidden=false;
  public boolean dead2=false;
  public boolean facingRight=false;
  /** [7] = hit kind 0/1/2. */
  public int hitInfo[]=new int[8];
  /** 0/1 for role 30. */
  public int actionState=0;
  public boolean collidable=false;
  /** [0] compared with 9, 10, 11. */
  public int stateCodes[]=new int[1];
  /** [0] compared with 11, 12. */
  public int subtype[]=new int[1];
  /** Item id 73..89 of a pickup. */
  public int tileRow=0;

  public boolean flags[]=null;
  public String names[]=null;

  /** Places the sprite at (x, y). */
  public static void setPosition(SpriteData s, int x, int y)
  {
    s.x=x;
    s.y=y;
  }

  /** Fills box[0..3] with a, b, c, d (x, y, width, height). */
  public static void setBox(int box[], int a, int b, int c, int d)
  {
    box[0]=a;
    box[1]=b;
    box[2]=c;
    box[3]=d;
  }

  /** Sets a new sprite's state to s. */
  public static void initState(SpriteData sprite, byte s)
  {
    sprite.state=s;
  }

  /**
   * Starts the vertical motion sequence table[set][seq] at index start; each tick the game adds
   * its next offset to y.
   */
  public void startMotion(short table[][][], int set, int seq, int start)
  {
    y3=set;
    scene=seq;
    jumpFrame=start;
    jumping=true;
  }
}
