/*
 * Stores small int arrays in MIDP record stores, keeping one store open at a time and encoding
 * each int as a fixed run of base-128 bytes. Every public method first calls openStore, which
 * reuses the open store when the name matches case-insensitively and otherwise closes it and opens
 * or creates the named one; failures are printed and leave null, which callers skip. Each int
 * array occupies one record, addressed by RMS ids from 1.
 */
package game.alchemistStone;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {

    private RecordStore store;
    private String storeName;
    /**
     * Five base-128 digits give each value 5 bytes, enough for any non-negative int.
     */
    private int base;
    private int digitCount;

    RecordStoreHelper() {
        storeName = "";
        base = 128;
        digitCount = 5;
    }

    /**
     * Returns the cached store for the same name; callers must assign the result to store, as a
     * new open here does not set that field.
     */
    private RecordStore openStore(String name) {
        if (name.equalsIgnoreCase(storeName)) {
            return store;
        }
        closeStore();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            storeName = name;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return rs;
    }

    public final void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        // Clearing the name makes the next openStore reopen.
        storeName = "";
    }

    public final boolean hasRecords(String name) {
        store = openStore(name);
        try {
            if (store != null && store.getNumRecords() > 0) {
                return true;
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds a value from digitCount least-significant-first digits at offset, e.g. bytes 44, 2,
     * 0, 0, 0 give 44 + 2*128 = 300.
     */
    private int decodeValue(byte[] data, int offset) {
        int result = 0;
        int multiplier = 1;
        for (int i = 0; i < digitCount; i++) {
            result += data[offset + i] * multiplier;
            multiplier *= base;
        }
        return result;
    }

    public final void saveValues(String name, int index, int[] values) {
        store = openStore(name);
        if (store != null) {
            try {
                byte[] buffer = new byte[values.length * digitCount];

                for (int i = 0; i < values.length; i++) {
                    // Each value becomes digitCount base-`base` digits, least significant first
                    int value = values[i];
                    byte[] decoded = new byte[digitCount];

                    for (int j = 0; j < digitCount; j++) {
                        decoded[j] = (byte) (value % base);
                        value /= base;
                    }

                    for (int k = 0; k < decoded.length; k++) {
                        buffer[i * digitCount + k] = decoded[k];
                    }
                }

                // An id within the current count is overwritten; otherwise the record is appended,
                // which lands on index only when ids are written in order without gaps.
                if (store.getNumRecords() >= index) {
                    store.setRecord(index, buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveAll(String name, Vector stats) {
        store = openStore(name);
        if (store != null) {
            for (int i = 0; i < stats.size(); i++) {
                int[] entry = (int[]) stats.elementAt(i);
                // The i-th array goes to record id i + 1.
                saveValues(name, i + 1, entry);
            }
        }
    }

    /**
     * Reads the first two values from record id stage; on failure the exception is printed and
     * unread entries stay 0.
     */
    public final int[] loadValues(String name, int stage, int level) {
        store = openStore(name);
        int[] result = new int[2];

        try {
            if (store != null) {
                for (int i = 0; i < result.length; i++) {
                    byte[] data = store.getRecord(stage);
                    result[i] = decodeValue(data, digitCount * i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one two-value row per record in id order, or null when the store cannot be opened; a
     * read failure leaves later rows as zeros.
     */
    public final int[][] loadGrid(String name, int level) {
        store = openStore(name);
        int[][] values = null;

        if (store != null) {
            try {
                int count = store.getNumRecords();
                System.out.println(new StringBuffer("rs的大小是:").append(count).toString());
                values = new int[count][2];

                for (int i = 0; i < values.length; i++) {
                    for (int j = 0; j < values[i].length; j++) {
                        byte[] data = store.getRecord(i + 1);
                        values[i][j] = decodeValue(data, digitCount * j);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
