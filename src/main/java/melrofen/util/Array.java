package melrofen.util;

import java.util.Vector;

/**
 * Operations on byte arrays holding text.
 */
public class Array {

    public byte[] append(byte[]... parts) {
        int size = 0;
        for (int i = 0; i < parts.length; ++i) {
            size += parts[i].length;
        }
        byte[] out = new byte[size];
        int at = 0;
        for (int i = 0; i < parts.length; ++i) {
            System.arraycopy(parts[i], 0, out, at, parts[i].length);
            at += parts[i].length;
        }
        return out;
    }

    /**
     * Splits a from index from at every sep. Every separator ends a piece and the rest is the last
     * piece, so "a!!b" gives a, "", b and "a!b!" gives a, b, "". Empty pieces are dropped unless
     * keepEmpty is set.
     */
    public byte[][] arrayToArrays(byte[] a, byte sep, int from, boolean keepEmpty) {
        Vector vect = new Vector();
        int start = from;
        for (int i = from; i <= a.length; ++i) {
            if (i == a.length || a[i] == sep) {
                if (keepEmpty || i > start) {
                    vect.addElement(subarray(a, start, i));
                }
                start = i + 1;
            }
        }
        byte[][] out = new byte[vect.size()][];
        vect.copyInto(out);
        return out;
    }

    /**
     * The bytes from start up to, not including, end.
     */
    public byte[] subarray(byte[] a, int start, int end) {
        return new Copy().arrayCopy(a, start, end - start);
    }

    public void textToLower(byte[] a) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] >= 'A' && a[i] <= 'Z') {
                a[i] += 0x20;
            }
        }
    }

    public void textToUpper(byte[] a) {
        for (int i = 0; i < a.length; ++i) {
            if (a[i] >= 'a' && a[i] <= 'z') {
                a[i] -= 0x20;
            }
        }
    }

    public boolean isEqual(byte[] a, byte[] b) {
        return a.length == b.length && isEqual(a, 0, a.length, b, 0);
    }

    /**
     * Whether length bytes of a from aOffset equal those of b from bOffset; false when either
     * range runs past its array.
     */
    public boolean isEqual(byte[] a, int aOffset, int length, byte[] b, int bOffset) {
        if (aOffset < 0 || bOffset < 0 || aOffset + length > a.length || bOffset + length > b.length) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(byte[] a, byte[] pattern) {
        return indexOf(a, pattern, 0);
    }

    /**
     * The first index from from on where pattern starts in a, or -1.
     */
    public int indexOf(byte[] a, byte[] pattern, int from) {
        for (int i = from; i + pattern.length <= a.length; ++i) {
            if (isEqual(a, i, pattern.length, pattern, 0)) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(byte[] a, byte[] pattern) {
        for (int i = a.length - pattern.length; i >= 0; --i) {
            if (isEqual(a, i, pattern.length, pattern, 0)) {
                return i;
            }
        }
        return -1;
    }
}
