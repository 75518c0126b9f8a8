/*
 * Wraps one named record store that stays open between calls. Each public method goes through
 * runStoreOp with an operation code: 0 counts, 1 adds, 2 deletes, 3 reads, 4 overwrites, 6 closes,
 * and 7 closes and deletes. Failures are swallowed, leaving null or the previous count.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager
{
  private String storeName;
  private RecordStore store;
  private int recordCount;

  public RecordStoreManager(String storeName)
  {
    this.storeName=storeName;
    // Code 99 matches no case, so construction only opens the store, creating it if absent.
    runStoreOp(0, null, 0, 0, 99);
  }

  public final int getRecordCount()
  {
    runStoreOp(0, null, 0, 0, 0);
    return recordCount;
  }

  public final void addRecord(byte data[], int offset, int length)
  {
    runStoreOp(0, data, 0, length, 1);
  }

  public final void setRecord(int index, byte data[], int offset, int length)
  {
    runStoreOp(1, data, 0, length, 4);
  }

  public final byte[] getRecord(int index)
  {
    return runStoreOp(1, null, 0, 0, 3);
  }

  public final void closeStore()
  {
    runStoreOp(0, null, 0, 0, 6);
  }

  private byte[] runStoreOp(int index, byte data[],
                          int offset, int length, int op)
  {
    try
    {
      // The close codes return before the open step, so closing never creates the store.
      if(op==7
        ||op==6)
      {
        if(store!=null)
        {
          store.closeRecordStore();
          store=null;
        }
        if(op==7)
        {
          RecordStore.deleteRecordStore(storeName);
        }
        return null;
      }
      // Any other code reopens the store lazily after a close.
      if(store==null)
      {
        store=RecordStore.openRecordStore
            (storeName, true); //Create an empty store if needed.
      }

      switch(op)
      {
        case 3:
          return store.getRecord(index);
        case 4:
          store.setRecord(index, data, offset, length);
          break;
        case 1:
          store.addRecord(data, offset, length);
          break;
        case 2:
          store.deleteRecord(index);
          break;
        case 0:
          recordCount=store.getNumRecords();

          break;
      }
    } catch(Exception e)
    {
    }
    return null;
  }
}
