package GardeZa;

import java.io.File;
import java.util.Vector;

/**
 * The script-file loader: reads a script, from its file or from text held elsewhere, into an
 * Element tree with RsbParser, makes the handler of each rsb: element with KeywordActionFactory
 * (parents before their children, so each child registers with its parent's handler), and builds
 * the cursor from the script tag on the root: its info and cache, and the path and directory the
 * script is run from. Running it runs the root's handler.
 */
public class ExecCall implements CursorSource
{
    /** The script file, or the name that script text was loaded under. */
    public String file = null;
    /** The directory the script's relative paths resolve against. */
    public String workingDirectory = null;
    /** The document element of the loaded script; null for an empty script. */
    public Element root = null;
    /** The cursor of the loaded script; null for an empty script. */
    public OperationEntry operation = null;
    /**
     * When on, a script read from its file is read again before a run if the file has changed
     * since; off for sources whose path is no file of their own (jar contents).
     */
    public boolean useCache = true;

    /** The modification time of the file when it was read; 0 when the text came from elsewhere. */
    private long lastModified = 0;

    public ExecCall(String file)
    {
        this(file, null);
    }

    public ExecCall(String file, String workingDirectory)
    {
        this.file = file;
        this.workingDirectory = workingDirectory;
    }

    /**
     * Reads the script from its file; the file's folder is the working directory unless one was
     * given.
     */
    public void load() throws ApiException2
    {
        RsbParser parser = new RsbParser(null, this);
        parser.workingDirectory = workingDirectory;
        parser.parseFile(file);
        workingDirectory = parser.workingDirectory;
        lastModified = new File(file).lastModified();
        build(parser);
    }

    public void loadFile() throws ApiException2 { load(); }

    /**
     * Reads the script from text, under the given name and working directory.
     */
    public void load(String workingDirectory, String file, String text) throws ApiException2
    {
        this.workingDirectory = workingDirectory;
        this.file = file;
        RsbParser parser = new RsbParser(null, this);
        parser.file = file;
        parser.workingDirectory = workingDirectory;
        parser.parseText(text);
        lastModified = 0;
        build(parser);
    }

    public void load(String workingDirectory, String file, String text, Object a, Object b) throws ApiException2 { load(workingDirectory, file, text); }

    public void compile(String workingDirectory, String file, String text, Object a, Object b) throws ApiException2 { load(workingDirectory, file, text); }

    public void prepare(String workingDirectory, String file, String text, Object a, Object b) throws ApiException2 { load(workingDirectory, file, text); }

    public void open(String workingDirectory, String file, String text, Object a, Object b) throws ApiException2 { load(workingDirectory, file, text); }

    /**
     * Makes the handlers of the tree and the cursor of the script.
     */
    private void build(RsbParser parser) throws ApiException2
    {
        root = parser.root;
        operation = null;
        if (root == null)
            return;
        createHandlers(root);
        OperationInfo info = null;
        ResultCache cache = null;
        if (root.handler instanceof ScriptTag)
        {
            ScriptTag tag = (ScriptTag) root.handler;
            info = tag.getInfo();
            cache = tag.getCache();
        }
        operation = new OperationEntry(info, cache);
        operation.setPath(file);
        operation.setDirectory(workingDirectory);
    }

    private static void createHandlers(Element element) throws ApiException2
    {
        if (element.getQualifiedName().startsWith("rsb:"))
            KeywordActionFactory.create(element);
        // A child's handler may take it out of the tree (info, cache, catch), so the children are
        // walked from a copy.
        Vector children = new Vector(element.getChildren());
        for (int i = 0; i < children.size(); i++)
            createHandlers((Element) children.elementAt(i));
    }

    @Override
    public OperationEntry getCursor()
    {
        return operation;
    }

    /**
     * Runs the script's root handler; an empty script runs nothing.
     */
    @Override
    public void visit(RequestContext context) throws ApiException2
    {
        if (useCache && lastModified != 0 && new File(file).lastModified() != lastModified)
            load();
        if (root != null && root.handler != null)
            root.handler.execute(context);
    }

    public void execute(RequestContext context) throws ApiException2 { visit(context); }

    public void run(RequestContext context) throws ApiException2 { visit(context); }
}
