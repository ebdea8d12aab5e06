package melrofen.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Folders and whole files.
 */
public class Io {

    /**
     * The working folder, with a trailing separator.
     */
    public String pwd() {
        return System.getProperty("user.dir") + File.separator;
    }

    /**
     * Writes the entries of list in fv, in order, into file fn, replacing it.
     */
    public void writeFileVectBytes(String fn, FileVect fv, int list) {
        try {
            FileOutputStream out = new FileOutputStream(fn);
            try {
                for (int i = 0; i < fv.size(list); ++i) {
                    out.write(fv.read(i, list));
                }
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
