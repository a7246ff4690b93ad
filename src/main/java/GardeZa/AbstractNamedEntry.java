/*
 * Abstract named element that also acts as a JoinKey and builds no child column: createChild
 * returns null.
 */
package GardeZa;

public abstract class AbstractNamedEntry extends NamedElement implements JoinKey {
    public AbstractNamedEntry(String str, JoinKey joinKey) {
        super(str, joinKey);
    }

    @Override
    protected Column createChild() {
        return null;
    }
}
