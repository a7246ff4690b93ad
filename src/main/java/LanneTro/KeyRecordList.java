package LanneTro;

import java.util.ArrayList;

public final class KeyRecordList extends TypedRecord {
    public final int index;
    public final ArrayList<KeyRecord> items;

    public KeyRecordList(int index, ArrayList<KeyRecord> items) {
        // Fixed record tag passed to TypedRecord for this record type.
        super((byte) -30);
        this.index = index;
        // The list is stored by reference, not copied.
        this.items = items;
    }
}
