/*
 * Turns XML or HTML files into a flat stream of typed records, and turns such a stream back into
 * indented markup. getElements cuts the raw bytes into markup and text pieces using a sliding
 * window. getElemRefs then writes path-named start, attribute, text, CDATA, comment, end and
 * processing-instruction records, with a stack tracking open elements; getElemRefsArray joins the
 * two stages through a temporary ListVect. Names are '!'-joined paths whose leading segments
 * shared with the previous name are left empty, so setLongName and getLongName need the records in
 * order with one last holder. format, formatb, readElem and htmlToCsv read the stream, and err
 * gathers messages.
 */
package melrofen.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Xml implements XmlType {

    /**
     * When false, format, formatb, getElements and getElemRefs sleep 20 ms every few thousand loop
     * turns; setFast(true) turns these pauses off.
     */
    boolean fast = false;
    /**
     * Output digit bytes indexed by a 4-bit value; decodeUtf8 writes one per nibble of a decoded
     * code point, most significant first.
     */
    byte[] hex = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
    /**
     * Record codes keep the kind in the low nibble, which readElem returns and format switches on,
     * and a flag in the high nibble: 0x40 means a value entry follows the name, and 0x80 marks an
     * end record whose name ends in '!'. For example elemPri 16 is 0x10, kind 0; elemDat 68 is
     * 0x44, kind 4 with a value; elemEnd 138 is 0x8A, kind 10.
     */
    int elemPri = 16;
    int elemDtp = 17;
    int elemTag = 34;
    int elemAnm = 35;
    /**
     * Kinds 11 (elemBgl) and 13 (elemBge) are elements matched against the _xs/_hs and _he name
     * lists in getElements; getElemRefs closes them at once with elemEnl (kind 12) or elemEne
     * (kind 14).
     */
    int elemBgl = 43;
    int elemBge = 45;
    int elemDat = 68;
    int elemCda = 69;
    int elemAtr = 70;
    int elemPrd = 71;
    int elemDtd = 72;
    int elemCmt = 73;
    int elemEnd = 138;
    int elemEnl = 140;
    int elemEne = 142;
    Util strUtil = new Util();
    Txt txt = new Txt();
    Array array = new Array();
    Base64 base64 = new Base64();
    /**
     * Messages from getElemRefs, getPairs, rmEscape, setEscape and subEscape. The four-argument
     * getElemRefs starts a new vector; every other call appends to the current one.
     */
    Vector err = new Vector();
    EdiMbg ediMbg = new EdiMbg();

    /**
     * Decodes one UTF-8 sequence that starts at pos[0] and advances pos[0] past it. The following
     * come back as that single raw byte, with pos[0] moved by one: an ASCII byte, an unknown lead
     * byte, a sequence cut off by the array end, an overlong lead, or a bad continuation byte. A
     * valid sequence comes back as the code point's digit bytes from hex, at least two of them, so
     * a caller tells the cases apart by result length, as getUtf does.
     */
    public byte[] decodeUtf8(byte[] aByte, int[] pos) {
        int bMax = 1;
        int bMi = pos[0];
        // pos moves by one now; only a fully checked sequence moves it further, so a broken
        // sequence resumes at the very next byte.
        pos[0]++;
        byte[] out = new byte[1];
        out[0] = aByte[bMi];
        if ((aByte[bMi] & 0x80) == 0) {
            return new Copy().arrayCopy(out);
        }
        // The high bits of the lead byte fix the sequence length bMax, from 6 bytes (1111110x)
        // down to 2 (110xxxxx).
        if ((aByte[bMi] & 0xfe) == 0xfc) {
            bMax = 6;
            // Too few bytes remain for the whole sequence, so the lead byte is kept raw.
            if (aByte.length < bMi + bMax) {
                return new Copy().arrayCopy(out);
            }
            // A minimal lead (0xFC here) followed by a second byte whose top payload bits are zero
            // encodes a value that would fit a shorter form; such overlong input is kept raw. Each
            // branch below makes the same check for its own length.
            if ((aByte[bMi] & 0xff) == 0xfc && ((aByte[bMi + 1] & 0xfc) == 0x80)) {
                return new Copy().arrayCopy(out);
            }
        } else if ((aByte[bMi] & 0xfc) == 0xf8) {
            bMax = 5;
            if (aByte.length < bMi + bMax) {
                return new Copy().arrayCopy(out);
            }
            if ((aByte[bMi] & 0xff) == 0xf8 && ((aByte[bMi + 1] & 0xf8) == 0x80)) {
                return new Copy().arrayCopy(out);
            }
        } else if ((aByte[bMi] & 0xf8) == 0xf0) {
            bMax = 4;
            if (aByte.length < bMi + bMax) {
                return new Copy().arrayCopy(out);
            }
            if ((aByte[bMi] & 0xff) == 0xf0 && ((aByte[bMi + 1] & 0xf0) == 0x80)) {
                return new Copy().arrayCopy(out);
            }
        } else if ((aByte[bMi] & 0xf0) == 0xe0) {
            bMax = 3;
            if (aByte.length < bMi + bMax) {
                return new Copy().arrayCopy(out);
            }
            if ((aByte[bMi] & 0xff) == 0xe0 && ((aByte[bMi + 1] & 0xe0) == 0x80)) {
                return new Copy().arrayCopy(out);
            }
        } else if ((aByte[bMi] & 0xe0) == 0xc0) {
            bMax = 2;
            if (aByte.length < bMi + bMax) {
                return new Copy().arrayCopy(out);
            }
            if ((aByte[bMi] & 0xff) == 0xc0 && ((aByte[bMi + 1] & 0xc0) == 0x80)) {
                return new Copy().arrayCopy(out);
            }
        }
        // A continuation byte (10xxxxxx) or a 0xFE/0xFF byte matches no branch and stays a single
        // raw byte.
        if (bMax == 1) {
            return new Copy().arrayCopy(out);
        }
        // Every following byte must have the form 10xxxxxx, that is, its top two bits shifted down
        // must equal 2.
        for (int ib = 1; ib < bMax; ++ib) {
            int x = (aByte[bMi + ib] & 0xff) >>> 6;
            if (x != 2) {
                return new Copy().arrayCopy(out);
            }

        }
        // pos[0] already moved by one, so bMax - 1 more puts it just after the sequence.
        pos[0] = pos[0] + bMax - 1;
        int cp = 0;
        if (bMax == 6) {
            // Joins the lead byte's payload bits with six bits from each continuation byte. For C3
            // A9 this gives (0x03 << 6) + 0x29 = 0xE9.
            cp = ((aByte[bMi] & 0x01) << 30)
                    + ((aByte[bMi + 1] & 0x3f) << 24)
                    + ((aByte[bMi + 2] & 0x3f) << 18)
                    + ((aByte[bMi + 3] & 0x3f) << 12)
                    + ((aByte[bMi + 4] & 0x3f) << 6)
                    + (aByte[bMi + 5] & 0x3f);
        } else if (bMax == 5) {
            cp = ((aByte[bMi] & 0x03) << 24)
                    + ((aByte[bMi + 1] & 0x3f) << 18)
                    + ((aByte[bMi + 2] & 0x3f) << 12)
                    + ((aByte[bMi + 3] & 0x3f) << 6)
                    + (aByte[bMi + 4] & 0x3f);
        } else if (bMax == 4) {
            cp = ((aByte[bMi] & 0x07) << 18)
                    + ((aByte[bMi + 1] & 0x3f) << 12)
                    + ((aByte[bMi + 2] & 0x3f) << 6)
                    + (aByte[bMi + 3] & 0x3f);
        } else if (bMax == 3) {
            cp = ((aByte[bMi] & 0x0f) << 12)
                    + ((aByte[bMi + 1] & 0x3f) << 6)
                    + (aByte[bMi + 2] & 0x3f);
        } else if (bMax == 2) {
            cp = ((aByte[bMi] & 0x1f) << 6)
                    + (aByte[bMi + 1] & 0x3f);
        }

        // The digit count is the number of significant nibbles, with a minimum of two: 0xE9 gives
        // 2 digits, 0x20AC gives 4 and 0x1F600 gives 5.
        byte[] out2 = new byte[2];
        if (cp > 0xFFFFFFF) {
            out2 = new byte[8];
        } else if (cp > 0xFFFFFF) {
            out2 = new byte[7];
        } else if (cp > 0xFFFFF) {
            out2 = new byte[6];
        } else if (cp > 0xFFFF) {
            out2 = new byte[5];
        } else if (cp > 0xFFF) {
            out2 = new byte[4];
        } else if (cp > 0xFF) {
            out2 = new byte[3];
        }

        // Digits are written most significant first, so 0xE9 becomes hex[14] followed by hex[9].
        int i = 0;
        if (cp > 0xFFFFFFF) {
            // Mask 0x70000000 takes bits 28-30; a 6-byte sequence carries at most 31 bits, so bit
            // 31 is not set here.
            out2[i++] = hex[(cp & 0x70000000) >>> 28];
        }
        if (cp > 0xFFFFFF) {
            out2[i++] = hex[(cp & 0x0f000000) >>> 24];
        }
        if (cp > 0xFFFFF) {
            out2[i++] = hex[(cp & 0x00f00000) >>> 20];
        }

        if (cp > 0xFFFF) {
            out2[i++] = hex[(cp & 0x000f0000) >>> 16];
        }
        if (cp > 0xFFF) {
            out2[i++] = hex[(cp & 0x0000f000) >>> 12];
        }
        if (cp > 0xFF) {
            out2[i++] = hex[(cp & 0x00000f00) >>> 8];
        }
        out2[i++] = hex[(cp & 0x000000f0) >>> 4];
        out2[i++] = hex[(cp & 0x0000000f)];

        return new Copy().arrayCopy(out2);
    }

    /**
     * Renders the String record stream in channel 0 of file as indented markup into channel 1.
     * Each record is printed one step late: the current record's kind decides how the previous one
     * ends, for example whether '>' closes a start tag or attributes follow. After the input ends,
     * an extra pass forces kind 0 so the last record is flushed. msx > 0 caps the characters
     * written, and an exception ends the run with a report through txt.
     */
    public void format(ListVect file, String fn, String fs, int msx) {

        String line = "";
        try {
            // Holds 2 for each open start tag and 3 for each open attribute name, so that an end
            // record (kind 10) learns through cls which of the two it closes. An end record that
            // meets an empty stack counts as a tag end.
            Vector stack = new Vector();
            // Previous expanded name, which getLongName needs to fill empty leading segments.
            String[][] last = new String[1][0];
            // Set to 1 when the first record's name starts with "xml" in any case. Only then is an
            // element with no content written in self-closing form.
            int xmlDcl = 0;
            int prevTyp = 0;
            int typ = 0;
            int flg = 0;
            String anm = "";
            String[] base = new String[0];
            String[] prevBase = new String[0];
            int pMi = 0;
            int mi = 0;
            String bgl = "";
            String bgr = "";
            String pBgl = "";
            String pBgr = "";
            int pCls = 0;
            int cls = 0;
            // firstTime only stores the first record; lastTime adds one pass after the input ends
            // so that the last record gets printed.
            boolean firstTime = true;
            boolean lastTime = false;
            int size = 0;
            int bfCnt = 0;
            int io = 0;
            // toClose keeps a start tag, its text and its end tag on one line. open says the
            // element was already written as '<x />', so its end record adds nothing.
            boolean toClose = false;
            boolean open = false;
            for (int i = 0; i < file.size(0) || lastTime; ) {
                if (!lastTime) {
                    // Unless fast is set, the loop sleeps 20 ms about every 8000 records.
                    if (!fast && bfCnt++ > 8000) {
                        bfCnt = 0;
                        Thread.sleep(20);
                    }

                    // Each record is an int code, a compressed name and, when the flag is 64, one
                    // value entry.
                    io = file.readInt(i++, 0);
                    typ = io & 0x0f;
                    flg = io & 0xf0;
                    anm = file.readString(i++, 0);
                    // Segments of the compressed name as stored, with empty slots where the path
                    // repeats the previous record. Its length gives the indent depth, and its
                    // segments are compared when an attribute list ends.
                    base = strUtil.stringToArray(anm, '!', 0, true);
                    // mi is the segment count of the record before this one; pMi keeps that count
                    // for the previous record.
                    mi = prevBase.length;
                    if (i == 2 && anm.length() > 2 && anm.substring(0, 3).equalsIgnoreCase("xml")) {
                        xmlDcl = 1;
                    }
                    // Expands the name and stores its segments in last; bgl is the final segment,
                    // the element or attribute name. End records carry a trailing '!', so for them
                    // the name sits one segment earlier, hence the offset 1.
                    getLongName(anm, last);
                    bgl = getBaseEnd(last, 1, 0);
                    if (flg == 128) {
                        bgl = getBaseEnd(last, 1, 1);
                    }
                    bgr = "";
                    if (flg == 64) {

                        bgr = file.readString(i++, 0);
                    }
                    // Start tags push 2 and attribute names push 3; an end record pops the top
                    // into cls, or takes 2 if nothing is open.
                    if (typ == 2) {
                        stack.addElement(new Integer(2));
                    }
                    if (typ == 3) {
                        stack.addElement(new Integer(3));
                    }
                    cls = 0;
                    if (typ == 10) {
                        cls = 2;
                        if (stack.size() > 0) {
                            cls = ((Integer) stack.elementAt(stack.size() - 1)).intValue();
                            stack.removeElementAt(stack.size() - 1);
                        }
                    }
                }
                // The first record is only remembered; printing starts with the second so that the
                // following kind is known when a record is printed.
                if (firstTime) {
                    firstTime = false;
                    prevTyp = typ;
                    prevBase = base;
                    pMi = mi;
                    pBgl = bgl;
                    pBgr = bgr;
                    pCls = cls;
                } else {

                    // bg and baseG are the segments at depth pMi - 3 of the previous and current
                    // compressed names. They decide below whether an element that closes after its
                    // attributes gets '/>' or '>'.
                    String bg = "";
                    String baseG = "";
                    if ((pMi - 3) > -1) {
                        bg = prevBase[pMi - 3];
                    }
                    // On the flush pass there is no current record; kind 0 and cls 0 make the
                    // branches that look at the following kind close their line.
                    if (lastTime) {
                        typ = 0;
                        cls = 0;
                    } else if ((pMi - 3) > -1 && base.length > (pMi - 3)) {
                        baseG = base[pMi - 3];
                    }

                    // Kind 0 opens a processing instruction, which stays open while kind 7 pairs
                    // follow.
                    if (prevTyp == 0) {
                        line += "<?" + pBgl;
                        if (typ != 7) {
                            line += "?>\r\n";
                            file.write(line, 1);
                            size += line.length();
                            line = "";
                        }
                    }
                    // A processing-instruction pair is written as name="value" with the value
                    // escaped; the line ends with "?>" before any other kind.
                    if (prevTyp == 7) {
                        line += " " + pBgl + "=\"" + setEscape(pBgr) + "\"";
                        if (typ != 7) {
                            line += "?>\r\n";
                            file.write(line, 1);
                            size += line.length();
                            line = "";
                        }
                    }
                    // Doctype line, indented by depth; a following kind 8 adds the internal subset
                    // before '>'.
                    if (prevTyp == 1) {
                        line += pad(prevBase.length) + "<!DOCTYPE " + pBgl;
                        if (typ != 8) {
                            line += ">\r\n";
                            file.write(line, 1);
                            size += line.length();
                            line = "";
                        }
                    }

                    // CDATA ends the current line and goes on a line of its own, with its text
                    // unescaped.
                    if (prevTyp == 5) {
                        line += "\r\n";
                        size += line.length();
                        file.write(line, 1);
                        line = pad(prevBase.length) + "<![CDATA[ " + pBgr + " ]]>\r\n";
                        file.write(line, 1);
                        size += line.length();
                        line = "";
                    }
                    // Internal doctype subset, in brackets and unescaped.
                    if (prevTyp == 8) {
                        line += " [" + pBgr + "]";
                        if (typ != 8) {
                            line += ">\r\n";
                            file.write(line, 1);
                            size += line.length();
                            line = "";
                        }
                    }
                    // Comments get their own indented line.
                    if (prevTyp == 9) {
                        line += pad(prevBase.length) + "<!-- " + pBgr + " -->\r\n";
                        file.write(line, 1);
                        size += line.length();
                        line = "";
                    }
                    // Opens a kind 11 or kind 13 element; its attributes follow, and kind 12 or
                    // kind 14 closes it.
                    if (prevTyp == 11 || prevTyp == 13) {
                        line += pad(prevBase.length) + "<" + pBgl;
                    }
                    // Start tag: while attributes come next the tag stays open; otherwise it is
                    // closed here.
                    if (prevTyp == 2) {
                        line += pad(prevBase.length) + "<" + pBgl;
                        if (typ != 3) {
                            // Only in documents that start with an xml declaration is a start tag
                            // followed directly by its own end written as '<x />'. open then tells
                            // that end record to write nothing.
                            if (xmlDcl == 1 && typ == 10 && cls == 2) {
                                line += " />\r\n";
                                file.write(line, 1);
                                size += line.length();
                                line = "";
                                open = true;
                            } else {
                                // Text comes next, so the line stays open and the text and end tag
                                // follow on it, as in '<b>bold</b>'.
                                line += ">";
                                if (typ != 4) {
                                    line += "\r\n";
                                    file.write(line, 1);
                                    size += line.length();
                                    line = "";
                                } else {
                                    toClose = true;
                                }
                            }
                        }
                    }
                    if (prevTyp == 3) {
                        line += " " + pBgl;
                    }
                    // Attribute value in double quotes, written as stored and without escaping.
                    if (prevTyp == 6) {
                        line += "=\"" + pBgr + "\"";
                    }

                    // Text on a fresh line is indented one level deeper than its name's depth;
                    // after an open start tag it continues that line instead.
                    if (prevTyp == 4) {
                        if (line.length() == 0) {
                            line = pad(prevBase.length + 1);
                        }
                        // The text is escaped again because getElemRefs stored it with entities
                        // removed.
                        String out = setEscape(pBgr);
                        boolean spaces = (out.length() > 0);
                        for (int c = 0; c < out.length() && spaces; ++c) {
                            if (out.charAt(c) != ' ') {
                                spaces = false;
                            }
                        }
                        // Text made only of spaces is written as one "&nbsp;" per space. Plain
                        // spaces would be collapsed away by trimWhite when the output is parsed
                        // again, and the empty text would then be skipped.
                        if (spaces) {
                            int cnt = out.length();
                            out = "";
                            for (int i2 = 0; i2 < cnt; ++i2) {
                                out += "&nbsp;";
                            }
                        }
                        line += out;
                        if (!toClose) {
                            line += "\r\n";
                            file.write(line, 1);
                            size += line.length();
                            line = "";
                        }
                    }
                    // Closes a kind 11 element with ' />' and a kind 13 element with '>', ending
                    // any pending one-line form.
                    if (prevTyp == 12 || prevTyp == 14) {
                        if (prevTyp == 12) {
                            line += " />\r\n";
                        } else {
                            line += ">\r\n";
                        }
                        file.write(line, 1);
                        size += line.length();
                        line = "";
                        toClose = false;
                        open = false;
                    }

                    // End of a start tag: writes '</name>' unless the tag was self-closed. When
                    // toClose is set, the end tag joins the text line without indent. Otherwise
                    // the indent is pad of the name length minus one, because end names end in '!'
                    // and carry one extra segment.
                    if (prevTyp == 10) {
                        if (pCls == 2) {
                            if (!open) {
                                if (!toClose) {
                                    line += pad(prevBase.length - 1);
                                }

                                line += "</" + pBgl + ">\r\n";
                                file.write(line, 1);
                                size += line.length();
                                line = "";
                            }
                            toClose = false;
                            open = false;
                        }
                        // End of an attribute name with no further attribute or closer following:
                        // the still-open tag is closed here, with '/>' when the segments at depth
                        // pMi - 3 differ and with '>' when they match.
                        if (pCls == 3 && typ != 12 && typ != 14 && typ != 3) {
                            if (!baseG.equals(bg)) {
                                line += "/>\r\n";
                                file.write(line, 1);
                                size += line.length();
                                line = "";
                            } else {
                                line += ">\r\n";
                                file.write(line, 1);
                                size += line.length();
                                line = "";
                            }
                        }
                    }

                    // The current record becomes the previous one for the next pass.
                    prevTyp = typ;
                    prevBase = base;
                    pMi = mi;
                    pBgl = bgl;
                    pBgr = bgr;
                    pCls = cls;
                    // After the flush pass the loop condition fails; reaching the end of the input
                    // arms that pass.
                    if (lastTime) {
                        lastTime = false;
                    } else if (i >= file.size(0)) {
                        lastTime = true;
                    }
                }

                // Once more than msx characters have been written, i jumps to the end and a marker
                // line is written.
                if (msx > 0 && size > msx) {
                    i = file.size(0);
                    line += "\r\nMaximum Length Exceeded\r\n";
                    file.write(line, 1);
                    line = "";
                }
            }
        } catch (Exception ex) {
            txt.text("Xml.format " + ex.toString(), true, null);
        }
    }

    /**
     * Byte twin of format, with the same one-step-late logic over byte records. Markup comes from
     * the XmlType constants, text is escaped by the byte setEscape, and the arrays kept for the
     * previous record are stored as copies. msx > 0 caps the bytes written.
     */
    public void formatb(ListVect file, String fn, String tn, int msx) {

        byte[] line = new byte[0];
        try {
            Vector stack = new Vector();
            // A fresh empty holder, matching the String version's new last array.
            byte[][][] last = initLast();
            int xmlDcl = 0;
            int prevTyp = 0;
            int typ = 0;
            int flg = 0;
            byte[] anm = new byte[0];
            byte[][] base = new byte[0][0];
            byte[][] prevBase = new byte[0][0];
            int pMi = 0;
            int mi = 0;
            byte[] bgl = new byte[0];
            byte[] bgr = new byte[0];
            byte[] pBgl = new byte[0];
            byte[] pBgr = new byte[0];
            int pCls = 0;
            int cls = 0;
            boolean firstTime = true;
            boolean lastTime = false;
            int size = 0;
            int bfCnt = 0;
            int io = 0;
            boolean toClose = false;
            boolean open = false;

            for (int i = 0; i < file.size(0) || lastTime; ) {
                if (!lastTime) {
                    if (!fast && bfCnt++ > 8000) {
                        bfCnt = 0;
                        Thread.sleep(20);
                    }

                    io = file.readInt(i++, 0);
                    typ = io & 0x0f;
                    flg = io & 0xf0;
                    anm = file.read(i++, 0);
                    base = array.arrayToArrays(anm, Ascii._EX[0], 0, true);
                    mi = prevBase.length;
                    // The first three name bytes of the first record are lowercased and compared
                    // with XmlType._xml to set xmlDcl.
                    if (i == 2 && anm.length > 2) {
                        byte[] test = array.subarray(anm, 0, 3);
                        array.textToLower(test);
                        if (array.isEqual(test, XmlType._xml)) {
                            xmlDcl = 1;
                        }
                    }
                    getLongName(anm, last);
                    bgl = getBaseEnd(last, 1, 0);
                    if (flg == 128) {
                        bgl = getBaseEnd(last, 1, 1);
                    }
                    bgr = new byte[0];
                    if (flg == 64) {

                        bgr = file.read(i++, 0);
                    }
                    if (typ == 2) {
                        stack.addElement(new Integer(2));
                    }
                    if (typ == 3) {
                        stack.addElement(new Integer(3));
                    }
                    cls = 0;
                    if (typ == 10) {
                        cls = 2;
                        if (stack.size() > 0) {
                            cls = ((Integer) stack.elementAt(stack.size() - 1)).intValue();
                            stack.removeElementAt(stack.size() - 1);
                        }
                    }
                }
                if (firstTime) {
                    firstTime = false;
                    prevTyp = typ;
                    prevBase = new Copy().arrayCopy(base);
                    pMi = mi;
                    pBgl = new Copy().arrayCopy(bgl);
                    pBgr = new Copy().arrayCopy(bgr);
                    pCls = cls;
                } else {

                    byte[] bg = new byte[0];
                    byte[] baseG = new byte[0];
                    if ((pMi - 3) > -1) {
                        bg = new Copy().arrayCopy(prevBase[pMi - 3]);
                    }
                    if (lastTime) {
                        typ = 0;
                        cls = 0;
                    } else if ((pMi - 3) > -1 && base.length > (pMi - 3)) {
                        baseG = new Copy().arrayCopy(base[pMi - 3]);
                    }

                    if (prevTyp == 0) {
                        line = array.append(line, _cpr, pBgl);
                        if (typ != 7) {
                            line = array.append(line, _pr, _rn);
                            file.write(line, 0, line.length, 1);
                            size += line.length;
                            line = new byte[0];
                        }
                    }
                    if (prevTyp == 7) {
                        line = array.append(line, Ascii._SP, pBgl, _eqt, setEscape(pBgr), Ascii._QT);
                        if (typ != 7) {
                            line = array.append(line, _pr, _rn);
                            file.write(line, 0, line.length, 1);
                            size += line.length;
                            line = new byte[0];
                        }
                    }
                    if (prevTyp == 1) {
                        line = array.append(line, padb(prevBase.length), _cdt, pBgl);
                        if (typ != 8) {
                            line = array.append(line, _gt, _rn);
                            file.write(line, 0, line.length, 1);
                            size += line.length;
                            line = new byte[0];
                        }
                    }

                    if (prevTyp == 5) {
                        line = array.append(line, _rn);
                        size += line.length;
                        file.write(line, 0, line.length, 1);
                        line = array.append(padb(prevBase.length), _cde, pBgr, _cd, _rn);
                        file.write(line, 0, line.length, 1);
                        size += line.length;
                        line = new byte[0];
                    }
                    if (prevTyp == 8) {
                        line = array.append(line, Ascii._SP, Ascii._LB, pBgr, Ascii._RB);
                        if (typ != 8) {
                            line = array.append(line, _gt, _rn);
                            file.write(line, 0, line.length, 1);
                            size += line.length;
                            line = new byte[0];
                        }
                    }
                    if (prevTyp == 9) {
                        line = array.append(line, padb(prevBase.length), _ccm, pBgr, _cm, _rn);
                        file.write(line, 0, line.length, 1);
                        size += line.length;
                        line = new byte[0];
                    }

                    if (prevTyp == 11 || prevTyp == 13) {
                        line = array.append(line, padb(prevBase.length), _lt, pBgl);
                    }
                    if (prevTyp == 2) {
                        line = array.append(line, padb(prevBase.length), _lt, pBgl);
                        if (typ != 3) {
                            if (xmlDcl == 1 && typ == 10 && cls == 2) {
                                line = array.append(line, _clv, _rn);
                                file.write(line, 0, line.length, 1);
                                size += line.length;
                                line = new byte[0];
                                open = true;
                            } else {
                                line = array.append(line, _gt);
                                if (typ != 4) {
                                    line = array.append(line, _rn);
                                    file.write(line, 0, line.length, 1);
                                    size += line.length;
                                    line = new byte[0];
                                } else {
                                    toClose = true;
                                }
                            }
                        }
                    }
                    if (prevTyp == 3) {
                        line = array.append(line, Ascii._SP, pBgl);
                    }
                    if (prevTyp == 6) {
                        line = array.append(line, _eqt, pBgr, Ascii._QT);
                    }

                    if (prevTyp == 4) {
                        if (line.length == 0) {
                            line = padb(prevBase.length + 1);
                        }
                        byte[] out = setEscape(pBgr);
                        boolean spaces = (out.length > 0);
                        for (int c = 0; c < out.length && spaces; ++c) {
                            if (out[c] != Ascii._SP[0]) {
                                spaces = false;
                            }
                        }
                        if (spaces) {
                            int cnt = out.length;
                            out = new byte[0];
                            for (int i2 = 0; i2 < cnt; ++i2) {
                                out = array.append(out, _ENBSP);
                            }
                        }
                        line = array.append(line, out);
                        if (!toClose) {
                            line = array.append(line, _rn);
                            file.write(line, 0, line.length, 1);
                            size += line.length;
                            line = new byte[0];
                        }
                    }
                    if (prevTyp == 12 || prevTyp == 14) {
                        if (prevTyp == 12) {
                            line = array.append(line, _clv, _rn);
                        } else {
                            line = array.append(line, _gt, _rn);
                        }
                        file.write(line, 0, line.length, 1);
                        size += line.length;
                        line = new byte[0];
                        toClose = false;
                        open = false;
                    }

                    if (prevTyp == 10) {
                        if (pCls == 2) {
                            if (!open) {
                                if (!toClose) {
                                    line = array.append(line, padb(prevBase.length - 1));
                                }
                                line = array.append(line, _lt, Ascii._FS, pBgl, _gt, _rn);
                                file.write(line, 0, line.length, 1);
                                size += line.length;
                                line = new byte[0];
                            }
                            toClose = false;
                            open = false;
                        }
                        if (pCls == 3 && typ != 12 && typ != 14 && typ != 3) {
                            if (!array.isEqual(baseG, bg)) {
                                line = array.append(line, Ascii._FS, _gt, _rn);
                                file.write(line, 0, line.length, 1);
                                size += line.length;
                                line = new byte[0];
                            } else {
                                line = array.append(line, _gt, _rn);
                                file.write(line, 0, line.length, 1);
                                size += line.length;
                                line = new byte[0];
                            }
                        }
                    }

                    prevTyp = typ;
                    prevBase = new Copy().arrayCopy(base);
                    pMi = mi;
                    pBgl = new Copy().arrayCopy(bgl);
                    pBgr = new Copy().arrayCopy(bgr);
                    pCls = cls;
                    if (lastTime) {
                        lastTime = false;
                    } else if (i >= file.size(0)) {
                        lastTime = true;
                    }
                }

                if (msx > 0 && size > msx) {
                    i = file.size(0);
                    line = array.append(line, "\r\nMaximum Length Exceeded\r\n".getBytes());
                    file.write(line, 0, line.length, 1);
                    line = new byte[0];
                }
            }
        } catch (Exception ex) {
            txt.text("Xml.formatb " + ex.toString(), true, null);
        }
    }

    /**
     * These wrappers pass the message's last holder to the array overloads below.
     */
    public String getBase(XmlMsg msg, int length) {
        return getBase(msg.last, length, 0);
    }

    public String getBase(XmlMsg msg, int length, int l1) {
        return getBase(msg.last, length, l1);
    }

    public byte[] getBase(XmlMsgB msg, int length) {
        return getBase(msg.last, length, 0);
    }

    public byte[] getBase(XmlMsgB msg, int length, int l1) {
        return getBase(msg.last, length, l1);
    }

    /**
     * Joins length segments of last[0], starting at index l1, with '!', cutting length to what
     * remains. With last[0] = {a, b, c, d}, (2, 1) gives "b!c", (9, 2) gives "c!d", and an l1 past
     * the end gives "".
     */
    public String getBase(String[][] last, int length, int l1) {
        String out = "";
        int i1 = last[0].length;
        if (i1 < length + l1) {
            length = i1 - l1;
        }
        if (length < 1) {
            return out;
        }
        out += last[0][l1];
        for (int i2 = 1; i2 < length; ++i2) {
            out += "!" + last[0][i2 + l1];
        }
        return out;
    }

    /**
     * Byte twin of getBase for String arrays; it returns a copy.
     */
    public byte[] getBase(byte[][][] last, int length, int l1) {
        byte[] out = new byte[0];
        int i1 = last[0].length;
        if (i1 < length + l1) {
            length = i1 - l1;
        }
        if (length < 1) {
            return new Copy().arrayCopy(out);
        }
        out = array.append(out, last[0][l1]);
        for (int i2 = 1; i2 < length; ++i2) {
            out = array.append(out, Ascii._EX, last[0][i2 + l1]);
        }
        return new Copy().arrayCopy(out);
    }

    public String getBaseEnd(XmlMsg msg, int length) {
        return getBaseEnd(msg.last, length, 0);
    }

    public String getBaseEnd(XmlMsg msg, int length, int l1) {
        return getBaseEnd(msg.last, length, l1);
    }

    public byte[] getBaseEnd(XmlMsgB msg, int length) {
        return getBaseEnd(msg.last, length, 0);
    }

    public byte[] getBaseEnd(XmlMsgB msg, int length, int l1) {
        return getBaseEnd(msg.last, length, l1);
    }

    /**
     * Joins the last length segments of last[0] that end l1 places before the end. With {a, b, c,
     * d}, (1, 0) gives "d", (2, 0) gives "c!d" and (1, 1) gives "c". format uses (1, 1) on end
     * names, whose final segment is empty.
     */
    public String getBaseEnd(String[][] last, int length, int l1) {
        String out = "";
        int i1 = last[0].length;
        if (i1 < length + l1) {
            length = i1 - l1;
        }
        if (length < 1) {
            return out;
        }
        out += last[0][i1 - length - l1];
        length -= 1;
        for (; length > 0; length--) {
            out += "!" + last[0][i1 - length - l1];
        }
        return out;
    }

    /**
     * Byte twin of getBaseEnd for String arrays; it returns a copy.
     */
    public byte[] getBaseEnd(byte[][][] last, int length, int l1) {
        byte[] out = new byte[0];
        int i1 = last[0].length;
        if (i1 < length + l1) {
            length = i1 - l1;
        }
        if (length < 1) {
            return new Copy().arrayCopy(out);
        }
        out = array.append(out, last[0][i1 - length - l1]);
        length -= 1;
        for (; length > 0; length--) {
            out = array.append(out, Ascii._EX, last[0][i1 - length - l1]);
        }
        return new Copy().arrayCopy(out);
    }

    /**
     * Scans file fn and writes raw pieces to channel 0 of file as an int code followed by bytes.
     * Ordinary tags become elemTag; names in the _xs/_hs and _he lists become elemBgl or elemBge;
     * the others are elemCda, elemCmt, elemPri and elemDtp. The text between tags becomes elemDat
     * once a first ordinary tag has been seen. trimWhite collapses whitespace inside each piece.
     * Returns whether FileTypes judged the file to be HTML; an exception ends the scan without a
     * report.
     */
    public boolean getElements(String fn, ListVect file, int msx) {
        Rfile rfile = new Rfile();
        RandomAccessFile raf = null;
        boolean htm = false;
        try {

            // When fewer than area bytes remain ahead of the scan point, the buffer is reloaded so
            // that it starts area bytes before that point. The first load takes up to 65536 - area
            // bytes.
            int area = 2000;
            int maxArea = 65536 - area;
            raf = rfile.getRaf(fn, false);
            // The file size is cast to int, and all positions below are ints.
            int fileSize = (int) raf.length();
            int eEnd = Math.min(maxArea, fileSize);
            // l1 is the file offset just past the bytes loaded so far.
            int l1 = eEnd;
            byte[] aByte = new byte[eEnd];
            raf.readFully(aByte);

            boolean cont = true;
            boolean canStore = true;
            boolean canDat = false;

            int refI = 0;
            int setI = -1;
            int refT = elemTag;
            int refM = 0;
            byte[] setT = _gt;

            byte[] storeB = new byte[0];
            // HTML switches the name list from _xs to _hs and enables the _he list. The flag is
            // also returned, so getElemRefs compares end tags without regard to case.
            htm = new FileTypes().isHtml(fn, aByte);
            byte[][] hsx = _xs;
            if (htm) {
                hsx = _hs;
            }
            byte[][] he2 = new byte[0][];
            if (htm) {
                he2 = _he;
            }
            // ir is the file position of the current buffer window
            int ix = 0;
            int ir = 0;
            // im is i at the previous step; adding i - im keeps ix equal to i - ir, the buffer
            // index of file position i.
            int im = 0;
            int i = 0;
            int msxx = 0;
            // Each outer pass finds the next markup start, flushes the text before it and writes
            // the piece.
            while (cont) {
                if (!fast && msxx++ > 13000) {
                    msxx = 0;
                    Thread.sleep(20);
                }
                // setI is the buffer index of the markup found in this pass, or -1 if there is
                // none.
                setI = -1;
                boolean pass = true;

                while (i < fileSize && pass) {

                    ix = ix + i - im;
                    im = i;
                    // Once i passes msx file bytes, the outer loop stops after the current piece.
                    if (msx > 0 && i > msx) {
                        cont = false;
                    }

                    // Reload: the new window starts area bytes before the scan point and ix
                    // becomes area. refI keeps its distance dif to ix, so pending text keeps its
                    // start.
                    if (aByte.length - ix < area && l1 < fileSize) {

                        int dif = ix - refI;

                        // A window holds max + area bytes; if the remainder after it would be
                        // maxArea bytes or less, it is taken into this window too and l1 becomes
                        // fileSize. For a 200000-byte file the windows start at 0, 59537 and
                        // 121074, and the last one, 78926 bytes long, runs to the end.
                        int max = ((fileSize - l1) > maxArea ? maxArea : fileSize - l1);
                        ir = ir + ix - area;

                        byte[] bb = new byte[max + area];
                        l1 = ir + bb.length;
                        if ((fileSize - l1) < maxArea + 1) {
                            bb = new byte[max + area + fileSize - l1];
                            l1 = fileSize;
                        }
                        raf.seek(ir);
                        raf.readFully(bb);
                        aByte = bb;
                        ix = area;
                        refI = ix - dif;

                    }

                    // A markup start: 0x24 bytes from here are copied and uppercased and tested
                    // against the known prefixes. pass = false ends the inner scan with i still on
                    // this byte.
                    if (aByte[ix] == _lt[0]) {

                        byte[] b = new Copy().arrayCopy(aByte, ix, 0x24);
                        array.textToUpper(b);
                        setI = ix;
                        pass = false;
                        setT = _gt;
                        refT = elemTag;
                        refM = _lt.length;
                        boolean norm = true;
                        byte[] t;
                        // A name from hsx followed by a space or _gt makes an elemBgl piece.
                        // storeB keeps the name as written in the file plus a space, because the
                        // piece's own content starts after the name.
                        for (int j = 0; j < hsx.length && norm; ++j) {
                            t = array.append(_lt, hsx[j], Ascii._SP);
                            byte[] t2 = array.append(_lt, hsx[j], _gt);
                            // Prefix tests run only while enough file bytes remain past i for the
                            // pattern.
                            if (fileSize > i + t.length + 1) {
                                if (array.isEqual(b, 0, t.length, t, 0) || array.isEqual(b, 0, t2.length, t2, 0)) {
                                    norm = false;
                                    setT = _gt;
                                    refT = elemBgl;
                                    refM = hsx[j].length + 1;
                                    storeB = array.append(new Copy().arrayCopy(aByte, ix + 1, hsx[j].length), Ascii._SP);
                                }
                            }
                        }

                        // For _he names, '<name>' starts an elemBge piece and '</name>' clears
                        // canStore, so that end tag is not stored; getElemRefs already closes each
                        // elemBge at once.
                        for (int j = 0; j < he2.length && norm; ++j) {
                            t = array.append(_lt, he2[j], _gt);
                            byte[] t2 = array.append(_lt, Ascii._FS, he2[j], _gt);
                            if (fileSize > i + t.length + 1) {
                                if (array.isEqual(b, 0, t.length, t, 0)) {
                                    norm = false;
                                    setT = _gt;
                                    refT = elemBge;
                                    refM = he2[j].length + 1;
                                    storeB = array.append(new Copy().arrayCopy(aByte, ix + 1, he2[j].length), Ascii._SP);
                                } else if (array.isEqual(b, 0, t2.length, t2, 0)) {
                                    canStore = false;
                                }
                            }
                        }

                        // Other starts are tested in order: CDATA, comment, processing
                        // instruction, doctype. Each sets the end marker setT and refM, the number
                        // of bytes to skip. Anything else stays an elemTag ending at _gt.
                        if (norm) {
                            if (array.isEqual(b, 0, _cde.length, _cde, 0)) {
                                setT = _cd;
                                refT = elemCda;
                                refM = _cde.length;
                            } else if (array.isEqual(b, 0, _ccm.length, _ccm, 0)) {
                                setT = _cm;
                                refT = elemCmt;
                                refM = _ccm.length;
                            } else if (array.isEqual(b, 0, _cpr.length, _cpr, 0)) {
                                setT = _pr;
                                refT = elemPri;
                                refM = _cpr.length;
                            } else if (array.isEqual(b, 0, _cdt.length, _cdt, 0)) {
                                setT = _gt;
                                refT = elemDtp;
                                refM = _cdt.length;
                                boolean pcom = true;
                                // A doctype ends at _gt, or at _dt when _LB comes first, so that
                                // an internal subset is kept whole.
                                for (int j = ix; j < aByte.length && pcom; ++j) {
                                    if (aByte[j] == _gt[0]) {
                                        pcom = false;
                                        setT = _gt;
                                    }
                                    if (aByte[j] == Ascii._LB[0]) {
                                        pcom = false;
                                        setT = _dt;
                                    }
                                }
                            }
                        }
                    }
                    if (pass) {
                        ++i;
                    }
                }
                // Text between the previous piece and this markup becomes elemDat; none is written
                // before the first ordinary tag. Whitespace-only text collapses to length 0 but is
                // still written, and getElemRefs skips it.
                if ((setI > refI) && canDat) {
                    file.writeInt(elemDat, 0);
                    byte[] b = new Copy().arrayCopy(aByte, refI, setI - refI);
                    int idx = trimWhite(b);
                    b = new Copy().arrayCopy(b, 0, idx);
                    file.write(b, 0, b.length, 0);
                    refI = setI + 1;
                }
                if (setI > -1) {
                    // im2 is the buffer index of the end marker, or the buffer end when none is
                    // found.
                    int im2 = aByte.length;
                    pass = true;
                    for (int j = setI; j < aByte.length && pass; ++j) {
                        if (array.isEqual(aByte, j, setT.length, setT, 0)) {
                            pass = false;
                            im2 = j;
                        }
                    }

                    byte[] b = new byte[0];
                    if (refT == elemTag || refT == elemBgl || refT == elemBge || refT == elemCda) {
                        // The content between the opening prefix and the end marker, with
                        // whitespace collapsed.
                        b = new Copy().arrayCopy(aByte, setI + refM, im2 - setI - refM);
                        int idx = trimWhite(b);
                        b = new Copy().arrayCopy(b, 0, idx);
                        if (refT == elemBgl || refT == elemBge) {
                            b = array.append(storeB, b);
                            // elemBgl and elemBge content gets a trailing _FS unless it already
                            // ends in one; getElemRefs reads that as a self-closing element.
                            if (array.lastIndexOf(b, Ascii._FS) < b.length - 1) {
                                b = array.append(b, Ascii._FS);
                            }
                        }
                    } else {
                        b = new Copy().arrayCopy(aByte, setI + refM, im2 - setI - refM);
                        int idx = trimWhite(b);
                        b = new Copy().arrayCopy(b, 0, idx);
                    }
                    // An ordinary tag allows text records from now on, through canDat.
                    if (refT == elemTag) {
                        if (canStore) {
                            file.writeInt(elemTag, 0);
                        }
                        canDat = true;
                    } else if (refT == elemBgl) {
                        file.writeInt(elemBgl, 0);
                    } else if (refT == elemBge) {
                        file.writeInt(elemBge, 0);
                    } else if (refT == elemCda) {
                        file.writeInt(elemCda, 0);
                    } else if (refT == elemPri) {
                        file.writeInt(elemPri, 0);
                    } else if (refT == elemDtp) {
                        file.writeInt(elemDtp, 0);
                    } else if (refT == elemCmt) {
                        file.writeInt(elemCmt, 0);
                    } else {
                        file.writeInt(elemDat, 0);
                    }
                    // When canStore was cleared by a _he end tag, the piece's bytes are not
                    // stored; the flag then resets for the next piece.
                    if (canStore) {
                        file.write(b, 0, b.length, 0);
                    }
                    canStore = true;
                    // i moves from the markup start to the end marker, where the next inner scan
                    // resumes.
                    i = i + im2 - setI;
                    // Text for the next elemDat starts right after the end marker.
                    refI = im2 + setT.length;
                } else {
                    // No further markup was found, so the scan ends.
                    cont = false;
                }
            }
        } catch (Exception ex) {
        }

        // The file is closed whether or not the scan threw.
        rfile.closeRfile(raf, fn);
        return htm;
    }

    /**
     * Runs the full parse into the working directory and loads the String records into a Vector as
     * an Integer code, the name and, for value records, the value; the ListVect is then cleared.
     * Errors are added to err, and the Vector read so far is returned.
     */
    public Vector getElemRefs(String fn) {
        Vector vect = new Vector();
        try {

            ListVect f = getElemRefsList(fn, new Io().pwd(), 0);

            int i = 0;
            while (i < f.size(0)) {

                int io = f.readInt(i++, 0);
                vect.addElement(new Integer(io));
                int flg = io & 0xf0;
                vect.addElement(f.readString(i++, 0));
                // flg == 64 here and (io & 0x40) > 0 in getElemRefsList agree for every code
                // defined above, since no code sets 0x40 together with another high bit.
                if (flg == 64) {
                    vect.addElement(f.readString(i++, 0));
                }

            }
            f.clear();
            return vect;
        } catch (Exception ex) {
            err.addElement("getElemRefs:" + ex.toString());
        }
        return vect;
    }

    /**
     * Second stage of the parse: getElements fills tmp with raw pieces, and each piece becomes one
     * or more path-named records in channel 0 of out. A start record is followed by its attribute
     * triples, its content and its end record. Tag nesting is checked against the stack, and
     * problems go to err, which is reset first. Names pass through setLongName, so out must be
     * read from its start with a fresh last holder.
     */
    public void getElemRefs(String fn, ListVect out, ListVect tmp, int msx) {
        err = new Vector();
        // Holder for name compression, shared by every setLongName call of this run.
        byte[][][] last = initLast();
        try {

            // Names of the open elements, innermost last; their join is the path in each record
            // written.
            Vector stack = new Vector();
            boolean html = getElements(fn, tmp, msx);

            int count = tmp.size(0);
            int msxx = 0;
            int i = 0;
            while (i < count) {
                if (!fast && msxx++ > 8000) {
                    msxx = 0;
                    Thread.sleep(20);
                }

                int io = tmp.readInt(i++, 0);
                byte[] aByte = tmp.read(i++, 0);

                // At the last piece, more than one element still open is reported.
                if (count == i && stack.size() > 1) {
                    err.addElement("error: extra start tags");
                }

                // A processing instruction: getPairs splits it into a target and pairs. The target
                // is written as elemPri, and each pair as elemPrd with path!target!name and the
                // unescaped value.
                if (io == elemPri) {
                    Vector ve = getPairs(aByte);
                    byte[] b = new byte[0];
                    if (ve.size() > 0) {
                        b = strUtil.trim(new Copy().arrayCopy((byte[]) ve.elementAt(0)));
                    }

                    // c is the compressed path of the open elements; a non-empty path gets '!'
                    // before the target.
                    byte[] c = setLongName(stack, last);
                    if (c.length > 0) {
                        c = array.append(c, Ascii._EX);
                    }

                    out.writeInt(elemPri, 0);
                    byte[] cb = array.append(c, b);
                    out.write(cb, 0, cb.length, 0);

                    try {
                        int j = 1;
                        while (j < ve.size()) {
                            byte[] nodeB = strUtil.trim(new Copy().arrayCopy((byte[]) ve.elementAt(j++)));
                            byte[] valB = rmEscape(new Copy().arrayCopy((byte[]) ve.elementAt(j++)));
                            out.writeInt(elemPrd, 0);
                            byte[] nb = array.append(c, b, Ascii._EX, nodeB);
                            out.write(nb, 0, nb.length, 0);

                            out.write(valB, 0, valB.length, 0);

                        }
                    } catch (Exception e) {

                    }
                }

                // Doctype: the text before _LB is the name record (elemDtp), and the text after
                // it, if any, goes into an elemDtd record under the same name.
                if (io == elemDtp) {
                    int idx = array.indexOf(aByte, Ascii._LB);
                    if (idx < 0) {
                        idx = aByte.length;
                    }
                    byte[] s1 = strUtil.trim(array.subarray(aByte, 0, idx++));
                    byte[] s2 = new byte[0];
                    if (idx < aByte.length) {
                        s2 = strUtil.trim(array.subarray(aByte, idx, aByte.length));
                    }

                    byte[] c = setLongName(stack, last);
                    out.writeInt(elemDtp, 0);
                    byte[] b = array.append(c, s1);
                    out.write(b, 0, b.length, 0);

                    if (s2.length > 0) {
                        out.writeInt(elemDtd, 0);
                        b = array.append(c, s1);
                        out.write(b, 0, b.length, 0);

                        out.write(s2, 0, s2.length, 0);
                    }
                }

                // Ordinary tags and the listed elements; a leading _FS marks an end tag.
                if (io == elemTag || io == elemBgl || io == elemBge) {
                    boolean nuke = false;
                    // An end tag must match the innermost open name; for HTML both sides are
                    // uppercased before the comparison.
                    if (aByte[0] == Ascii._FS[0]) {
                        if (stack.size() > 0) {
                            byte[] s1 = new Copy().arrayCopy((byte[]) stack.elementAt(stack.size() - 1));
                            s1 = array.append(Ascii._FS, s1);
                            byte[] s2 = new Copy().arrayCopy(aByte);
                            if (html) {
                                array.textToUpper(s2);
                            }
                            byte[] s3 = new Copy().arrayCopy(s1);
                            if (html) {
                                array.textToUpper(s3);
                            }

                            // On a mismatch no end record is written. If the end tag matches the
                            // element one level out, that element is dropped from the stack and
                            // the inner one stays open; otherwise the stack is unchanged.
                            if (!array.isEqual(s2, s3)) {
                                err.addElement("error: tag pairs do not match at index " + i + " " + new String(aByte) + " " + new String(s1));

                                if (stack.size() > 1) {
                                    byte[] s4 = new Copy().arrayCopy((byte[]) stack.elementAt(stack.size() - 2));
                                    s4 = array.append(Ascii._FS, s4);
                                    byte[] s5 = new Copy().arrayCopy(s4);
                                    if (html) {
                                        array.textToUpper(s5);
                                    }
                                    if (array.isEqual(s2, s5)) {
                                        stack.removeElementAt(stack.size() - 2);
                                    }
                                }
                            } else {

                                // Matched: the end record is the path including this element plus
                                // a trailing '!', written before the pop.
                                out.writeInt(elemEnd, 0);
                                byte[] c = setLongName(stack, last);
                                byte[] b = array.append(c, Ascii._EX);
                                out.write(b, 0, b.length, 0);

                                stack.removeElementAt(stack.size() - 1);
                            }
                        } else {
                            err.addElement("error: extra end tags");
                        }
                    } else {
                        // A trailing _FS means '<x/>': it is removed, and the element is closed
                        // right after its attributes. elemBgl and elemBge are closed the same way.
                        if (aByte[aByte.length - 1] == Ascii._FS[0]) {
                            aByte = array.subarray(aByte, 0, aByte.length - 1);
                            nuke = true;
                        }
                        if (io == elemBgl || io == elemBge) {
                            nuke = true;
                        }
                        // ve[0] is the element name; it is pushed before the path is built, so the
                        // record names this element.
                        Vector ve = getPairs(aByte);
                        stack.addElement(strUtil.trim(new Copy().arrayCopy((byte[]) ve.elementAt(0))));
                        out.writeInt(io, 0);
                        byte[] c = setLongName(stack, last);
                        out.write(c, 0, c.length, 0);

                        // Each attribute becomes three records: elemAnm with path!name, elemAtr
                        // with the same name plus the value, and elemEnd with path!name!. format
                        // writes these as ' name', '="value"' and the attribute end.
                        try {
                            int j = 1;
                            while (j < ve.size()) {
                                byte[] nodeB = strUtil.trim(new Copy().arrayCopy((byte[]) ve.elementAt(j++)));
                                byte[] valB = new Copy().arrayCopy((byte[]) ve.elementAt(j++));
                                // getPairs has already removed entities; here whitespace inside
                                // the value is collapsed.
                                int idx = trimWhite(valB);
                                valB = new Copy().arrayCopy(valB, 0, idx);
                                out.writeInt(elemAnm, 0);
                                byte[] b = setLongName(stack, last);
                                b = array.append(b, Ascii._EX, nodeB);
                                out.write(b, 0, b.length, 0);

                                out.writeInt(elemAtr, 0);
                                b = setLongName(stack, last);
                                b = array.append(b, Ascii._EX, nodeB);

                                out.write(b, 0, b.length, 0);

                                out.write(valB, 0, valB.length, 0);

                                out.writeInt(elemEnd, 0);
                                b = setLongName(stack, last);
                                b = array.append(b, Ascii._EX, nodeB, Ascii._EX);

                                out.write(b, 0, b.length, 0);

                            }
                        } catch (Exception e) {
                            err.addElement("getElemRefs attrib:" + e.toString());
                        }

                        // Self-closed elements get their end record at once, using elemEnl or
                        // elemEne for the listed kinds so that format ends them with ' />' or '>'.
                        if (nuke) {
                            if (io == elemBgl) {
                                out.writeInt(elemEnl, 0);
                            } else if (io == elemBge) {
                                out.writeInt(elemEne, 0);
                            } else {
                                out.writeInt(elemEnd, 0);
                            }

                            byte[] b = setLongName(stack, last);
                            b = array.append(b, Ascii._EX);
                            out.write(b, 0, b.length, 0);

                            stack.removeElementAt(stack.size() - 1);
                        }
                    }
                }

                // Text records carry the path of the enclosing element and the unescaped text.
                // Empty text, such as whitespace-only text collapsed by getElements, is skipped.
                if (io == elemDat && aByte.length > 0) {
                    out.writeInt(elemDat, 0);
                    byte[] b = setLongName(stack, last);
                    out.write(b, 0, b.length, 0);
                    byte[] c = rmEscape(aByte);
                    out.write(c, 0, c.length, 0);

                }

                // CDATA is stored as read; an empty one is skipped.
                if (io == elemCda && aByte.length > 0) {
                    out.writeInt(elemCda, 0);
                    byte[] b = setLongName(stack, last);
                    out.write(b, 0, b.length, 0);

                    out.write(aByte, 0, aByte.length, 0);

                }
                // Comments are stored as read, including empty ones.
                if (io == elemCmt) {
                    out.writeInt(elemCmt, 0);
                    byte[] b = setLongName(stack, last);
                    out.write(b, 0, b.length, 0);

                    out.write(aByte, 0, aByte.length, 0);

                }
            }

        } catch (Exception ex) {
            err.addElement("getElemRefs byte:" + ex.toString());
        }

    }

    /**
     * Runs getElemRefs with its records going to tn plus the file name, or to the input's own
     * folder when tn is not a directory. The raw-piece list uses the same name plus "_tfv", and
     * clear() is called on it before returning. The returned ListVect holds byte records in
     * channel 0.
     */
    public ListVect getElemRefsArray(String fn, String tn, int msx) {
        strUtil.separatePath(fn);
        String filePath = strUtil.filePath;
        String fileName = strUtil.fileName;
        File fc = new File(tn);
        if (!fc.isDirectory()) {
            tn = filePath;
        }

        ListVect out = new ListVect();
        ListVect tmp = new ListVect();
        try {
            out.create(tn + fileName, 2);
            tmp.create(tn + fileName + "_tfv", 1);
            getElemRefs(fn, out, tmp, msx);

        } catch (Exception ex) {
            err.addElement("getElemRefs:" + ex.toString());
        }

        tmp.clear();
        return out;
    }

    /**
     * Works like getElemRefs(String), but keeps names and values as byte array copies read
     * straight from the byte ListVect.
     */
    public Vector getElemRefsB(String fn) {
        Vector vect = new Vector();
        try {

            ListVect f = getElemRefsArray(fn, new Io().pwd(), 0);

            int i = 0;
            while (i < f.size(0)) {

                int io = f.readInt(i++, 0);
                vect.addElement(new Integer(io));
                int flg = io & 0xf0;
                byte[] value = f.read(i++, 0);
                vect.addElement(new Copy().arrayCopy(value));

                if (flg == 64) {
                    value = f.read(i++, 0);
                    vect.addElement(new Copy().arrayCopy(value));
                }

            }
            f.clear();
            return vect;
        } catch (Exception ex) {
            err.addElement("getElemRefs:" + ex.toString());
        }
        return vect;
    }

    /**
     * Copies the byte records into a second ListVect named with "_str", turning names and values
     * into Strings with the platform default charset, then clears the byte list.
     */
    public ListVect getElemRefsList(String fn, String tn, int msx) {
        ListVect f = getElemRefsArray(fn, tn, msx);

        strUtil.separatePath(fn);
        String filePath = strUtil.filePath;
        String fileName = strUtil.fileName;
        File fc = new File(tn);
        if (!fc.isDirectory()) {
            tn = filePath;
        }

        ListVect out = new ListVect();
        out.create(tn + fileName + "_str", 2);
        int i = 0;
        while (i < f.size(0)) {

            int io = f.readInt(i++, 0);
            out.writeInt(io, 0);
            byte[] value = f.read(i++, 0);
            out.write(new String(value), 0);
            if ((io & 0x40) > 0) {
                value = f.read(i++, 0);
                out.write(new String(value), 0);
            }
        }
        f.clear();
        return out;
    }

    public Vector getErr() {
        return err;
    }

    /**
     * Expands a compressed name against last, which holds the previous name's segments, and stores
     * the result's segments back in last. Empty leading segments take the previous value at the
     * same index until the first non-empty one, and a trailing '!' marking an end record is kept.
     * With last = {a, b, c, d}, "!!c!e" becomes "a!b!c!e" and "!!x!" becomes "a!b!x!". An error
     * keeps the part built so far.
     */
    public String getLongName(String a_string, String[][] last) {
        String out = "";
        String[] b = new String[]{""};
        if (a_string.length() > 0) {
            try {
                boolean endRecord = false;
                if (a_string.charAt(a_string.length() - 1) == '!') {
                    endRecord = true;
                }
                b = strUtil.stringToArray(a_string, '!', 0, true);
                boolean body = true;
                if (b[0].length() < 1) {
                    b[0] = last[0][0];
                }
                out += b[0];
                for (int i1 = 1; i1 < b.length; ++i1) {
                    if (endRecord && (i1 == b.length - 1)) {
                        out += "!";
                    } else {
                        // body stays true only while segments are empty; after the first named
                        // segment, later empty segments stay empty.
                        if (body && b[i1].length() < 1 && last[0].length > i1) {

                            b[i1] = last[0][i1];
                        } else {
                            body = false;
                        }
                        out += "!" + b[i1];
                    }
                }
            } catch (Exception ex) {

            }
        }
        // An empty name returns "" and leaves last as a single empty segment.
        last[0] = new Copy().arrayCopy(b);
        return out;
    }

    /**
     * Byte twin of getLongName(String); for an empty name, last becomes an empty array rather than
     * one empty segment.
     */
    public byte[] getLongName(byte[] aByte, byte[][][] last) {
        byte[] out = new byte[0];
        byte[][] b = new byte[0][0];
        if (aByte.length > 0) {
            try {
                boolean endRecord = false;
                if (aByte[aByte.length - 1] == Ascii._EX[0]) {
                    endRecord = true;
                }
                b = array.arrayToArrays(aByte, Ascii._EX[0], 0, true);
                boolean body = true;
                if (b[0].length < 1) {
                    b[0] = new Copy().arrayCopy(last[0][0]);
                }
                out = new Copy().arrayCopy(b[0]);
                for (int i1 = 1; i1 < b.length; ++i1) {
                    if (endRecord && (i1 == b.length - 1)) {
                        out = array.append(out, Ascii._EX);
                    } else {
                        if (body && b[i1].length < 1 && last[0].length > i1) {

                            b[i1] = new Copy().arrayCopy(last[0][i1]);
                        } else {
                            body = false;
                        }
                        out = array.append(out, Ascii._EX, b[i1]);
                    }
                }
            } catch (Exception ex) {

            }
        }
        last[0] = new Copy().arrayCopy(b);
        return new Copy().arrayCopy(out);
    }

    /**
     * Splits a tag or processing-instruction body into its name followed by alternating attribute
     * names and values. The first pass cuts at each '=' outside quotes: img src="a b" alt='x'
     * gives [img src], ["a b" alt] and ['x']. The second pass splits each piece except the last at
     * its last space, or just after its last quote when that is later. The left part is the
     * previous value (or the name), and the right part is the next attribute name, which keeps its
     * leading space.
     */
    public Vector getPairs(String headP) {
        Vector vect = new Vector();
        String s = "", f = "";
        boolean quote = false;
        boolean blank = true;
        char type = '"';
        int refI = 0;
        int iLen = headP.length();

        for (int i = 0; i < iLen; ++i) {
            // blank means waiting for the first non-space character after the start or after an
            // '='. A quote found there turns on quote mode until the same quote returns, which
            // hides any '=' inside the quotes.
            if (blank) {
                if (headP.charAt(i) != ' ') {
                    blank = false;
                    if (headP.charAt(i) == '"') {
                        quote = true;
                        type = '"';
                    }
                    if (headP.charAt(i) == '\'') {
                        quote = true;
                        type = '\'';
                    }
                }
            } else {
                if (quote) {
                    if (headP.charAt(i) == type) {
                        quote = false;
                    }
                } else {
                    if (headP.charAt(i) == '=') {
                        blank = true;
                        s = headP.substring(refI, i);
                        f = rmEscape(s);
                        vect.addElement(f);
                        refI = i + 1;
                    }
                }
            }
            // At the last character, the rest of the string becomes the final piece.
            if ((i + 1) == iLen) {
                if (refI <= i) {
                    s = headP.substring(refI, i + 1);
                } else {
                    s = "";
                }
                f = rmEscape(s);
                vect.addElement(f);
            }
        }
        String[] b = new String[vect.size()];
        for (int i = 0; i < vect.size(); ++i) {
            b[i] = (String) vect.elementAt(i);
        }
        vect = new Vector();
        int pi = 0;
        // With no '=' outside quotes, the body comes back whole as the only element.
        if (b.length < 2) {
            vect.addElement(headP);
            return vect;
        }

        try {
            for (int i = 0; i < b.length; ++i) {
                b[i] = b[i].trim();
                pi = b[i].lastIndexOf(" ");
                int px, py;
                px = b[i].lastIndexOf("\"");
                py = b[i].lastIndexOf("'");
                if (px > pi) {
                    pi = px + 1;
                }
                if (py > pi) {
                    pi = py + 1;
                }
                // The last piece is all value, so it is not split.
                if (pi < 0 || (i + 1) == b.length) {
                    pi = b[i].length();
                }

                // Values and the name are trimmed and passed through stripChar for both quote
                // characters; the right part is only unescaped.
                String fx = b[i].substring(0, pi);
                fx = fx.trim();
                fx = strUtil.stripChar(fx, '"');
                fx = strUtil.stripChar(fx, '\'');
                vect.addElement(fx);
                if (i < b.length - 1) {
                    fx = b[i].substring(pi, b[i].length());

                    fx = rmEscape(fx);
                    vect.addElement(fx);
                }
            }
        } catch (Exception e) {
            err.addElement("getPairs:" + e.toString());
        }

        return vect;
    }

    /**
     * Byte twin of getPairs(String); values pass through stripByte with _QTS, and every element is
     * a copy.
     */
    public Vector getPairs(byte[] headP) {
        Vector vect = new Vector();
        byte[] s, f;
        boolean quote = false;
        boolean blank = true;
        byte type = Ascii._QT[0];
        int refI = 0;
        int iLen = headP.length;

        for (int i = 0; i < iLen; ++i) {
            if (blank) {
                if (headP[i] != Ascii._SP[0]) {
                    blank = false;
                    if (headP[i] == Ascii._QT[0]) {
                        quote = true;
                        type = Ascii._QT[0];
                    }
                    if (headP[i] == Ascii._AP[0]) {
                        quote = true;
                        type = Ascii._AP[0];
                    }
                }
            } else {
                if (quote) {
                    if (headP[i] == type) {
                        quote = false;
                    }
                } else {
                    // 0x3d plays the role of '=' in the String version.
                    if (headP[i] == 0x3d) {
                        blank = true;
                        s = array.subarray(headP, refI, i);
                        f = rmEscape(s);
                        vect.addElement(new Copy().arrayCopy(f));
                        refI = i + 1;
                    }
                }
            }
            if ((i + 1) == iLen) {
                if (refI <= i) {
                    s = array.subarray(headP, refI, i + 1);
                } else {
                    s = new byte[0];
                }
                f = rmEscape(s);
                vect.addElement(new Copy().arrayCopy(f));
            }
        }
        byte[][] b = new byte[vect.size()][0];
        for (int i = 0; i < vect.size(); ++i) {
            b[i] = new Copy().arrayCopy((byte[]) vect.elementAt(i));
        }
        vect = new Vector();
        int pi = 0;
        if (b.length < 2) {
            vect.addElement(new Copy().arrayCopy(headP));
            return vect;
        }

        try {
            for (int i = 0; i < b.length; ++i) {
                b[i] = strUtil.trim(b[i]);
                pi = array.lastIndexOf(b[i], Ascii._SP);
                int px, py;
                px = array.lastIndexOf(b[i], Ascii._QT);
                py = array.lastIndexOf(b[i], Ascii._AP);
                if (px > pi) {
                    pi = px + 1;
                }
                if (py > pi) {
                    pi = py + 1;
                }
                if (pi < 0 || (i + 1) == b.length) {
                    pi = b[i].length;
                }

                byte[] fx = array.subarray(b[i], 0, pi);
                fx = strUtil.trim(fx);
                fx = strUtil.stripByte(fx, _QTS);
                vect.addElement(new Copy().arrayCopy(fx));
                if (i < b.length - 1) {
                    fx = array.subarray(b[i], pi, b[i].length);

                    fx = rmEscape(fx);
                    vect.addElement(new Copy().arrayCopy(fx));
                }
            }
        } catch (Exception e) {
            err.addElement("getPairs:" + e.toString());
        }

        return vect;
    }

    /**
     * Rewrites each multi-byte UTF-8 sequence as the utf prefix, the code point's digits and
     * Ascii._SC, and passes single bytes through unchanged. For example, C3 A9 becomes utf,
     * hex[14], hex[9] and then _SC. Empty input is returned as a copy.
     */
    public byte[] getUtf(byte[] aByte) {
        byte[] baseBg = new Copy().arrayCopy(aByte);
        if (aByte.length > 0) {
            int[] pos = new int[1];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            do {
                byte[] b = decodeUtf8(aByte, pos);
                // decodeUtf8 returns a single byte only when it did not decode a sequence.
                if (b.length == 1) {
                    outStream.write(b, 0, 1);
                } else {
                    outStream.write(utf, 0, utf.length);
                    outStream.write(b, 0, b.length);
                    outStream.write(Ascii._SC, 0, 1);
                }
            } while (pos[0] < aByte.length);
            baseBg = outStream.toByteArray();
            try {
                outStream.close();
            } catch (Exception ex) {

            }
        }
        return new Copy().arrayCopy(baseBg);
    }

    /**
     * Walks the byte records of an HTML parse with readElem and writes each table body as a CSV
     * file. A text record matched by compareBaseEnd against A!H1!EM becomes the title, and a start
     * matched against TABLE!TBODY opens a table. Each cell contributes its texts, each row end
     * emits one CSV line, and the end of the table body writes the rows to tn + "_" + title +
     * ".csv".
     */
    public void htmlToCsv(ListVect file, String tn) {
        boolean tb = false;
        boolean nv = false;
        XmlMsgB msgB = new XmlMsgB();
        int l;
        Vector vc = new Vector();
        FileVect out = new FileVect();
        out.open(tn + "_html_to_csv", 1);
        String title = "";

        // readElem returns -1 at the end; 0x02 is a start, 0x04 a text and 0x0a an end record.
        // msgB keeps the name state, so each record is read once and in order.
        while ((l = readElem(file, msgB)) > -1) {
            if (!tb) {
                if (l == 0x04 && msgB.compareBaseEnd(this, 3, "A!H1!EM".getBytes())) {
                    title = new String(msgB.getVal());
                }
                if (l == 0x02 && msgB.compareBaseEnd(this, 2, "TABLE!TBODY".getBytes())) {
                    tb = true;
                    vc = new Vector();
                }
            }
            if (tb) {
                // End of the table body: the rows go to a file named from the latest title, and
                // the buffer is reopened for the next table.
                if (l == 0x0a && msgB.compareBaseEnd(this, 3, "TABLE!TBODY!".getBytes())) {
                    // Spaces, quotes, parentheses and dots become '_', so "Sales (net)." gives
                    // "Sales__net__".
                    String fnc = title.replace(' ', '_');
                    fnc = fnc.replace('"', '_');
                    fnc = fnc.replace('(', '_');
                    fnc = fnc.replace(')', '_');
                    fnc = fnc.replace('.', '_');
                    new Io().writeFileVectBytes(tn + "_" + fnc + ".csv", out, 0);
                    out.clear();
                    out.open(tn + "_html_to_csv", 1);
                    tb = false;
                }
                // End of a row: the collected cells become one CSV line.
                if (l == 0x0a && msgB.compareBaseEnd(this, 3, "TBODY!TR!".getBytes())) {
                    String[] a = new String[vc.size()];
                    for (int li = 0; li < vc.size(); ++li) {
                        a[li] = (String) vc.elementAt(li);
                    }
                    out.write(strUtil.setCsv(a) + "\r\n", 0);

                    vc = new Vector();
                    nv = false;
                }
                // End of a cell: a cell without text still adds an empty field, which keeps the
                // columns aligned.
                if (l == 0x0a && msgB.compareBaseEnd(this, 3, "TR!TD!".getBytes())) {
                    if (!nv) {
                        vc.addElement("");
                    }
                    nv = false;
                }
                // Each text record inside the table is a cell value, so several texts in one cell
                // give several fields.
                if (l == 0x04) {
                    nv = true;
                    vc.addElement(new String(msgB.getVal()));
                }
            }
        }
        out.clear();
    }

    /**
     * A one-slot holder: methods replace last[0] with the newest name segments, and the caller
     * keeps the same holder between calls.
     */
    public byte[][][] initLast() {
        byte[][][] last = new byte[1][][];
        last[0] = new byte[0][];
        return last;
    }

    public static void main(String[] args) {
        Xml xml = new Xml();
        Util strUtil = xml.strUtil;
        Io io = new Io();
        String dir = io.pwd();

        FileVect out = null;
        boolean h2c = false;
        if (args.length > 1 && args[0].equals("csv")) {
            h2c = true;
        }

        int ai = h2c ? 1 : 0;
        ListVect file = xml.getElemRefsArray(args[ai], dir, 0);

        if (!h2c) {
            if (args.length > 1) {
                xml.formatb(file, "tmfile", dir, 0);

                int size = file.size(1);
                dir = args[ai] + "_out";
                strUtil.rmFile(new File(dir));
                Rfile rfile = new Rfile();
                RandomAccessFile raf = rfile.openRfile(dir);
                // Copies each line that formatb wrote to channel 1 into the output file, in order.
                for (int i = 0; i < size; ++i) {
                    byte[] aByte = file.read(i, 1);
                    rfile.writeRfile(raf, aByte, false);
                }
                rfile.closeRfile(raf, dir);

            } else {
                out = new FileVect();
                out.open(args[ai] + "_layout_fv", 1);

                // The listing expands each name with a fresh holder, the same way readElem does.
                byte[][][] last = xml.initLast();
                int i = 0;
                while (i < file.size(0)) {

                    int rd = file.readInt(i++, 0);
                    byte[] anm = file.read(i++, 0);

                    anm = xml.getLongName(anm, last);
                    // b is the last segment: the element or attribute name, or an empty segment
                    // for end records.
                    byte[] b = xml.getBaseEnd(last, 1, 0);
                    int typ = rd & 0x0f;
                    out.write(Integer.toString(typ) + " " + new String(b) + "\r\n", 0);
                    out.write(new String(anm) + "\r\n", 0);
                    xml.txt.text("A:" + Integer.toString(typ) + " " + new String(b) + "\r\n", true, null);

                    byte[] value = new byte[0];
                    // A value record's value is printed with a label for its kind, 4 to 9.
                    if ((rd & 0x40) > 0) {
                        value = file.read(i++, 0);
                        if (typ == 4) {
                            out.write("data=" + new String(value) + "\r\n", 0);
                            xml.txt.text("ELM:" + new String(value), true, null);
                        }
                        if (typ == 5) {
                            out.write("cdata=" + new String(value) + "\r\n", 0);
                            xml.txt.text("DAT:" + new String(value), true, null);
                        }
                        if (typ == 6) {
                            out.write("atr=" + new String(value) + "\r\n", 0);
                            xml.txt.text("ATR:" + new String(value), true, null);
                        }
                        if (typ == 7) {
                            out.write("proc instruc=" + new String(value) + "\r\n", 0);
                            xml.txt.text("PRC:" + new String(value), true, null);
                        }
                        if (typ == 8) {
                            out.write("doc type=" + new String(value) + "\r\n", 0);
                            xml.txt.text("DOC:" + new String(value), true, null);
                        }
                        if (typ == 9) {
                            out.write("comment=" + new String(value) + "\r\n", 0);
                            xml.txt.text("TXT:" + new String(value), true, null);
                        }
                    }
                }
            }
        } else {
            xml.htmlToCsv(file, args[ai]);
        }

        file.clear();
        // Errors go into the layout listing when there is one; otherwise they are reported through
        // txt.
        Vector eVect = xml.getErr();
        int ie = 0;
        while (ie < eVect.size()) {
            if (out != null) {
                out.write((String) eVect.elementAt(ie++) + "\r\n", 0);
            } else {
                xml.txt.text((String) eVect.elementAt(ie++), true, null);
            }
        }
        if (out != null) {
            io.writeFileVectBytes(args[ai] + "_layout", out, 0);
            out.clear();
        }
    }

    /**
     * Indent for a name of x segments: 3 spaces per level below the first. pad(3) gives 6 spaces,
     * while pad(1) and smaller give none.
     */
    public String pad(int x) {
        x = x - 1;
        x = x * 3;
        String out = "";
        for (int i = 0; i < x; ++i) {
            out += " ";
        }
        return out;
    }

    /**
     * Byte twin of pad; it returns a copy.
     */
    public byte[] padb(int x) {
        x = x - 1;
        x = x * 3;
        byte[] out = new byte[0];
        for (int i = 0; i < x; ++i) {
            out = array.append(out, Ascii._SP);
        }
        return new Copy().arrayCopy(out);
    }

    /**
     * Reads the record at msg.getCnt() from channel 0: its code, its name expanded with msg.last,
     * and a value when bit 0x40 is set (null otherwise). It then moves the counter past the record
     * and returns the kind, code & 0x0f, or -1 at the end or on an error. The same msg must be
     * used from the first record on, because each name is expanded against the previous one.
     */
    public int readElem(ListVect file, XmlMsg msg) {
        int num = -1;
        try {

            int cnt = msg.getCnt();
            if (cnt < file.size(0)) {
                int typ = file.readInt(cnt++, 0);
                msg.setTag(getLongName(file.readString(cnt, 0), msg.last));
                String value = null;
                boolean exists = (typ & 0x40) > 0;
                if (exists) {
                    value = file.readString(++cnt, 0);
                }
                msg.setVal(value);
                msg.setTyp(typ);
                msg.setCnt(++cnt);
                num = typ & 0x0f;
            }
        } catch (Exception ex) {
            txt.text("Xml.readElem " + ex.toString(), true, null);
        }

        return num;
    }

    /**
     * Byte twin of readElem; a record without a value gets an empty array.
     */
    public int readElem(ListVect file, XmlMsgB msgB) {
        int num = -1;
        try {

            int cnt = msgB.getCnt();
            if (cnt < file.size(0)) {
                int typ = file.readInt(cnt++, 0);
                msgB.setTag(getLongName(file.read(cnt, 0), msgB.last));

                boolean exists = (typ & 0x40) > 0;
                if (exists) {
                    byte[] value = file.read(++cnt, 0);
                    msgB.setVal(new Copy().arrayCopy(value));
                } else {
                    msgB.setVal(new byte[0]);
                }
                msgB.setTyp(typ);
                msgB.setCnt(++cnt);
                num = typ & 0x0f;
            }
        } catch (Exception ex) {
            txt.text("Xml.readElem " + ex.toString(), true, null);
        }

        return num;
    }

    /**
     * Same as the ListVect version, over a Vector laid out by getElemRefs(String): an Integer
     * code, the name and an optional value.
     */
    public int readElem(Vector vect, XmlMsg msg) {
        int num = -1;
        try {
            int cnt = msg.getCnt();
            if (cnt < vect.size()) {
                int typ = ((Integer) vect.elementAt(cnt++)).intValue();
                msg.setTag(getLongName((String) vect.elementAt(cnt), msg.last));

                String value = null;
                boolean exists = (typ & 0x40) > 0;
                if (exists) {
                    value = (String) vect.elementAt(++cnt);
                }
                msg.setVal(value);
                msg.setTyp(typ);
                msg.setCnt(++cnt);
                num = typ & 0x0f;
            }
        } catch (Exception ex) {
            txt.text("Xml.readElem " + ex.toString(), true, null);
        }

        return num;
    }

    /**
     * Same again, over the Vector from getElemRefsB, with the byte array entries copied.
     */
    public int readElem(Vector vect, XmlMsgB msgB) {
        int num = -1;
        try {

            int cnt = msgB.getCnt();
            if (cnt < vect.size()) {
                int typ = ((Integer) vect.elementAt(cnt++)).intValue();
                msgB.setTag(getLongName(new Copy().arrayCopy((byte[]) vect.elementAt(cnt)), msgB.last));

                boolean exists = (typ & 0x40) > 0;
                if (exists) {
                    byte[] value = (byte[]) vect.elementAt(++cnt);
                    msgB.setVal(new Copy().arrayCopy(value));
                } else {
                    msgB.setVal(new byte[0]);
                }
                msgB.setTyp(typ);
                msgB.setCnt(++cnt);
                num = typ & 0x0f;
            }
        } catch (Exception ex) {
            txt.text("Xml.readElem " + ex.toString(), true, null);
        }

        return num;
    }

    /**
     * "&amp;" is replaced last so that "&amp;lt;" turns into "&lt;" and not into "<". "&copy;"
     * becomes the marker _Copyright_, which setEscape turns back.
     */
    public String rmEscape(String s) {
        String out = s;
        try {
            out = subEscape(out, "&lt;", "<");
            out = subEscape(out, "&gt;", ">");
            out = subEscape(out, "&quot;", "\"");
            out = subEscape(out, "&apos;", "'");
            out = subEscape(out, "&copy;", "_Copyright_");
            out = subEscape(out, "&nbsp;", " ");
            out = subEscape(out, "&amp;", "&");
        } catch (Exception e) {
            err.addElement("rmEscape:" + e.toString());
        }
        return out;
    }

    /**
     * Byte twin of rmEscape(String), with the same order; _COPY plays the role of the _Copyright_
     * marker.
     */
    public byte[] rmEscape(byte[] aByte) {
        byte[] out = new Copy().arrayCopy(aByte);
        try {
            out = subEscape(out, _ELT, Ascii._LT);
            out = subEscape(out, _EGT, Ascii._GT);
            out = subEscape(out, _EQT, Ascii._QT);
            out = subEscape(out, _EAP, Ascii._AP);
            out = subEscape(out, _ECOPY, _COPY);
            out = subEscape(out, _ENBSP, Ascii._SP);
            out = subEscape(out, _EAN, Ascii._AN);
        } catch (Exception e) {
            err.addElement("rmEscape:" + e.toString());
        }
        return new Copy().arrayCopy(out);
    }

    /**
     * "&" is escaped first so that the ampersands added by the later replacements are not escaped
     * again. "&nbsp;" is never produced here; format adds it for text made only of spaces.
     */
    public String setEscape(String s) {
        String out = s;
        try {
            out = subEscape(out, "&", "&amp;");
            out = subEscape(out, "<", "&lt;");
            out = subEscape(out, ">", "&gt;");
            out = subEscape(out, "\"", "&quot;");
            out = subEscape(out, "'", "&apos;");
            out = subEscape(out, "_Copyright_", "&copy;");
        } catch (Exception e) {
            err.addElement("rmEscape:" + e.toString());
        }
        return out;
    }

    /**
     * Byte twin of setEscape(String); _AN is replaced first for the same reason.
     */
    public byte[] setEscape(byte[] aByte) {
        byte[] out = new Copy().arrayCopy(aByte);
        try {
            out = subEscape(out, Ascii._AN, _EAN);
            out = subEscape(out, Ascii._LT, _ELT);
            out = subEscape(out, Ascii._GT, _EGT);
            out = subEscape(out, Ascii._QT, _EQT);
            out = subEscape(out, Ascii._AP, _EAP);
            out = subEscape(out, _COPY, _ECOPY);
        } catch (Exception e) {
            err.addElement("rmEscape:" + e.toString());
        }
        return new Copy().arrayCopy(out);
    }

    public void setFast(boolean fst) {
        fast = fst;
    }

    /**
     * Builds the compressed name for the path in vect against the previous path in last, then
     * stores vect in last. A segment is left empty when it equals the previous segment at the same
     * index and lies before the previous path's last two segments. With previous a, b, c, d, the
     * path a, b, c, e gives "!!c!e". With previous a, b, the path a, b, x gives "a!b!x", because
     * nothing is omitted when the previous path has fewer than three segments.
     */
    public String setLongName(Vector vect, String[][] last) {
        String out = "";
        int i1 = last[0].length;
        String[][] current = new String[1][vect.size()];
        for (int i = 0; i < vect.size(); ++i) {
            current[0][i] = (String) vect.elementAt(i);
            if ((i < (i1 - 2)) && current[0][i].equals(last[0][i])) {
                out += (i == 0 ? "" : "!");
            } else {
                out += (i == 0 ? "" : "!") + current[0][i];
            }
        }
        last[0] = new Copy().arrayCopy(current[0]);
        return out;
    }

    /**
     * Byte twin of setLongName for String arrays; it returns a copy.
     */
    public byte[] setLongName(Vector vect, byte[][][] last) {
        byte[] out = new byte[0];
        int i1 = last[0].length;
        byte[][][] current = new byte[1][vect.size()][0];
        for (int i = 0; i < vect.size(); ++i) {
            current[0][i] = new Copy().arrayCopy((byte[]) vect.elementAt(i));
            if ((i < (i1 - 2)) && array.isEqual(current[0][i], last[0][i])) {
                if (i != 0) {
                    out = array.append(out, Ascii._EX);
                }
            } else if (i == 0) {
                out = array.append(out, current[0][i]);
            } else {
                out = array.append(out, Ascii._EX, current[0][i]);
            }
        }
        last[0] = new Copy().arrayCopy(current[0]);
        return new Copy().arrayCopy(out);
    }

    /**
     * Replaces every occurrence of input with output. The search restarts right after the inserted
     * output, so an output that contains input, as with "&" and "&amp;", is not matched again.
     * input must not be empty: an empty string matches at every offset and the loop does not end.
     */
    public String subEscape(String s, String input, String output) {
        String out = s;
        try {
            int cnt = input.length();
            String sx = "";
            int index = -1;
            int offset = 0;
            while ((index = out.indexOf(input, offset)) > -1) {
                sx = "";
                if (index > 0) {
                    sx = out.substring(0, index);
                }
                sx = sx + output;
                // offset points just past the inserted text. For "a&b" with "&" to "&amp;": index
                // 1, sx "a&amp;", offset 6, out "a&amp;b", and the next search from 6 finds
                // nothing.
                offset = sx.length();
                if ((index + cnt) < out.length()) {
                    sx += out.substring(index + cnt, out.length());
                }
                out = sx;
            }
        } catch (Exception e) {
            err.addElement("subEscape:" + e.toString());
        }
        return out;
    }

    /**
     * Byte twin of subEscape(String), with the same restart just after the inserted output.
     */
    public byte[] subEscape(byte[] aByte, byte[] input, byte[] output) {
        byte[] out = new Copy().arrayCopy(aByte);
        try {
            int cnt = input.length;
            byte[] sx;
            int index = -1;
            int offset = 0;
            while ((index = array.indexOf(out, input, offset)) > -1) {
                sx = new byte[0];
                if (index > 0) {
                    sx = array.subarray(out, 0, index);
                }
                sx = array.append(sx, output);
                offset = sx.length;
                if ((index + cnt) < out.length) {
                    sx = array.append(sx, array.subarray(out, index + cnt, out.length));
                }
                out = sx;
            }
        } catch (Exception e) {
            err.addElement("subEscape:" + e.toString());
        }
        return new Copy().arrayCopy(out);
    }

    /**
     * Compacts a in place: each run of space, tab, CR or LF becomes one space, leading and
     * trailing runs are dropped, and the new length is returned; the bytes past that length are
     * left over. For example, "  a \t\r\nb  " becomes "a b" with length 3.
     */
    public int trimWhite(byte[] a) {
        int ip = 0x20;
        int it = 0x09;
        int ir = 0x0d;
        int in = 0x0a;
        int c = 0;
        int j = -1;
        for (int i = 0; i < a.length; ++i) {
            if (a[i] == ip || a[i] == it || a[i] == ir || a[i] == in) {
                // j is c just after the last whitespace write, so a run writes at most one space;
                // the c > 0 test drops leading runs.
                if ((j < c) && (c > 0)) {
                    a[c++] = (byte) ip;
                }
                j = c;
            } else {
                if (c < i) {
                    a[c] = a[i];
                }
                ++c;
            }
        }
        // The compaction can leave one trailing space, from the final run, and this loop removes
        // it.
        boolean space = true;
        while (space && c > 0) {
            if (a[c - 1] == ip) {
                --c;
            } else {
                space = false;
            }
        }

        return c;
    }
}
