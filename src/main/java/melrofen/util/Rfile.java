package melrofen.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Opens, writes and closes RandomAccessFiles.
 */
public class Rfile {

    /**
     * Opens fn read-only, or for reading and writing when write is set; a missing file throws
     * when read-only.
     */
    public RandomAccessFile getRaf(String fn, boolean write) throws IOException {
        return new RandomAccessFile(fn, write ? "rw" : "r");
    }

    public RandomAccessFile openRfile(String fn) {
        try {
            return getRaf(fn, true);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes b at the file's current position, followed by CR LF when newLine is set.
     */
    public void writeRfile(RandomAccessFile raf, byte[] b, boolean newLine) {
        try {
            raf.write(b);
            if (newLine) {
                raf.write(XmlType._rn);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Closes raf if there is one; never throws.
     */
    public void closeRfile(RandomAccessFile raf, String fn) {
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException ex) {
        }
    }
}
