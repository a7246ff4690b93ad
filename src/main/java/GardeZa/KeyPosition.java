/*
 * An immutable value holding a row, a column and a long column offset. It passes the fixed tag
 * byte -1 to its base class.
 */
package GardeZa;

public final class KeyPosition extends ByteTagBase
{
        //==================================================================
        // MEMBERS
        //==================================================================
        public final int row;
        public final int column;
        /**
         * The offset is a long while row and column are int, so it can go past the int range.
         */
        public final long columnOffset;

        //==================================================================
        // CONSTRUCTOR
        //==================================================================
        /**
         * Creates a new key position.
         */
        public KeyPosition(int row, int column, long columnOffset)
        {
                // Every instance passes the same byte, so the base tag can't tell one key position
                // from another.
                super((byte) -1);
                this.row = row;
                this.column = column;
                this.columnOffset = columnOffset;
        }
}
