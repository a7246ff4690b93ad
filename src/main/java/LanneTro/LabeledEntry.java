package LanneTro;

public class LabeledEntry extends AbstractStatement {
    private String label;

    public LabeledEntry(String name, String label, ParentContext statement) {
        super(statement);
        this.tableName = name;
        this.table = new SqlIdentifier(this.tableName);
        this.label = label;
    }

    /**
     * Skips one token, reads the table identifier, then takes the next token as the label;
     * metadata binding runs last.
     */
    public LabeledEntry(KeyedHasher lexer, ParentContext statement) throws Exception {
        super(statement);
        lexer.next();
        this.tableName = lexer.nextIdentifier().text;
        this.table = new SqlIdentifier(this.tableName);
        this.label = lexer.next().text;
        MetadataBinder.bind(this, lexer);
    }

    private LabeledEntry(ParentContext statement) {
        super(statement);
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public Object clone() {
        // The private constructor leaves every field unset, so copyFrom must fill them.
        LabeledEntry v = new LabeledEntry(null);
        v.copyFrom(this);
        return v;
    }

    @Override
    protected void copyFrom(AbstractStatement v) {
        super.copyFrom(v);
        this.label = ((LabeledEntry) v).label;
    }

    /**
     * Intentionally empty: this entry loads nothing from a reader.
     */
    @Override
    public void loadFrom(ElementVisitor reader) throws Exception {
    }
}
