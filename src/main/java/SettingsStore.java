import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The RMS record store of one name, holding a list of strings, one record each, in order.
 */
public final class SettingsStore {

    private String name;

    public SettingsStore(String name) {
        this.name = name;
    }

    /**
     * Replaces what the store held with these strings.
     */
    public void save(String[] values) {
        // A failure leaves none or part of the values stored, and nothing is reported.
        try {
            try {
                // Deleted first so records start again at id 1 in the order given, which load
                // relies on.
                RecordStore.deleteRecordStore(name);
            }
            catch (RecordStoreException e) {
                // nothing was saved before
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < values.length; i++) {
                // UTF-8, so Cyrillic criteria come back intact.
                byte[] b = values[i].getBytes("UTF-8");
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns the saved strings in order; throws when nothing was saved.
     */
    public String[] load() throws Exception {
        // Without create, a store never saved makes this throw.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        String[] values = new String[rs.getNumRecords()];
        for (int i = 0; i < values.length; i++) {
            // Record ids start at 1 in a new store and follow the order of addRecord; an empty
            // record reads as null.
            byte[] b = rs.getRecord(i + 1);
            values[i] = b == null ? "" : new String(b, "UTF-8");
        }
        rs.closeRecordStore();
        return values;
    }
}
