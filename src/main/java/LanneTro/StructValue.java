package LanneTro;

/**
 Data node of struct type.
 */
class StructValue extends DataNode {

    /**
     Creates a new instance of this class.
     */
    protected StructValue(Object value) {
        super(value, NodeType.Struct);
    }

    /**
     Creates an empty instance, used by clone().
     */
    private StructValue() {
    }

    /**
     Creates a copy of this node.

     @return <code>DataNode</code> containing a copy of this instance.
     */
    @Override
    public DataNode clone() {
        // Uses the private empty constructor, then copyFrom fills in this node's state.
        StructValue clone = new StructValue();
        clone.copyFrom(this);

        return clone;
    }
}
