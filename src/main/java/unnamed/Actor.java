/*
 * Mutable per-object game state held in public fields that other classes read and write directly.
 * The collision code builds the actor's box from roleId, frameIndex[0], facing, x and y, and
 * nudges x and y to push the actor out of blocking tiles.
 */
package unnamed;

public class Actor
{
  public boolean active=false;

  public boolean dead = false;
  public int roleId = 0;
  public int spriteId = 0;
  public byte state = 0;
  public int sizes[] = new int[] { 4, 4 };
  public int animIndex = -1;
  public int lastAnim = -1;
  public int animTime = 0;
  public short position[] = new short[] { 0, 0 };
  /**
   * Element 0 picks the row of the role's frameBoxes, and -1 yields an empty box.
   */
  public int frameIndex[] = new int[]{ 0, 0 };
  public short velocity[] = new short[]{ 0, 0 };
  public boolean animDone = false;
  public byte animIds[]=new byte[2];
  public int stepIndex = 0;
  public byte stepTick = 0;
  public byte wallFlags[]=new byte[]{ 0, 0 };
  public boolean blocked = false;
  public boolean paused = false;
  public int prevIndex = -1;
  public int[] history = new int[2];
  public int x, y;
  public int targetX, targetY;
  /**
   * With 1 the box extends to the right of x; any other value mirrors it to the left.
   */
  public byte facing=1;
  public short moveDirections=0;
  public short jumpSpeed=0;

  public int boxes[][]=null;

  public byte lastDirection=-1;
  public byte specialType=-1;
  public byte wallDirection=-1;
  public byte roleSpecialLevel=-1;
  public byte specialLevel=-1;

  public boolean hit=false;
  public int damage=0;

  public byte scriptIds[]=new byte[]{-1,-1};
  public int score=0;

  public byte health=0;

  public boolean dying=false;

  public boolean invulnerable=false;
}
