/*
 * Array node that can report a fixed length and serve each element as a clone of a parent node
 * tagged with the element index. A negative length makes both methods fall back to the DataNode
 * behaviour.
 */
package GardeZa;

class ArrayElementView extends DataNode
{
    private DataNode parentArray;
    private int length;

    protected ArrayElementView(final Object obj, DataNode aParentArray, int aLength) {
        super(obj, DataNode.Kind.Array);
        parentArray = aParentArray;
        length = aLength;
    }

    private ArrayElementView() {
    }

    @Override
    public int getLength() {
        if (length > -1) {
            return length;
        }
        return super.getLength();
    }

    @Override
    public DataNode getElement(int index) {
        if (length > -1) {
            // Each element is a fresh clone of the parent with only elementIndex set, so several
            // elements can be held at once without sharing a position.
            DataNode el = parentArray.clone();
            el.elementIndex = index;
            return el;
        } else {
            return super.getElement(index);
        }
    }

    @Override
    public DataNode clone() {
        // The private no-argument constructor skips the base constructor's arguments, and copyFrom
        // then fills in the inherited state.
        ArrayElementView b = new ArrayElementView();
        b.copyFrom(this);
        b.length = length;
        b.parentArray = parentArray;
        return b;
    }
}
