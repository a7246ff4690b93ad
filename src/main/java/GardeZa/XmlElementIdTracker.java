/*
 * Holds an integer id, which reset sets to -1, parallel key and value lists that are filled from
 * an AttributeTable and consulted through AttributeTable.lookup, and a duplicate-free list of used
 * namespace strings. Namespace entries are compared through ByteBuffer2.equalsText, added only
 * when absent, removed from the newest end, and copied out on request.
 */
package GardeZa;

class XmlElementIdTracker {
    private int id;
    private StringList elementKeys = new StringList();
    private StringList elementValues = new StringList();
    private StringList usedNamespaces = new StringList();

    public XmlElementIdTracker() {
        reset();
    }

    public void reset() {
        this.usedNamespaces.clear();
        this.id = -1;
        this.elementKeys.clear();
        this.elementValues.clear();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int i) {
        this.id = i;
    }

    public void applyTo(AttributeTable anVector) {
        // Hands the key list to copyKeysTo and the value list to mergeValuesInto, so that matches
        // can look names up against them.
        anVector.copyKeysTo(this.elementKeys);
        anVector.mergeValuesInto(this.elementValues);
    }

    public boolean matches(String str, ByteBuffer2 byteBuffer) {
        return AttributeTable.lookup(this.elementKeys, this.elementValues, str, byteBuffer);
    }

    public boolean isUsed(String str) {
        ByteBuffer2 byteBuffer = new ByteBuffer2();
        byteBuffer.setText(str);
        for (int i = 0; i < this.usedNamespaces.size(); i++) {
            if (byteBuffer.equalsText(this.usedNamespaces.get(i))) {
                return true;
            }
        }
        return false;
    }

    public int usedCount() {
        return this.usedNamespaces.size();
    }

    public void addUsed(String str) {
        if (!isUsed(str)) {
            this.usedNamespaces.add(str);
        }
    }

    public void removeLastUsed(String str) {
        ByteBuffer2 byteBuffer = new ByteBuffer2();
        byteBuffer.setText(str);
        // Scans backwards from the last entry and removes only the most recent match; nothing
        // happens when there is no match.
        int size = this.usedNamespaces.size() - 1;
        while (true) {
            if (size < 0) {
                break;
            }
            if (byteBuffer.equalsText(this.usedNamespaces.get(size))) {
                this.usedNamespaces.remove(size);
                break;
            }
            size--;
        }
    }

    public void copyUsedTo(StringList aArrayList) {
        // Clears the target first, so it ends up holding exactly the used list, in order.
        aArrayList.clear();
        for (int i = 0; i < this.usedNamespaces.size(); i++) {
            aArrayList.add(this.usedNamespaces.get(i));
        }
    }

    @Override
    public String toString() {
        ByteBuffer2 byteBuffer = new ByteBuffer2();
        byteBuffer.setText("XmlElementId:");
        // Element values are left out of the text; only the id, the used namespaces and the
        // element keys appear.
        byteBuffer.append(this.id+"");
        byteBuffer.append(" UsedNS:");
        byteBuffer.append(this.usedNamespaces.toString());
        byteBuffer.append(" EleNS:");
        byteBuffer.append(this.elementKeys.toString());
        return byteBuffer.toString();
    }
}
