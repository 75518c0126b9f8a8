package unnamed;

/**
 * An enemy, boss or effect sprite (every entity type but the player).
 */
public class Actor2
extends SpriteData
{
  /** Box relative to the sprite: dx, dy, width, height. */
  public int viewBox[]=new int[4];
  /** Hit box relative to the sprite: dx, dy, width, height. */
  public int hitBox[]=new int[4];
  /** Sub-enemies. */
  public Actor2 children[]=new Actor2[0];
  public boolean boss=false;
  /** Grid cell. */
  public int tileX=0;
  public int tileY=0;
  public boolean summoned=false;
  public boolean alive=false;
  public SpriteData hero=null;
  public boolean ready=true;
  /** [0] -1 end marker, 1..3 phase. */
  public int steps[]=new int[1];
  public boolean targeted=false;
}
