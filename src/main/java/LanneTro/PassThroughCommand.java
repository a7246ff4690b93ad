package LanneTro;

/**
 * Statement holding raw text (a comment sent as a statement); visiting it does nothing, and
 * clones copy the text.
 */
class PassThroughCommand extends AbstractStatement {
    private String text = null;

    public PassThroughCommand(String text) throws Exception {
        super(null);
        this.text = text;
    }

    /**
     * Used only by clone, which fills the fields through copyFrom.
     */
    private PassThroughCommand() {
        super(null);
    }

    @Override
    public void accept(ElementVisitor visitor) throws Exception {
    }

    @Override
    public Object clone() {
        PassThroughCommand clone = new PassThroughCommand();
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(AbstractStatement other) {
        super.copyFrom(other);
        PassThroughCommand original = (PassThroughCommand) other;
        this.text = original.text;
    }
}
