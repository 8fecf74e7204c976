/*
 * Keeps one byte array per record store name: write creates the store when needed and adds or
 * replaces record 1, and read returns record 1, or null when the store is missing, empty or any
 * call throws.
 */
import javax.microedition.rms.RecordStore;

/**
 * Keeps one record per name in the RecordStore of that name.
 */
public final class Storage {
    public static byte[] read(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store's first added record gets id 1, which read and later writes rely on.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
