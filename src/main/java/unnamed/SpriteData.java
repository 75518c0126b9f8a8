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
   * id has no rows, except the player's (sprite id 0): its weapon skill and magic read row
   * level - 1 + block * 5 (three blocks of five skill levels, activateEffects), and
   * createEntity sizes its ten frame buffers from row 1 column 6, which changeRole reads slot 0
   * of; every row allows one slot, which ends with its animation (no next row: -1).
   */
  public static short templates[][][]=new short[58][][];

  static
  {
    for(int i=0; i<templates.length; ++i)
      templates[i]=new short[0][];
    templates[0]=new short[15][11];
    for(int i=0; i<templates[0].length; ++i)
    {
      templates[0][i][0]=1;
      templates[0][i][6]=1;
      templates[0][i][8]=-1;
    }
  }

  /**
   * Level: [0] current, [1] cap, [2] before the last level-up, [3] saved. Nothing sets or saves
   * the cap, so it is the start value: 999 leaves every level the code uses
   * (challenge levels up to 60, bosses up to 150) reachable; with 0 no experience would count
   * (addExperience).
   */
  public int levels[]={ 0, 999, 0, 0 };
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
  public boolean stateFlags[]=new boolean[20];
  /** Per-sprite counters: [0] set to 2 on revive, [5] [6] cycling effect slot, [4] [7] [9] combat. */
  public short statusTimers[]=new short[10];
  /** Projectile/skill slot records [action][slot][16], [0] is the active flag; sized per template. */
  public short actionFrames[][][]=null;
  /** Count of active slots per action. */
  public byte stateBytes[]=new byte[0];
  /** Minion groups. */
  public SpriteData subSprites[][]=null;
  /**
   * AI action state pair, pushed with Utils.pushInt. A unit starts in action 5, as updateActor
   * restarts a respawned enemy (action 5, dead cleared): it waits, or walks its path, until the
   * player is in its viewBox. Only that action reads a boss's viewBox, plays the boss music and
   * starts the kill timer (its dead flag); from action 0 a boss would fight at once with none of
   * them.
   */
  public int actions[]={ 5, 0 };
  /** Indices of the attack boxes active in the current frame, 1000 = unused (short[]: filled by Utils.findMatches). */
  public short hitCells[]={ 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };

  /** Equipped weapon slot (row of the role data; changeRole(stance)). */
  public byte stance=0;
  /** Weapon rank, 4 is the top. */
  public byte weaponRank=0;
  /** Weapon +N level. */
  public byte enchantLevel=0;

  /** Current vertical motion offset; its sign picks up or down. */
  public int motionOffset=0;
  /** Target y of the vertical step. */
  public int motionTargetY=0;
  /** Set of the running motion sequence (table[motionSet]). */
  public int motionSet=0;
  /** Running motion sequence (table[motionSet][scene]). */
  public int motionSequence=0;
  /** Position in the running motion sequence. */
  public int jumpFrame=0;
  /** A motion sequence is running. */
  public boolean jumping=false;

  /** Script countdown. */
  public int delay=0;
  /**
   * Script cursor of stepScript, -1 = finished; setAction sets it with the new action. The
   * script table is the sprite id (spriteId).
   */
  public int scriptPos=0;
  /** Path: [0] x0, [1] y0, [2] x1, [3] y1, filled by setBox. */
  public int path[]=new int[4];
  /**
   * Absolute box the sprite stays in: [0] x, [1] top y, [2] width, [3] height (the path
   * movement in updateActor clamps to all of it; drops use only [0] and [2]); filled by setBox.
   */
  public int moveBounds[]=new int[4];
  /**
   * Path wait: 0 = follow path at sizes[0] per tick (updateActor), -1 = stopped or arrived. The
   * script's -5 opcode (stepScript) starts a path with 0 and its -23 waits for -1.
   */
  public int moveWait=0;
  /**
   * The action's effect slots are to be filled (activateEffects reads and clears it; the script's
   * -43 and -10 opcodes (stepScript) and the hurt reactions in triggerSkillEffects set it).
   */
  public boolean effectPending=false;
  public boolean hidden=false;
  /**
   * Present in the field: drawn (renderUnits, drawScene) and open to hits (resolveAction). Starts
   * true; a kill clears it (triggerSkillEffects, and populateMonsterGroup once the drops are out),
   * the spawn effect (role 28, action 65) sets it again (executeOp).
   */
  public boolean inPlay=true;
  /** [7] = hit kind 0/1/2. */
  public int hitInfo[]=new int[8];
  /** 0/1 for role 30. */
  public int actionState=0;
  /** [0] compared with 9, 10, 11. */
  public int stateCodes[]=new int[1];
  /** [0] compared with 11, 12. */
  public int subtype[]=new int[1];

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
    motionSet=set;
    motionSequence=seq;
    jumpFrame=start;
    jumping=true;
  }
}
