package melrofen.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Vector;

/**
 * Numbered lists of byte entries, each list kept in a file of its own, name + "." + list. Entries
 * are read back by index in the order they were written.
 */
public class FileVect {

    RandomAccessFile[] raf = new RandomAccessFile[0];
    File[] files = new File[0];
    /**
     * For each list, the file offset (a Long) at which each entry starts; an entry ends where the
     * next starts, the last one at the end of the file.
     */
    Vector[] starts = new Vector[0];

    /**
     * Makes lists 0 to lists - 1, empty.
     */
    public void open(String name, int lists) {
        raf = new RandomAccessFile[lists];
        files = new File[lists];
        starts = new Vector[lists];
        try {
            for (int l = 0; l < lists; ++l) {
                files[l] = new File(name + "." + l);
                raf[l] = new RandomAccessFile(files[l], "rw");
                raf[l].setLength(0);
                starts[l] = new Vector();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public int size(int list) {
        return starts[list].size();
    }

    public void write(String s, int list) {
        byte[] b = s.getBytes();
        write(b, 0, b.length, list);
    }

    /**
     * Appends length bytes of b from offset as one entry.
     */
    public void write(byte[] b, int offset, int length, int list) {
        try {
            long at = raf[list].length();
            raf[list].seek(at);
            raf[list].write(b, offset, length);
            starts[list].addElement(new Long(at));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public byte[] read(int index, int list) {
        try {
            long start = ((Long) starts[list].elementAt(index)).longValue();
            long end = raf[list].length();
            if (index + 1 < starts[list].size()) {
                end = ((Long) starts[list].elementAt(index + 1)).longValue();
            }
            byte[] b = new byte[(int) (end - start)];
            raf[list].seek(start);
            raf[list].readFully(b);
            return b;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Closes and deletes the backing files; open makes the lists again.
     */
    public void clear() {
        for (int l = 0; l < raf.length; ++l) {
            new Rfile().closeRfile(raf[l], files[l].getPath());
            new Util().rmFile(files[l]);
        }
        raf = new RandomAccessFile[0];
        files = new File[0];
        starts = new Vector[0];
    }
}
