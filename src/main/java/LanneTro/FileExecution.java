package LanneTro;

import java.io.File;
import java.util.Vector;

/**
 * The script-file loader: reads a script, from its file or from text held elsewhere, into an
 * XmlNode2 tree with Document2, makes the handler of each rsb: element with TagHandlerFactory
 * (parents before their children, so each child is added to its parent's handler), and keeps the
 * script element on the root, whose info and cache describe the script. Processing it runs the
 * root's handler; writing it writes the root's handler out as code.
 */
public class FileExecution implements StreamProcessor
{
	/** The script file, or the name that script text was loaded under. */
	public String file = null;
	/** The directory the script's relative paths resolve against. */
	public String workingDirectory = null;
	/** The document element of the loaded script; null for an empty script. */
	public XmlNode2 root = null;
	/** The script element on the root; null for an empty script or a root of another kind. */
	public ScriptElement script = null;
	/**
	 * When on, a script read from its file is read again before a run if the file has changed
	 * since; off for sources whose path is no file of their own (jar contents).
	 */
	public boolean reloadable = true;

	/** The target path the script's elements see as their source; the file when none is set. */
	private String target = null;
	/** The modification time of the file when it was read; 0 when the text came from elsewhere. */
	private long lastModified = 0;

	public FileExecution(String file)
	{
		this(file, null);
	}

	public FileExecution(String file, String workingDirectory)
	{
		this.file = file;
		this.workingDirectory = workingDirectory;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	/**
	 * A buffered script is held as it was read: it is not read again from its file when the file
	 * changes.
	 */
	public void setBuffered(boolean value)
	{
		reloadable = !value;
	}

	/**
	 * Reads the script from its file; the file's folder is the working directory unless one was
	 * given.
	 */
	public void load() throws FunctionException
	{
		Document2 parser = newParser();
		parser.parseFile(file);
		workingDirectory = parser.workingDirectory;
		lastModified = new File(file).lastModified();
		build(parser);
	}

	public void loadFile() throws FunctionException { load(); }

	public void parseFile() throws FunctionException { load(); }

	public void prepare() throws FunctionException { load(); }

	/**
	 * Reads the script from text, under the given name and working directory.
	 */
	public void parse(String workingDirectory, String file, String text) throws FunctionException
	{
		this.workingDirectory = workingDirectory;
		this.file = file;
		Document2 parser = newParser();
		parser.sourceFile = file;
		parser.filePath = file;
		parser.templateName = file;
		parser.parse(text);
		lastModified = 0;
		build(parser);
	}

	public void parse(String workingDirectory, String file, String text, Object a, Object b) throws FunctionException { parse(workingDirectory, file, text); }

	public void loadSource(String workingDirectory, String file, String text, Object a, Object b) throws FunctionException { parse(workingDirectory, file, text); }

	public void setSource(String workingDirectory, String file, String text, Object a, Object b) throws FunctionException { parse(workingDirectory, file, text); }

	public void loadTemplate(String workingDirectory, String file, String text, Object a, Object b) throws FunctionException { parse(workingDirectory, file, text); }

	public void runFile(String workingDirectory, String file, String text, Object a, Object b) throws FunctionException { parse(workingDirectory, file, text); }

	/**
	 * A parser for script text: its rsb: prefix need not be declared, so prefixes are not resolved.
	 */
	private Document2 newParser()
	{
		Document2 parser = new Document2(null, this);
		parser.setRelaxed(true);
		parser.workingDirectory = workingDirectory;
		parser.resourcePath = target != null ? target : file;
		return parser;
	}

	/**
	 * Makes the handlers of the tree and finds the script element.
	 */
	private void build(Document2 parser) throws FunctionException
	{
		root = parser.root;
		script = null;
		if (root == null)
			return;
		createHandlers(root);
		if (root.userData instanceof ScriptElement)
			script = (ScriptElement) root.userData;
	}

	private static void createHandlers(XmlNode2 element) throws FunctionException
	{
		if (element.getName() != null && element.getName().startsWith("rsb:"))
			TagHandlerFactory.createHandler(element);
		// A child's handler may take it out of the tree (info, cache, catch); getChildren gives a
		// copy to walk.
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
			createHandlers((XmlNode2) children.elementAt(i));
	}

	/**
	 * Runs the script's root handler; an empty script runs nothing.
	 */
	@Override
	public void process(RequestContext context) throws FunctionException
	{
		if (reloadable && lastModified != 0 && new File(file).lastModified() != lastModified)
			load();
		if (root != null && root.userData instanceof ProfileVisitor)
			((ProfileVisitor) root.userData).visit(context);
	}

	@Override
	public ScriptElement getOutput()
	{
		return script;
	}

	/**
	 * Writes the script's root handler out as code; the path names the script the code is made
	 * from and is already the one the script was loaded from.
	 */
	public void writeTo(CodeWriter writer, String path) throws FunctionException
	{
		if (root != null && root.userData instanceof ProfileVisitor)
			((ProfileVisitor) root.userData).visit(writer);
	}
}
