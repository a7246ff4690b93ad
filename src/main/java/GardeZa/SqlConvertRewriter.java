package GardeZa;

/**
 * The rsb:continue keyword: at run time it skips to the next round of the enclosing enum or call,
 * and it also emits a matching Java statement.
 */
public class SqlConvertRewriter implements CipherCallback
{
	private Element owner;

	public SqlConvertRewriter(Element owner) throws LocatedException
	{
		this.owner = owner;
		// A continue with any attribute is rejected when it is built.
		if (owner.attributes != null && owner.attributes.size() != 0)
			throw new LocatedException("rsb:continue", "rsb:continue should not have any attributes.", this.owner);
	}

	@Override
	public void execute(RequestContext context) throws ContinueException
	{
		// The scope is popped before throwing, so the catching loop resumes with the outer scope
		// in place.
		context.popScope();
		context.setPosition(owner.lineNumber);
		throw new ContinueException(owner);
	}
	@Override
	public void generate(Visitor2 visitor) throws ApiException2
	{
		if (visitor instanceof CodeWriter)
			emitContinue((CodeWriter) visitor);
		else
			visitor.visitKeyword("rsb:continue");
	}

	private void emitContinue(CodeWriter output) throws ApiException2
	{
		// The location line is written only when an owner is known.
		if (owner != null)
			output.writeLocation(owner).newLine();
		output.write("throw new RSBContinueException(null)").endStatement();
	}
}
