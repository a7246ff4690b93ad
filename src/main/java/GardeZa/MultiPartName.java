/*
 * Stores five text parts of an object reference (name, schema, alias, description, note) and a
 * numeric parent id, with each text part in its own AbstractSequence holder. The getters and
 * setters go through those holders, and reset clears them all and sets the parent id back to -1.
 * clone gives the copy fresh holders, so a later set call on one object does not show up in the
 * other.
 */
package GardeZa;

public class MultiPartName implements Cloneable {

    private AbstractSequence name;
    private AbstractSequence schema;
    private AbstractSequence alias;
    private int parentId;
    private AbstractSequence description;
    private AbstractSequence note;


    public MultiPartName() {
        name = new AbstractSequence();
        schema = new AbstractSequence();
        alias = new AbstractSequence();
        // -1 is the parent id when none is given, and reset restores the same value.
        parentId = -1;
        description = new AbstractSequence();
        note = new AbstractSequence();
    }

    /**
     * No alias parameter is taken, so the alias holder is created but never set here; call
     * setAlias afterwards if one is needed.
     */
    public MultiPartName(String objName, String objSchema, int objParentId, String objDescription, String objNote) {
        name = new AbstractSequence();
        schema = new AbstractSequence();
        alias = new AbstractSequence();
        description = new AbstractSequence();
        note = new AbstractSequence();

        name.set(objName);
        schema.set(objSchema);
        parentId = objParentId;
        description.set(objDescription);
        note.set(objNote);
    }

    // 重置所有字段的快捷函数
    public void reset() {
        name.clear();
        schema.clear();
        alias.clear();
        parentId = -1;
        description.clear();
        note.clear();
    }

    // Getter 方法
    public String getName() {
        return name.get();
    }

    public String getSchema() {
        return schema.get();
    }

    public String getAlias() {
        return alias.get();
    }

    public int getParentId() {
        return parentId;
    }

    public String getDescription() {
        return description.get();
    }

    public String getNote() {
        return note.get();
    }

    // Setter 方法
    public void setName(String objectName) {
        name.set(objectName);
    }

    public void setSchema(String schemaName) {
        schema.set(schemaName);
    }

    /**
     * The parameter shadows the field, so this.alias is required.
     */
    public void setAlias(String alias) {
        this.alias.set(alias);
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public void setNote(String note) {
        this.note.set(note);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies parentId and the holder references; the lines below replace every
        // holder so the two objects stop sharing them.
        MultiPartName copy = (MultiPartName) super.clone();
        copy.name = copyOf(name);
        copy.schema = copyOf(schema);
        copy.alias = copyOf(alias);
        copy.description = copyOf(description);
        copy.note = copyOf(note);
        return copy;
    }

    /**
     * The copy is built from get() alone: a new holder set to the source's current string.
     */
    private static AbstractSequence copyOf(AbstractSequence source) {
        AbstractSequence copy = new AbstractSequence();
        copy.set(source.get());
        return copy;
    }
}
