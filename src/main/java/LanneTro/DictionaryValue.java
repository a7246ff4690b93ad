package LanneTro;

/**
 Data node of dictionary type: one entry, whose key is the node's value and whose value is
 its child.
 */
class DictionaryValue extends DataNode {

    /**
     Creates an entry of the key and its value node.
     */
    protected DictionaryValue(Object key, DataNode value) {
        super(key, NodeType.Dictionary);
        addChild(value);
    }
}
