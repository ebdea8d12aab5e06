package melrofen.util;

/**
 * Markup pieces, escapes and element name lists shared by Xml. The name lists are upper case,
 * since getElements compares them against upper-cased text.
 */
public interface XmlType {

    byte[] _lt = "<".getBytes();
    byte[] _gt = ">".getBytes();
    byte[] _cpr = "<?".getBytes();
    byte[] _pr = "?>".getBytes();
    byte[] _cdt = "<!DOCTYPE ".getBytes();
    byte[] _cde = "<![CDATA[".getBytes();
    byte[] _cd = "]]>".getBytes();
    byte[] _dt = "]>".getBytes();
    byte[] _ccm = "<!--".getBytes();
    byte[] _cm = "-->".getBytes();
    byte[] _rn = "\r\n".getBytes();
    byte[] _eqt = "=\"".getBytes();
    byte[] _clv = " />".getBytes();
    byte[] _EAN = "&amp;".getBytes();
    byte[] _ELT = "&lt;".getBytes();
    byte[] _EGT = "&gt;".getBytes();
    byte[] _EQT = "&quot;".getBytes();
    byte[] _EAP = "&apos;".getBytes();
    byte[] _ECOPY = "&copy;".getBytes();
    /**
     * Marker that rmEscape puts in place of "&copy;" and setEscape turns back.
     */
    byte[] _COPY = "_Copyright_".getBytes();
    byte[] _ENBSP = "&nbsp;".getBytes();
    byte[] _QTS = "\"'".getBytes();
    byte[] _xml = "xml".getBytes();
    /**
     * Opens a character reference; getUtf writes the hex digits and ';' after it.
     */
    byte[] utf = "&#x".getBytes();
    /**
     * XML has no elements that are closed at their start.
     */
    byte[][] _xs = new byte[0][];
    /**
     * HTML void elements.
     */
    byte[][] _hs = new byte[][]{"AREA".getBytes(), "BASE".getBytes(), "COL".getBytes(),
        "EMBED".getBytes(), "HR".getBytes(), "IMG".getBytes(), "INPUT".getBytes(),
        "LINK".getBytes(), "META".getBytes(), "PARAM".getBytes(), "SOURCE".getBytes(),
        "TRACK".getBytes(), "WBR".getBytes()};
    /**
     * HTML names met as a bare "<NAME>" whose closer is dropped.
     */
    byte[][] _he = new byte[][]{"BR".getBytes()};
}
