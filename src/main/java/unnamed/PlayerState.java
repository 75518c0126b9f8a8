package unnamed;

public final class PlayerState
extends SpriteData
{
  /**
   * Starts at zero for both slots.
   */
  public int offsets[]={ 0, 0 };

  static
  {
    byte[] f={1,-1};
  }

  public PlayerState()
  {
    flags=flags;
    names=names;
  }
}
