package LanneTro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Compiles the scripts of the context's web root to code: each script becomes a class that
 * extends the root keyword, named by the type name a precompiled template is looked up under
 * (its package from the script's path, its class from its file name), with the constructor,
 * exec, exception handler and finally methods its root element generates. compile makes the code
 * of every script; finish writes each class to its file under the target directory, in the
 * folder of its package.
 */
public class TemplateCompiler
{
	/** The directory the code is written to. */
	private String target;
	private RequestContext context;
	/** The package, class name and code of each compiled script, in the order they were compiled. */
	private Vector units = new Vector();

	public TemplateCompiler(String target, RequestContext context)
	{
		this.target = target;
		this.context = context;
	}

	/**
	 * Makes the code of every script (.rsb or .rsd file) under the web root.
	 * @return the number of scripts compiled.
	 */
	public int compile() throws FunctionException
	{
		String root = context.provider.getConfigPath();
		units.clear();
		compileFolder(new File(root), "");
		return units.size();
	}

	/**
	 * Writes the code of each compiled script to its file under the target directory.
	 */
	public void finish() throws IOException
	{
		for (int i = 0; i < units.size(); i++)
		{
			String[] unit = (String[]) units.elementAt(i);
			File folder = new File(target, unit[0].replace('.', File.separatorChar));
			folder.mkdirs();
			try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, unit[1] + ".java")), StandardCharsets.UTF_8))
			{
				out.write(unit[2]);
			}
		}
	}

	private void compileFolder(File folder, String relative) throws FunctionException
	{
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			String name = relative.length() == 0 ? files[i].getName() : relative + "/" + files[i].getName();
			if (files[i].isDirectory())
				compileFolder(files[i], name);
			else if (StringUtil.isScriptFile(files[i].getPath()))
				compileScript(files[i].getPath(), name);
		}
	}

	/**
	 * Loads the script and makes the code of its class; a script without a root element is not
	 * compiled.
	 */
	private void compileScript(String path, String name) throws FunctionException
	{
		FileExecution script = new FileExecution(path);
		script.load();
		ScriptElement root = script.getOutput();
		if (root == null)
			return;

		String key = NameUtils.templateKey(name);
		String packageName = CodeWriter.toJavaPackage(key);
		String className = CodeWriter.toClassName(key);

		CodeBuilder writer = new CodeBuilder();
		writer.append2("package " + packageName).endStatement().newline();
		writer.append2("public class " + className + " extends RSBRootKeyWord {").newline().indent();
		root.generateConstructor(writer, className);
		root.generateExecMethod(writer, false);
		root.generateExceptionHandler(writer, false);
		root.generateFinallyMethod(writer, false);
		writer.outdent().append2("}").newline();

		units.addElement(new String[] { packageName, className, writer.toString() });
	}
}
