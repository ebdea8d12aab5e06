package melrofen.util;

/**
 * Copies of arrays, so that callers never share the arrays they keep.
 */
public class Copy {

    public byte[] arrayCopy(byte[] a) {
        return arrayCopy(a, 0, a.length);
    }

    /**
     * Copies each row as well.
     */
    public byte[][] arrayCopy(byte[][] a) {
        byte[][] out = new byte[a.length][];
        for (int i = 0; i < a.length; ++i) {
            out[i] = arrayCopy(a[i]);
        }
        return out;
    }

    public String[] arrayCopy(String[] a) {
        String[] out = new String[a.length];
        System.arraycopy(a, 0, out, 0, a.length);
        return out;
    }

    /**
     * Copies the bytes of a that lie in offset to offset + length; a range that runs past either
     * end gives only the bytes that exist, possibly none.
     */
    public byte[] arrayCopy(byte[] a, int offset, int length) {
        int start = Math.max(0, Math.min(offset, a.length));
        int end = Math.max(start, Math.min(offset + length, a.length));
        byte[] out = new byte[end - start];
        System.arraycopy(a, start, out, 0, out.length);
        return out;
    }
}
