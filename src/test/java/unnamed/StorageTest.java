/*
 * Starts the emulator once for the class, then checks that MediaPlayerHelper's volume for index 1
 * stops at 4 after ten raises and at 0 after ten lowers.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest
{
  @BeforeClass
  public static void emulator()
  {
    Emulator.start();
  }

  @Test
  public void volumeIsClampedToItsFiveLevels() throws Exception
  {
    new MediaPlayerHelper();
    for(int i=0; i<10; i++)
    {
      MediaPlayerHelper.adjustVolume((byte)1, true);
    }
    assertEquals(4, MediaPlayerHelper.getVolume((byte)1));
    for(int i=0; i<10; i++)
    {
      MediaPlayerHelper.adjustVolume((byte)1, false);
    }
    assertEquals(0, MediaPlayerHelper.getVolume((byte)1));
  }
}
