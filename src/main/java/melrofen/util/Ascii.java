package melrofen.util;

/**
 * One-byte ASCII constants, as arrays so they can be appended and searched for directly.
 */
public class Ascii {

    public static final byte[] _SP = new byte[]{0x20};
    public static final byte[] _EX = new byte[]{0x21};
    public static final byte[] _AN = new byte[]{0x26};
    public static final byte[] _LT = new byte[]{0x3c};
    public static final byte[] _GT = new byte[]{0x3e};
    public static final byte[] _QT = new byte[]{0x22};
    public static final byte[] _AP = new byte[]{0x27};
    public static final byte[] _FS = new byte[]{0x2f};
    public static final byte[] _LB = new byte[]{0x5b};
    public static final byte[] _RB = new byte[]{0x5d};
    public static final byte[] _SC = new byte[]{0x3b};
}
