package unnamed;

import java.io.InputStream;

/**
 * The animation data of one role, loaded from /data/role/role_&lt;id&gt;.mid (the role's images are
 * the separate files /data/role/image_&lt;id&gt;.mid). The file holds seven tables one after the
 * other, all numbers big-endian shorts:
 * <pre>
 * dimensions  Utils.readShortArray3: count of animations; per animation the count of steps;
 *             per step its length (at least 4), then the values
 * frames      Utils.readShortCube: count of frames, 4; per frame the count of parts, then 4
 *             values per part
 * modules     Utils.readShortMatrix: count of rows, 5; then 5 values per row
 * frameBoxes  Utils.readShortMatrix, 5 columns
 * offsets     Utils.readShortMatrix, 5 columns
 * anchors     Utils.readShortMatrix, 5 columns
 * hitBoxes    Utils.readShortMatrix, 5 columns
 * </pre>
 * A missing file leaves every table null.
 */
public class RoleAnimation
{
  /**
   * Animation steps [anim][step]: [0] ticks (&gt; 0) or an event code (&lt;= 0), [1] frame id,
   * [2] x step, [3] hold count.
   */
  public short animations[][][];
  /** Parts of each frame [frameId][part]: [0] module, [1] dx, [2] dy, [3] transform 0..7. */
  public short frames[][][];
  /** Image regions [module]: [0] image slot, [1] x, [2] y, [3] width, [4] height. */
  public short modules[][];
  /**
   * Body box per frame [row]: [0] frame id (the key a sprite's frameIndex[0] is looked up by),
   * [1] x offset, [2] y offset, [3] width, [4] height.
   */
  public short frameBoxes[][];
  /** Attack boxes of attack mode 0, rows as frameBoxes. */
  public short offsets[][];
  /** Attack boxes of attack modes 1 to 5, rows as frameBoxes. */
  public short anchors[][];
  /** The player's attack boxes, rows as frameBoxes. */
  public short hitBoxes[][];

  public RoleAnimation(int roleId)
  {
    InputStream in=Utils.openResource("/data/role/role_"+roleId+".mid");
    animations=Utils.readShortArray3(in);
    frames=Utils.readShortCube(in);
    modules=Utils.readShortMatrix(in);
    frameBoxes=Utils.readShortMatrix(in);
    offsets=Utils.readShortMatrix(in);
    anchors=Utils.readShortMatrix(in);
    hitBoxes=Utils.readShortMatrix(in);
    try
    {
      if(in!=null)
        in.close();
    } catch(Exception e)
    {
    }
  }
}
