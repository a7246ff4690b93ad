package LanneTro;

/**
 * A reference to a compiled script, by the type name made from its path; it stays unprepared
 * until prepare finds the compiled script in the context and binds it to the path it was named
 * from.
 */
class CompiledProcessor
    implements StreamProcessor
{
    private String qualifiedName;

    private String file;

    private String path;

    private StreamProcessor target = null;

    public CompiledProcessor(String file, String path) throws FunctionException
    {
        this.file = file;
        this.path = path;
        qualifiedName = CodeWriter.toJavaPackage(file) + "." + CodeWriter.toClassName(file);
    }

    public boolean isPrepared()
    {
        return target != null;
    }

    public void prepare(RequestContext context) throws FunctionException
    {
        target = context.findSchema(qualifiedName);
        IncludeLinker.link(context, target, path, file);
    }

    @Override
    public void process(RequestContext context) throws FunctionException
    {
        target.process(context);
    }

    @Override
    public ScriptElement getOutput()
    {
        // Must not be called before prepare, since target is null until then.
        return target.getOutput();
    }
}
