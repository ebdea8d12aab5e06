package melrofen.util;

import java.io.File;
import java.util.Vector;

/**
 * String and file helpers.
 */
public class Util {

    Array array = new Array();

    /**
     * Set by separatePath: the folder with its trailing separator, or "" when there is none.
     */
    public String filePath = "";
    public String fileName = "";

    public void separatePath(String fn) {
        int i = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf(File.separatorChar));
        filePath = fn.substring(0, i + 1);
        fileName = fn.substring(i + 1);
    }

    /**
     * Splits s from index from at every sep, with the rules of Array.arrayToArrays.
     */
    public String[] stringToArray(String s, char sep, int from, boolean keepEmpty) {
        Vector vect = new Vector();
        int start = from;
        int i;
        while ((i = s.indexOf(sep, start)) > -1) {
            if (keepEmpty || i > start) {
                vect.addElement(s.substring(start, i));
            }
            start = i + 1;
        }
        if (keepEmpty || s.length() > start) {
            vect.addElement(s.substring(start));
        }
        String[] out = new String[vect.size()];
        vect.copyInto(out);
        return out;
    }

    /**
     * Drops leading and trailing spaces, tabs, CR and LF.
     */
    public byte[] trim(byte[] a) {
        return strip(a, new byte[]{0x20, 0x09, 0x0d, 0x0a});
    }

    /**
     * Removes c from both ends of s.
     */
    public String stripChar(String s, char c) {
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == c) {
            ++start;
        }
        while (end > start && s.charAt(end - 1) == c) {
            --end;
        }
        return s.substring(start, end);
    }

    /**
     * Removes each byte of set in turn from both ends of a, as stripChar does for one character,
     * so '"x"' keeps its inner quotes.
     */
    public byte[] stripByte(byte[] a, byte[] set) {
        for (int i = 0; i < set.length; ++i) {
            a = strip(a, new byte[]{set[i]});
        }
        return a;
    }

    // Removes the bytes of set from both ends of a, in any order.
    byte[] strip(byte[] a, byte[] set) {
        int start = 0;
        int end = a.length;
        while (start < end && array.indexOf(set, new byte[]{a[start]}) > -1) {
            ++start;
        }
        while (end > start && array.indexOf(set, new byte[]{a[end - 1]}) > -1) {
            --end;
        }
        return array.subarray(a, start, end);
    }

    /**
     * One CSV line: the fields joined by commas, a field holding a comma, quote, CR or LF quoted
     * with its quotes doubled.
     */
    public String setCsv(String[] fields) {
        String out = "";
        for (int i = 0; i < fields.length; ++i) {
            String f = fields[i];
            if (f.indexOf(',') > -1 || f.indexOf('"') > -1 || f.indexOf('\r') > -1 || f.indexOf('\n') > -1) {
                f = "\"" + f.replace("\"", "\"\"") + "\"";
            }
            out += (i == 0 ? "" : ",") + f;
        }
        return out;
    }

    public void rmFile(File f) {
        if (f.exists()) {
            f.delete();
        }
    }
}
