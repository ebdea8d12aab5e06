package melrofen.util;

import java.nio.ByteBuffer;

/**
 * The record list that Xml works on: a FileVect whose entries are ints, Strings or bytes.
 */
public class ListVect extends FileVect {

    public void create(String name, int lists) {
        open(name, lists);
    }

    public void writeInt(int i, int list) {
        write(ByteBuffer.allocate(4).putInt(i).array(), 0, 4, list);
    }

    public int readInt(int index, int list) {
        return ByteBuffer.wrap(read(index, list)).getInt();
    }

    public String readString(int index, int list) {
        return new String(read(index, list));
    }
}
