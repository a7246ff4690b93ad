/*
 * Holds a fixed record of eight strings and thirteen ints and flattens it into a Vector in field
 * order. The remaining methods return single fields under a second name.
 */
package GardeZa;

import java.util.Vector;

class ByteSink4 {
    String title;
    int type;
    int length;
    String text1;
    String text2;
    String text3;
    int flags1;
    int flags2;
    int flags3;
    int scale;
    int precision;
    int position;
    String format;
    int width;
    int depth;
    String note1;
    String note2;
    String note3;
    int code1;
    int code2;
    int code3;

    /**
     * Arguments are taken in field order and stored without checks. Passing -1 for scale, width or
     * depth makes toVector emit null in that slot.
     */
    public ByteSink4(String title, int type, int length, String text1, String text2, String text3, int flags1, int flags2, int flags3, int scale, int precision, int position, String format, int width, int depth, String note1, String note2, String note3, int code1, int code2, int code3) {
        this.title = title;
        this.type = type;
        this.length = length;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.flags1 = flags1;
        this.flags2 = flags2;
        this.flags3 = flags3;
        this.scale = scale;
        this.precision = precision;
        this.position = position;
        this.format = format;
        this.width = width;
        this.depth = depth;
        this.note1 = note1;
        this.note2 = note2;
        this.note3 = note3;
        this.code1 = code1;
        this.code2 = code2;
        this.code3 = code3;
    }

    /**
     * Element positions follow field order, from title at 0 to code3 at 20, so reordering these
     * adds shifts every later element.
     */
    public Vector toVector() {
        Vector rec = new Vector();
        rec.add(this.title);
        rec.add(Integer.valueOf(this.type));
        rec.add(Integer.valueOf(this.length));
        rec.add(this.text1);
        rec.add(this.text2);
        rec.add(this.text3);
        rec.add(Integer.valueOf(this.flags1));
        rec.add(Integer.valueOf(this.flags2));
        rec.add(Integer.valueOf(this.flags3));
        // A -1 here marks scale as absent and becomes null. Every other int field is boxed as is,
        // even when it holds -1.
        if (this.scale == -1) {
            rec.add(null);
        } else {
            rec.add(Integer.valueOf(this.scale));
        }
        rec.add(Integer.valueOf(this.precision));
        rec.add(Integer.valueOf(this.position));
        rec.add(this.format);
        if (this.width == -1) {
            rec.add(null);
        } else {
            rec.add(Integer.valueOf(this.width));
        }
        if (this.depth == -1) {
            rec.add(null);
        } else {
            rec.add(Integer.valueOf(this.depth));
        }
        rec.add(this.note1);
        rec.add(this.note2);
        rec.add(this.note3);
        rec.add(Integer.valueOf(this.code1));
        rec.add(Integer.valueOf(this.code2));
        rec.add(Integer.valueOf(this.code3));
        return rec;
    }

    public Vector toRow() { return toVector(); }

    public int getCode2() {
        return this.code2;
    }

    /**
     * Returns code2, which toVector places at index 19.
     */
    public int getBestMatch() { return getCode2(); }

    public int getType() {
        return this.type;
    }

    /**
     * Alias of getType; toVector places type at index 1.
     */
    public int getTypeCode() { return getType(); }
}
