package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for JAR resources, the record store, and string replacement.
 */
public final class Storage {
    /**
     * Table of values for the first quadrant of a sine wave (y = sin(x) * 10000; for
     * x = 0 to 90).
     */
    private static final int[] sineTable = {
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736,
        1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420,
        3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150,
        5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561,
        6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986,
        8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063,
        9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781,
        9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000
    };



    /**
     * Opens a resource file inside the JAR for input.
     * @param res Name of the resource file to open.
     * @return Returns a DataInputStream of a file included inside the JAR, or null if
     *  it could not be opened.
     */
    public static DataInputStream openResource(String res) {
        DataInputStream dis;
        try {
            // The lookup goes through String's class, so res is best given as an absolute path
            // starting with '/'.
            InputStream in = res.getClass().getResourceAsStream(res);
            // A missing resource gives null instead of a stream.
            dis = (in == null) ? null : new DataInputStream(in);
            return dis;
        }
        catch (Exception e) {
            return null;
        }
    }



    /**
     * Loads a group of strings from a resource.
     * @param resource DataInputStream of the resource file the strings are defined in.
     * @param n Number of strings to read.
     * @return String array of the read strings. Entries that could not be read are null.
     */
    public static final String[] readStrings (DataInputStream resource, int n) {
        int j;
        String[] v;
        String s;

        v = new String[n];
        for (j=0; j<n; j++) {
            try {
                // readUTF expects a two-byte length followed by modified UTF-8. Each '¬' in the
                // stored text becomes a line break.
                s = resource.readUTF();
                v[j] = replaceAll(s, "¬", "\n");
            }
            catch (IOException e) {
                // The loop continues after a failure, and that entry stays null.
                e.printStackTrace();
            }
        }

        return v;
    }



    /**
     * Clears a specified RecordStore. All records contained will be erased.
     * @param store Name of the record store to be cleared.
     */
    public static void clearRecordStore(String store) {
        RecordStore rs = null;
        RecordEnumeration re;

        try {
            // The store is created if it is missing, so clearing a missing store leaves an empty
            // one.
            rs = RecordStore.openRecordStore(store, true);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
        }
        catch (Exception e) { }
        finally {
            close(rs);
        }
    }



    /**
     * Saves the supplied ByteArrayOutputStream to the named RecordStore.
     * @param store Name of the record store to save the data on. If the store
     * already exists, it is cleared and overwritten. Otherwise, it is created.
     * @param baos Output stream containing the data to be written.
     */
    public static void saveRecordStore(String store, ByteArrayOutputStream baos) {
        RecordStore rs = null;
        RecordEnumeration re;
        byte[] record;
        try {
            rs = RecordStore.openRecordStore(store, true);

            //Erase all old records.
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }

            //Write the output stream's contents on a new record.
            record = baos.toByteArray();

            // The data always goes into one new record, the only one left after the deletes, which
            // is the record loadRecordStore() reads back.
            rs.addRecord(record, 0, record.length);
            // baos is closed only when the write succeeds.
            baos.close();
        }
        catch (Exception e)  {
        e.printStackTrace();
        }
        finally {
            close(rs);
        }
    }



    /**
     * Loads the specified RecordStore for reading.
     * @param name Name of the RecordStore to be opened.
     * @return Returns a DataInputStream of the store's first record, connected through a
     *  ByteArrayInputStream, or null if it could not be read.
     */
    public static DataInputStream loadRecordStore(String name) {
        RecordStore rs = null;
        RecordEnumeration re;
        ByteArrayInputStream bais;
        DataInputStream dis;

        // A missing store, or one with no records, makes this return null.
        try {
            //Disponible para lectura.
            rs = RecordStore.openRecordStore(name, false);

            //Read the data of the first record.
            re = rs.enumerateRecords(null, null, false);
            // nextRecord() returns a copy of the bytes, so the stream stays readable after the
            // store is closed in finally.
            bais = new ByteArrayInputStream(re.nextRecord());
            dis = new DataInputStream(bais);
            return dis;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            close(rs);
        }
    }



    /**
     * Closes a RecordStore opened by the methods above.
     * @param rs The RecordStore, or null if it could not be opened.
     */
    private static void close(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        }
        catch (Exception e) { }
    }



    /**
     * Replaces each occurrence of a substring in a string with the given replacement.
     * @param source String to replace in.
     * @param oldS Old pattern to find.
     * @param newS New pattern to add in place of old one.
     * @return String with patterns replaced.
     */
    public static String replaceAll(String source, String oldS, String newS) {
        //Rápido.
        if (source.length() == 0)
            return source;


        int olen = oldS.length();
        // An empty pattern would match at index 0 forever, so the source is returned unchanged.
        if (olen == 0)
            return source;


        StringBuffer buffer = new StringBuffer();

        int i;
        while ((i = source.indexOf(oldS)) != -1) {
                if (i != 0) {
                    //index es relativo a oldS.length(); asi que calculo el punto inicial desde source.
                    buffer.append(source.substring(0,i-olen+oldS.length())+newS);
                }
                else {
                    buffer.append(newS);
                }

                // Each match is cut off the source, so inserted text is never searched again, and
                // newS may itself contain oldS.
                source = source.substring(i + olen);
        }

        buffer.append(source);

        return buffer.toString();
    }
}
