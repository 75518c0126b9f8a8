package unnamed;

public final class PlayerState
extends SpriteData
{
  /**
   * Starts at zero for both slots.
   */
  public int money[]={ 0, 0 };

  /** Set to 0, 2 and 0 when a saved game is loaded; read nowhere else. */
  public int animState=0;
  public int animStep=0;
  public int poseFrame=0;
  /** Set when a jump attack is started. */
  public boolean attackQueued=false;
  /** [1] set to 6 when the player is created. */
  public int attributes[]=new int[2];
  public int comboCount=0;
  /** [1] set to 0 when the player is created. */
  public int counters[]=new int[2];
  /** [0] drawn as digits on the status panel. */
  public int gold[]=new int[2];
  /** Skill level giving the template row (level-1 + block*5); 0 or less counts as 1. */
  public int level=1;
  /** Row of ledgeBonus[1] (weaponTier-1) in the shop price. */
  public int weaponTier=1;

  public PlayerState()
  {
  }
}
