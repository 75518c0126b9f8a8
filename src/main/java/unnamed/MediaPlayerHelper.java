/*
 * Plays bundled audio through the mobile media API and keeps one volume setting in a record store
 * so it survives restarts. The constructor loads row 0 of mediaConfig from the store, or seeds the
 * store with it, and saveState writes that row back. startPlayer turns the setting into a
 * percentage through volumeLevels. muteVolume, restoreVolume and adjustVolume only change the
 * stored setting, so they take effect on the next started player. Record store and player failures
 * are swallowed everywhere except closePlayer.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MediaPlayerHelper
{
  /**
  Volume levels in percent, indexed by the volume setting.
  */
  private static byte volumeLevels[]=
  {
    0, 20, 40, 80, 100
  };

  //The media volume configuration.
  //Index 1 of each row holds the volume setting:
  //row 0 the current one (saved to the record store),
  //row 1 the maximum, row 2 the one to restore.
  private static byte mediaConfig[][]=
  {
    { 2,
      2,
      0,
      0
    },
     {
      (byte)(volumeLevels.length-1),
            (byte)(volumeLevels.length-1),
      1,
      2
    },
    {   2,
      2,
      0,
      0
    }
  };

  private static final String mimeTypes[]=
  {
    "audio/x-tone-seq",
    "audio/midi",
    "audio/x-wav"
  };

  private static String storeName="media_state";

  /**
   * Replaced by each startPlayer call that reaches the volume step, and null if that player
   * offered no volume control.
   */
  private static Object lastVolumeControl=null;

  public MediaPlayerHelper()
  {
    try
    {
      RecordStore recordStore=RecordStore.openRecordStore
                                (storeName, true);
      RecordEnumeration re=recordStore.enumerateRecords(null, null, false);
      int n=recordStore.getNumRecords();
      if(n==0)
      {
        // On first run the default row is stored as the store's only record.
        recordStore.addRecord(mediaConfig[0], 0, mediaConfig[0].length);
      } else
      {
        re=recordStore.enumerateRecords(null, null, false);
        re.reset();
        // Copies the first enumerated record over the defaults in row 0.
        recordStore.getRecord(re.nextRecordId(), mediaConfig[0], 0);
      }
      recordStore.closeRecordStore();
      re.destroy();
    } catch(Exception e)
    {
    }
  }

  public static Object createPlayer(String name, int mediaType)
  {
    try
    {
      if(!isClassAvailable("javax.microedition.media.Player"))
        return null;
      // The resource is loaded from the classpath through String's class. Null is returned if the
      // media API is absent or the player cannot be created.
      return Manager.createPlayer("".getClass().getResourceAsStream
        (name), mimeTypes[1]);
    } catch(Exception e)
    {
    }
    return null;
  }

  public static void startPlayer(Object player, int mediaType, int natMaxVolume, int loopCount, int startSeq)
  {
    if(player==null)
      return;

    try
    {
      // Setting 0 means muted: the player is then neither prefetched nor started.
      if(mediaConfig[0][1]==0
         ||!isClassAvailable("javax.microedition.media.Player"))
        return;

      ((Player)player).prefetch();
      if(((Player)player).getState()==Player.PREFETCHED)
      {
        ((Player)player).setLoopCount(loopCount);
        ((Player)player).setMediaTime(0);
        // The setting indexes volumeLevels, so setting 2 gives setLevel(40).
        byte volume=volumeLevels[mediaConfig[0][1]];
        if(isClassAvailable("javax.microedition.media.control.VolumeControl"))
        {
          // The short name, which the media API looks up in javax.microedition.media.control:
          // the host's MIDI player (MicroEmulator) knows no other form.
          lastVolumeControl=((Player)player).getControl
            ("VolumeControl");
          if(lastVolumeControl!=null)
            ((VolumeControl)lastVolumeControl).setLevel(volume);
        }
        ((Player)player).start();
      }
    } catch(Exception e)
    {
    }
  }

  /**
   * Remembers the current setting in row 2 so restoreVolume can bring it back.
   */
  public static void muteVolume(int mediaType)
  {
    mediaConfig[2][1]=mediaConfig[0][1];
    mediaConfig[0][1]=0;
  }

  public static void restoreVolume(int mediaType)
  {
    mediaConfig[0][1]=
      mediaConfig[2][1];
  }

  /**
   * Unlike the other player methods, exceptions from deallocate or close reach the caller.
   */
  public static void closePlayer(Object player, int mediaType)
  {
    if(player==null||!isClassAvailable("javax.microedition.media.Player"))
      return;

    ((Player)player).deallocate();
    ((Player)player).close();
  }

  public static void saveState()
  {
    try
    {
      RecordStore recordStore=RecordStore.openRecordStore
        (storeName, true);
      int n=recordStore.getNumRecords();

      if(n==0)
      {
        // An empty store first gets a placeholder record, so setRecord below has an id to
        // overwrite with the full row.
        recordStore.addRecord(mediaConfig[0], 0, 1);
      }

      RecordEnumeration re=recordStore.enumerateRecords(
        null, null, false);
      re.reset();
      recordStore.setRecord(re.nextRecordId(),
        mediaConfig[0], 0, mediaConfig[0].length);

      recordStore.closeRecordStore();
      re.destroy();
    } catch(Exception e)
    {
    }
  }

  private static boolean isClassAvailable(String className)
  {
    try
    {
      Class c;
      // These two names count as unavailable without any lookup. Other names are probed with
      // Class.forName, and a failed lookup returns false.
      if(className.equals("XMessage")
         ||className.equals("XConnection"))
        c=null;
      else
        c=Class.forName(className);
      return(c!=null);
    } catch(Exception e)
    {
    }
    return false;
  }

  public static byte getVolume(byte mediaType)
  {
    // Returns the setting index, not the percentage.
    return mediaConfig[0][1];
  }

  public static void adjustVolume(byte mediaType, boolean up)
  {
    if(up)
    {
      // The setting is clamped between 0 and row 1's maximum of 4: from 4, up gives 5 and is reset
      // to 4; from 0, down gives -1 and is reset to 0. Nothing is saved until saveState.
      if(++mediaConfig[0][1]>
         mediaConfig[1][1])
      {
        mediaConfig[0][1]=
          mediaConfig[1][1];
      }
    } else
    {
      if(--mediaConfig[0][1]<0)
      {
        mediaConfig[0][1]=0;
      }
    }
  }
}
