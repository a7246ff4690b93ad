package LanneTro;

/**
 * ContinueTag aborts the current loop iteration and goes on with the next one
 * 
 * - It is a controlled interrupt thrown as an exception
 */
public class ContinueTag implements ProfileVisitor
{
    private XmlNode2 element;
    
    public ContinueTag(XmlNode2 hawkTree) throws SourceError
    {
        // rsb:continue takes no attributes.
        this.element = hawkTree;

        // No attributes for continue
        if (this.element.extras == null || this.element.extras.size() == 0)
            return;
        else
            throw new SourceError("rsb:continue", "rsb:continue should not have any attributes.", this.element);
    }

    /**
     * visit
     * @see ProfileVisitor
     */
    @Override
    public void visit(RequestContext p3) throws ContinueException
    {
        // Output is flushed and the level set before leaving, so the state matches this point in
        // the loop body.
        p3.flushPending();

        // Evaluate node against current scan level
        p3.setLevel(element.depth);

        // Control leaves through ContinueException rather than a return, which skips the remaining
        // siblings.
        throw new ContinueException(element);
    }

    /**
     * visit
     * @see ProfileVisitor
     */
    @Override
    public void visit(CodeWriter cgb) throws FunctionException
    {
        if (cgb instanceof CodeBuilder) {
            CodeBuilder cg = (CodeBuilder) cgb;
            emitContinue(cg);
        }
        else
            cgb.unsupported("rsb:continue");
    }

    /**
     * emitContinue
     * Generate code for continue
     * @param cg
     * @throws FunctionException
     */
    private void emitContinue(CodeBuilder cg) throws FunctionException
    {
        // The element's expression is written before the throw.
        if (element != null)
            cg.appendExpression(element).newline();

        // The generated throw passes null rather than the element.
        cg.append2("throw new RSBContinueException(null)").endStatement();
    }
}
