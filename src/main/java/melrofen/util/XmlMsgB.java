package melrofen.util;

/**
 * Cursor for Xml.readElem over byte records, as XmlMsg is for String records.
 */
public class XmlMsgB {

    public byte[][][] last = new byte[][][]{new byte[0][]};
    int cnt = 0;
    int typ = 0;
    byte[] tag = new byte[0];
    byte[] val = new byte[0];

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public byte[] getTag() {
        return tag;
    }

    public void setTag(byte[] tag) {
        this.tag = tag;
    }

    public byte[] getVal() {
        return val;
    }

    public void setVal(byte[] val) {
        this.val = val;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    /**
     * Whether the last n segments of the current name, joined with '!', equal s, ignoring ASCII
     * case.
     */
    public boolean compareBaseEnd(Xml xml, int n, byte[] s) {
        Array array = new Array();
        byte[] a = xml.getBaseEnd(this, n);
        byte[] b = new Copy().arrayCopy(s);
        array.textToUpper(a);
        array.textToUpper(b);
        return array.isEqual(a, b);
    }
}
