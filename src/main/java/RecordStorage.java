/*
 * Saves and loads byte records in the MIDP record store named by storeName. Each call opens the
 * store, works on one record ID and closes the store again, so no store stays open between calls.
 * Record IDs count from 1, and the load calls return null for a missing store or ID instead of
 * throwing.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    public String storeName;

    private RecordStore store;

    public RecordStorage(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Overwrites record recordId when it lies within the current record count and otherwise
     * appends. With two records, saveRecord(2, d) replaces record 2, while saveRecord(5, d) adds a
     * new record whose ID the store chooses. The result only reports whether the store opened,
     * since write errors are caught.
     */
    public final boolean saveRecord(int recordId, byte[] data) {
        // Cleared so that a failed open sees null instead of a store closed by an earlier call.
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreException e) {
        }
        if (this.store == null) {
            return false;
        }
        try {
            if (recordId <= this.store.getNumRecords()) {
                for (int id = 1; id <= this.store.getNumRecords(); ++id) {
                    if (id == recordId) {
                        this.store.setRecord(id, data, 0, data.length);
                    }
                }
            } else {
                this.store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns the record's bytes as a String in the platform's default encoding, or null when the
     * store or record is absent; a recordId past the record count leaves the loop empty.
     */
    public final String loadString(int recordId) {
        boolean found = false;
        String result = "";
        try {
            this.store = RecordStore.openRecordStore(this.storeName, false);
        } catch (RecordStoreException e) {
        }
        if (this.store == null) {
            return null;
        }
        byte[] record = null;
        try {
            for (int id = recordId; id <= this.store.getNumRecords(); ++id) {
                if (id == recordId) {
                    if ((record = this.store.getRecord(id)) != null) {
                        result = new String(record, 0, record.length);
                        found = true;
                    } else {
                        found = false;
                    }
                }
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            this.store = null;
        } finally {
            this.store = null;
        }
        if (found) {
            return result;
        }
        return null;
    }

    /**
     * Uses the same lookup as loadString but returns the raw bytes; IDs below 1 or above the
     * record count give null.
     */
    public final byte[] loadRecord(int recordId) {
        boolean found = false;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, false);
        } catch (RecordStoreException e) {
        }
        if (this.store == null) {
            return null;
        }
        byte[] record = null;
        try {
            for (int id = 1; id <= this.store.getNumRecords(); ++id) {
                if (id == recordId) {
                    record = this.store.getRecord(id);
                    found = true;
                }
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        if (found) {
            return record;
        }
        return null;
    }

    /**
     * Removes the store named "bowling" whatever storeName an instance holds; any failure, such as
     * there being no such store, is ignored.
     */
    public static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("bowling");
        } catch (Exception e) {
        }
    }
}
