/*
 * JUnit tests that drive Xml end to end. Each test writes input text into a temporary folder, runs
 * an Xml entry point or parser on it, and compares the files or record lists it produces with
 * exact expected text. The records helpers print a record list one line per record, so that the
 * different parsers can be compared as plain strings. They rely on a record layout of an int type,
 * a name, and then a value only when bit 0x40 of the type is set.
 */
package melrofen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlTest {

    /**
     * The folder is new for each test and is deleted after it, so the file counts that tests
     * assert see only the files made by that test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Xml xml = new Xml();

    /**
     * Returns the path, because Xml takes file names and not streams.
     */
    String write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    String read(String fn) throws Exception {
        return new String(Files.readAllBytes(new File(fn).toPath()), "UTF-8");
    }

    // One line per list entry: type, then name and value as text.
    String records(ListVect f) {
        // Reads list 0 and uses up two or three entries per record, with i moved forward inside
        // the expression. For example, the entries 68, "!b!e", "u <" give "68 !b!e = u <", since
        // 68 has bit 0x40 set.
        String out = "";
        for (int i = 0; i < f.size(0); ) {
            int io = f.readInt(i++, 0);
            out += io + " " + f.readString(i++, 0) + ((io & 0x40) > 0 ? " = " + f.readString(i++, 0) : "") + "\n";
        }
        return out;
    }

    /**
     * Does the same as the ListVect version, but for a Vector whose names and values can be
     * Strings or byte arrays; text turns either kind into a String.
     */
    String records(Vector v) {
        String out = "";
        for (int i = 0; i < v.size(); ) {
            int io = ((Integer) v.elementAt(i++)).intValue();
            out += io + " " + text(v.elementAt(i++)) + ((io & 0x40) > 0 ? " = " + text(v.elementAt(i++)) : "") + "\n";
        }
        return out;
    }

    String text(Object o) {
        return o instanceof byte[] ? new String((byte[]) o) : (String) o;
    }

    /**
     * Joins the entries of list 1, where format puts its output lines.
     */
    String formatted(ListVect f) {
        String out = "";
        for (int i = 0; i < f.size(1); ++i) {
            out += f.readString(i, 1);
        }
        return out;
    }

    /**
     * With one argument, main writes fn + "_layout". The mismatched closer </d> inside <c> ends
     * the records with an error line that gives the index and both names.
     */
    @Test
    public void layoutListsRecordsAndErrors() throws Exception {
        String fn = write("a.xml", "<r a=\"1\"><b>t</b><c>u</d></c></r>");
        Xml.main(new String[]{fn});
        assertEquals("2 r\r\nr\r\n3 a\r\nr!a\r\n6 a\r\nr!a\r\natr=1\r\n10 \r\nr!a!\r\n"
                + "2 b\r\nr!b\r\n4 b\r\nr!b\r\ndata=t\r\n10 \r\nr!b!\r\n"
                + "2 c\r\nr!c\r\n4 c\r\nr!c\r\ndata=u\r\n10 \r\nr!c!\r\n10 \r\nr!\r\n"
                + "error: tag pairs do not match at index 14 /d /c\r\n", read(fn + "_layout"));
    }

    /**
     * With a second argument, main writes fn + "_out" indented by three spaces per level. The last
     * assertion checks that this output parses back to the same records as the input.
     */
    @Test
    public void formatWritesIndentedMarkupThatParsesBack() throws Exception {
        String fn = write("f.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE doc [<!ELEMENT e EMPTY>]>\n<doc id=\"d1\">\n  <e/>\n  <t>hi &amp; bye</t>\n"
                + "  <s>&nbsp;</s>\n  <!-- c -->\n  <d><![CDATA[a<b]]></d>\n</doc>\n");
        Xml.main(new String[]{fn, "x"});
        assertEquals("<?xml version=\"1.0\"?>\r\n<!DOCTYPE doc [<!ELEMENT e EMPTY>]>\r\n<doc id=\"d1\">\r\n   <e />\r\n   <t>hi &amp; bye</t>\r\n"
                + "   <s>&nbsp;</s>\r\n<!--c-->\r\n   <d>\r\n\r\n   <![CDATA[a<b]]>\r\n   </d>\r\n</doc>\r\n",
                read(fn + "_out"));
        assertEquals(records(xml.getElemRefsB(fn)), records(xml.getElemRefsB(fn + "_out")));
    }

    /**
     * The file name is built from the h1 title with each character that is not a letter or digit
     * turned into '_'. For example, "Sales \"Q1\" (EU)." gives "Sales__Q1___EU__". Fields are
     * quoted as setCsv does. Three files in the folder means the input plus one CSV per table.
     */
    @Test
    public void csvWritesOneFilePerTableNamedFromTitle() throws Exception {
        String fn = write("t.html", "<html><body><a><h1><em>Sales \"Q1\" (EU).</em></h1></a>\n"
                + "<table><tbody>\n<tr><td>Name</td><td></td></tr>\n<tr><td>Bob</td><td>says \"hi\", then</td></tr>\n"
                + "</tbody></table>\n<a><h1><em>Other</em></h1></a><table><tbody><tr><td>1</td></tr></tbody></table>"
                + "</body></html>");
        Xml.main(new String[]{"csv", fn});
        assertEquals("Name,\r\nBob,\"says \"\"hi\"\", then\"\r\n", read(fn + "_Sales__Q1___EU__.csv"));
        assertEquals("1\r\n", read(fn + "_Other.csv"));
        assertEquals(3, tmp.getRoot().list().length);
    }

    /**
     * All four parsers must give the same records. The array and list parsers keep backing files
     * in dir, so the count of 1 at the end shows that clear deleted them and only the input
     * remains.
     */
    @Test
    public void parsersGiveTheSameRecordsAndReportExtraTags() throws Exception {
        String fn = write("p.xml", "<a x=\"1\"><b><c><d>t</d></c><e>u &lt;</e></b></a>");
        String dir = tmp.getRoot().getPath();
        ListVect array = xml.getElemRefsArray(fn, dir, 0);
        String expected = records(array);
        array.clear();
        ListVect list = xml.getElemRefsList(fn, dir, 0);
        assertEquals(expected, records(list));
        list.clear();
        assertEquals(expected, records(xml.getElemRefs(fn)));
        assertEquals(expected, records(xml.getElemRefsB(fn)));
        // Names are given relative to the previous name: "!!c!" leaves the shared leading segments
        // empty. Values come back unescaped, as "u <" shows.
        assertTrue(expected.contains("138 !!c!\n") && expected.contains("68 !b!e = u <\n"));
        assertEquals(1, tmp.getRoot().list().length);

        // Here <a> and <b> are never closed. The exact one-element check at 831 shows that errors
        // from this call do not carry over to the next one.
        xml.getElemRefs(write("s.xml", "<r><a><b></b></r>"));
        assertEquals("error: extra start tags", xml.getErr().elementAt(0));
        xml.getElemRefs(write("e.xml", "<r></r></x>"));
        assertEquals("[error: extra end tags]", xml.getErr().toString());
    }

    /**
     * readElem returns -1 at the end of the records. On the cursor, each compressed name is
     * expanded to the full path.
     */
    @Test
    public void readElemExpandsNamesOnTheCursor() throws Exception {
        String fn = write("r.xml", "<a><b><c><d>t</d></c><e>u</e></b></a>");
        Vector v = xml.getElemRefs(fn);
        XmlMsg msg = new XmlMsg();
        String tags = "";
        int typ;
        while ((typ = xml.readElem(v, msg)) > -1) {
            tags += typ + " " + msg.getTag() + " " + msg.getVal() + "\n";
            if (typ == 4 && msg.getVal().equals("t")) {
                // With a!b!c!d current, getBase takes the first two segments, and getBaseEnd takes
                // two segments ending one short of the last.
                assertEquals("a!b", xml.getBase(msg, 2));
                assertEquals("b!c", xml.getBaseEnd(msg, 2, 1));
            }
        }
        assertEquals("2 a null\n2 a!b null\n2 a!b!c null\n2 a!b!c!d null\n4 a!b!c!d t\n10 a!b!c!d! null\n"
                + "10 a!b!c! null\n2 a!b!e null\n4 a!b!e u\n10 a!b!e! null\n10 a!b! null\n10 a! null\n", tags);

        ListVect f = xml.getElemRefsArray(fn, tmp.getRoot().getPath(), 0);
        XmlMsgB msgB = new XmlMsgB();
        String tagsB = "";
        while ((typ = xml.readElem(f, msgB)) > -1) {
            tagsB += typ + " " + new String(msgB.getTag()) + " " + (typ == 4 ? new String(msgB.getVal()) : "null") + "\n";
        }
        f.clear();
        assertEquals(tags, tagsB);
        // The last record read was "a!", which splits into "a" and "", so its first two segments
        // join to "a!".
        assertEquals("a!", new String(xml.getBase(msgB, 2)));
    }

    /**
     * A limit of 0 lets the whole document through. The String formatter pads comment and CDATA
     * text with spaces, unlike the output of main at 790.
     */
    @Test
    public void formatWritesStringRecordsUpToTheLimit() throws Exception {
        String fn = write("g.xml", "<!DOCTYPE r [<!ENTITY q \"x\">]><r><a k=\"v\">x</a><s>&nbsp;&nbsp;</s><!--c--><d><![CDATA[q]]></d></r>");
        ListVect f = xml.getElemRefsList(fn, tmp.getRoot().getPath(), 0);
        xml.format(f, fn, "", 0);
        assertEquals("<!DOCTYPE r [<!ENTITY q \"x\">]>\r\n<r>\r\n   <a k=\"v\">\r\n      x\r\n   </a>\r\n   <s>&nbsp;&nbsp;</s>\r\n<!-- c -->\r\n   <d>\r\n\r\n"
                + "   <![CDATA[ q ]]>\r\n   </d>\r\n</r>\r\n", formatted(f));
        f.clear();
        f = xml.getElemRefsList(fn, tmp.getRoot().getPath(), 0);
        // With limit 5, the output stops after the DOCTYPE line and is followed by a blank line
        // and the message.
        xml.format(f, fn, "", 5);
        assertEquals("<!DOCTYPE r [<!ENTITY q \"x\">]>\r\n\r\nMaximum Length Exceeded\r\n", formatted(f));
        f.clear();
    }

    /**
     * setLongName writes each leading segment shared with last as empty and then stores the path
     * in last. This is why the second call with the same path gives a different result.
     */
    @Test
    public void longNamesCompressAndExpand() {
        Vector path = new Vector();
        path.addElement("html");
        path.addElement("body");
        path.addElement("span");
        String[][] last = new String[][]{{"html", "body", "div", "p"}};
        assertEquals("!!span", xml.setLongName(path, last));
        assertEquals("!body!span", xml.setLongName(path, last));
        // last is reset so that the expansions start from the same segments the first compression
        // used. A trailing "!" adds an empty final segment, as 888 shows.
        last[0] = new String[]{"html", "body", "div", "p"};
        assertEquals("html!body!span", xml.getLongName("!!span", last));
        assertEquals("html!body!span!", xml.getLongName("!!span!", last));
        assertArrayEquals(new String[]{"html", "body", "span", ""}, last[0]);

        Vector pathB = new Vector();
        pathB.addElement("a".getBytes());
        pathB.addElement("c".getBytes());
        byte[][][] lastB = new byte[][][]{{"a".getBytes(), "b".getBytes(), "x".getBytes()}};
        assertEquals("!c", new String(xml.setLongName(pathB, lastB)));
        assertEquals("a!c!", new String(xml.getLongName("!c!".getBytes(), new byte[][][]{{"a".getBytes(), "b".getBytes(), "x".getBytes()}})));
    }

    /**
     * rmEscape decodes "&amp;" so that "&amp;lt;" stays the literal "&lt;" and is not decoded
     * again; setEscape encodes '&' before the other characters so that it round-trips. "&copy;"
     * maps to and from the marker.
     */
    @Test
    public void escapesRoundTripAndAmpersandGoesLast() {
        assertEquals("&lt; \"_Copyright_ <", xml.rmEscape("&amp;lt; &quot;&copy; &lt;"));
        assertEquals("&lt; \"_Copyright_ <", new String(xml.rmEscape("&amp;lt; &quot;&copy; &lt;".getBytes())));
        assertEquals("&amp;lt; &quot;&copy; &lt;", xml.setEscape("&lt; \"_Copyright_ <"));
        assertEquals("&amp;lt; &apos;&copy;&gt;", new String(xml.setEscape("&lt; '_Copyright_>".getBytes())));
    }

    /**
     * The result is the element name followed by alternating attribute names and values, with
     * either quote kind removed. A value may contain spaces, '=' and the other quote. Items are
     * trimmed before they are compared.
     */
    @Test
    public void getPairsSplitsNamesAndValues() {
        String tag = "img src=\"a b=c\"alt='say \"hi\"' w=3";
        Vector b = xml.getPairs(tag.getBytes());
        String[] s = new String[]{"img", "src", "a b=c", "alt", "say \"hi\"", "w", "3"};
        assertEquals(s.length, b.size());
        for (int i = 0; i < s.length; ++i) {
            assertEquals(s[i], new String((byte[]) b.elementAt(i)).trim());
            assertEquals(s[i], ((String) xml.getPairs(tag).elementAt(i)).trim());
        }
        assertEquals("br", new String((byte[]) xml.getPairs("br".getBytes()).elementAt(0)));
    }

    /**
     * Each complete UTF-8 sequence becomes "&#x", upper-case hex and ';'. For example, the bytes
     * C3 A9 give "&#xE9;". A lead byte followed by 0x41, or a sequence cut short at the end,
     * passes through unchanged.
     */
    @Test
    public void getUtfWritesCodePointsAndPassesBadBytes() throws Exception {
        byte[] in = xml.array.append("\u00e9\u20ac\ud83d\ude00".getBytes("UTF-8"),
                new byte[]{(byte) 0xc3, 0x41, (byte) 0xe2, (byte) 0x82});
        byte[] out = xml.array.append("&#xE9;&#x20AC;&#x1F600;".getBytes(), new byte[]{(byte) 0xc3, 0x41, (byte) 0xe2, (byte) 0x82});
        assertArrayEquals(out, xml.getUtf(in));
    }

    /**
     * br is closed at its start and its stray "</br>" is dropped, and img takes no closer. For
     * HTML, recognised here either by the file name or by a leading doctype, closers match
     * regardless of case; for XML, "</p>" does not close "<P>".
     */
    @Test
    public void htmlHasVoidElementsAndCaseFreeClosers() throws Exception {
        Vector v = xml.getElemRefs(write("h.html", "<body><p>a<br>b</br><img src=\"x\"></p><P>c</p></body>"));
        assertEquals("[]", xml.getErr().toString());
        String r = records(v);
        assertTrue(r.contains("45 body!p!br\n142 !p!br!\n68 !p = b\n43 body!p!img\n"));
        assertTrue(r.contains("70 !p!img!src = x\n138 !p!img!src!\n140 !p!img!\n"));

        xml.getElemRefs(write("d.txt", "<!DOCTYPE html>\n<body><P>c</p></body>"));
        assertEquals("[]", xml.getErr().toString());
        xml.getElemRefs(write("h.xml", "<r><P>c</p></r>"));
        assertTrue(xml.getErr().elementAt(0).toString().startsWith("error: tag pairs do not match"));
    }
}
