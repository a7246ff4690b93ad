/*
 * Represents an rsb:break element: when run it leaves the current scope and signals the break by
 * throwing, and when generated it emits a Java throw statement or, for other visitors, just the
 * keyword.
 */
package GardeZa;

public class BreakTag implements CipherCallback
{
	private Element owner;

	public BreakTag(Element owner) throws LocatedException
	{
		this.owner = owner;
		// The tag takes no attributes; any attribute fails construction with a located error
		// pointing at the element.
		if (owner.attributes != null && owner.attributes.size() != 0)
			throw new LocatedException("rsb:break", "rsb:break should not have any attributes.", this.owner);
	}

	@Override
	public void execute(RequestContext context) throws BreakOutsideBlockException
	{
		// The scope is popped and the position recorded before the throw, so the context already
		// shows the break's line when the exception leaves.
		context.popScope();
		context.setPosition(owner.lineNumber);
		throw new BreakOutsideBlockException(owner);
	}
	@Override
	public void generate(Visitor2 visitor) throws ApiException2
	{
		if (visitor instanceof CodeWriter)
			emitBreak((CodeWriter) visitor);
		else
			visitor.visitKeyword("rsb:break");
	}

	private void emitBreak(CodeWriter output) throws ApiException2
	{
		if (owner != null)
			output.writeLocation(owner).newLine();
		output.write("throw new RSBBreakException(null)").endStatement();
	}
}
