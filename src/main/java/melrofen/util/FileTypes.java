package melrofen.util;

/**
 * Tells file types apart by name and content.
 */
public class FileTypes {

    /**
     * True when fn ends in .htm or .html, or head starts, after white space, with "<!DOCTYPE html"
     * or "<html", in any case.
     */
    public boolean isHtml(String fn, byte[] head) {
        String name = fn.toLowerCase();
        if (name.endsWith(".htm") || name.endsWith(".html")) {
            return true;
        }
        Array array = new Array();
        byte[] b = array.subarray(new Util().trim(head), 0, 14);
        array.textToLower(b);
        String s = new String(b);
        return s.startsWith("<!doctype html") || s.startsWith("<html");
    }
}
