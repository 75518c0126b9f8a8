package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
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
  public void recordRoundTripThroughTheStoreManager()
  {
    RecordStoreManager store=new RecordStoreManager("storage_test");
    assertEquals(0, store.getRecordCount());
    store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
    assertEquals(1, store.getRecordCount());
    store.setRecord(1, new byte[] { 9, 8, 7, 6 }, 0, 4);
    store.closeStore();

    RecordStoreManager again=new RecordStoreManager("storage_test");
    assertEquals(1, again.getRecordCount());
    assertArrayEquals(new byte[] { 9, 8, 7, 6 }, again.getRecord(1));
    again.closeStore();
  }

  @Test
  public void volumeIsClampedSavedAndReadBack() throws Exception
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

    MediaPlayerHelper.adjustVolume((byte)1, true);
    MediaPlayerHelper.adjustVolume((byte)1, true);
    MediaPlayerHelper.adjustVolume((byte)1, true);
    MediaPlayerHelper.saveState();
    RecordStore saved=RecordStore.openRecordStore("media_state", false);
    assertEquals(1, saved.getNumRecords());
    assertEquals(3, saved.enumerateRecords(null, null, false).nextRecord()[1]);
    saved.closeRecordStore();

    // Unsaved changes are replaced by the saved setting when the helper is created again.
    MediaPlayerHelper.adjustVolume((byte)1, false);
    new MediaPlayerHelper();
    assertEquals(3, MediaPlayerHelper.getVolume((byte)1));
  }
}
