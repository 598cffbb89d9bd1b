/*
 * Keeps byte records in RMS record stores, one store per slot, named with the slot number appended
 * to a fixed prefix. Each call opens the store, does one operation and closes it again. Exceptions
 * are swallowed, so failures come back as false from hasRecords and writeRecord, null from
 * readRecord, or nothing at all from deleteStore.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private static String storeName(int slot) {
        return "ghero5" + "_" + String.valueOf(slot);
    }

    public static void deleteStore(int slot) {
        try {
            RecordStore.deleteRecordStore(storeName(slot));
        } catch (Exception ignored) {
        }
    }

    public static boolean hasRecords(int slot) {
        RecordStore rs = null;
        int count = 0;
        try {
            rs = RecordStore.openRecordStore(storeName(slot), false);
            count = rs.getNumRecords();
        } catch (Exception ignored) {
        }
        closeStore(rs);
        return count != 0;
    }

    public static byte[] readRecord(int slot, int recordId) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(storeName(slot), false);
            data = rs.getRecord(recordId);
        } catch (Exception ignored) {
        }
        closeStore(rs);
        return data;
    }

    /**
     * Opens the slot's store, creating it if the plain open fails, and overwrites recordId. If
     * that id does not exist, the data is added as a new record whose id the store assigns, not
     * necessarily recordId. Returns true once either write succeeds.
     */
    public static boolean writeRecord(int slot, int recordId, byte[] data) {
        boolean success = false;
        RecordStore rs = null;
        String name = storeName(slot);
        try {
            try {
                try {
                    rs = RecordStore.openRecordStore(name, false);
                } catch (Exception ignored) {
                    closeStore(null);
                    rs = RecordStore.openRecordStore(name, true);
                }
                rs.setRecord(recordId, data, 0, data.length);
                success = true;
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
                success = true;
            }
        } catch (Exception ignored) {
        }
        closeStore(rs);
        return success;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }
}
