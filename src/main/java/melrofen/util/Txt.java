package melrofen.util;

import java.io.PrintStream;

/**
 * Text output.
 */
public class Txt {

    /**
     * Writes s to out, or to standard output when out is null; newLine ends the line.
     */
    public void text(String s, boolean newLine, PrintStream out) {
        if (out == null) {
            out = System.out;
        }
        if (newLine) {
            out.println(s);
        } else {
            out.print(s);
        }
    }
}
