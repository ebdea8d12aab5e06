package melrofen.util;

/**
 * Cursor for Xml.readElem over String records: the index of the next record and the record last
 * read. last holds the segments of the last name, which the next compressed name is expanded
 * against.
 */
public class XmlMsg {

    public String[][] last = new String[1][0];
    int cnt = 0;
    int typ = 0;
    String tag = "";
    String val = null;

    public int getCnt() {
        return cnt;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The record's value, or null when it has none.
     */
    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }
}
