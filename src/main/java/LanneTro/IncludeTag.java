/*
 * Loads another script file into the current one and runs it; when a language is set, it only
 * keeps the file name so readFileContent can return the text. The constructor parses the tag's
 * attributes and may preload the file. At run time, visit and includeInto resolve the name through
 * resolveStream, which tries a compiled class before loading source, caches the result, and runs
 * it under a bounded include stack. Code generation emits a call instead.
 */
package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wraps an <code>rsb:include</code> XML tag.
 */
public class IncludeTag implements ProfileVisitor {
  private XmlNode2 element;
  private Expression2 expression;
  /**
   * Shared by resolveStream and readFileContent; entries are keyed by name.
   */
  private Hashtable cache = new Hashtable();
  // when set, the include is not executed at run time.
  private String language = null;
  private String basePath = null;

  public IncludeTag(XmlNode2 e) throws SourceError {
    element = e;
    // store base path for later operations
    basePath = element.handler.basePath;
    Enumeration i = element.extras.elements();
    boolean resolveLocal = false;
    while (i.hasMoreElements()) {
      NamedAttribute a = ((NamedAttribute) i.nextElement());
      String n = a.getName();
      String v = a.getValue();
      // Only file and document are matched case-insensitively; resolvelocal and language must be
      // lower case as written.
      if (n.toLowerCase().startsWith("file") || n.toLowerCase().startsWith("document")) {
        expression = new Expression2(v, element);
      } else if (n.startsWith("resolvelocal")) {
        if (v.toLowerCase().equals("true")) {
          resolveLocal = true;
        }
      } else if (n.startsWith("language")) {
        language = v;
      } else {
        throw new SourceError("rsb:include", "Unknown attribute " + n + ".", element);
      }
    }
    if (language != null && (expression == null || expression.toString().equals(""))) {
      throw new SourceError("rsb:include", "The file to be included must be specified when language is set.", element);
    }
    // Preloads at parse time with no request, so loadOnly makes the base path the output location;
    // the result's output is stored on the parent node's userData.
    if (resolveLocal && language == null && expression != null) {
      StreamProcessor p = resolveStream(null, expression.toString(), true);
      if (p != null) {
        element.getParent().userData = p.getOutput();
      }
    }
  }

  @Override
  public void visit(RequestContext req) throws FunctionException {
    if (language != null) {
      return;
    }
    req.flushPending();
    req.setLevel(element.depth);
    includeInto(this, req);
  }

  public static void includeInto(IncludeTag i, RequestContext req) throws FunctionException {
    if (i.language != null) {
      return;
    }
    // The expression is evaluated per request, so each run may include a different file.
    StreamProcessor p = i.resolveStream(req, i.expression.evaluate(req), false);
    if (p != null) {
      // More than 200 nested includes are treated as a circular reference; the pop in finally
      // keeps the stack balanced when processing throws.
      if (req.options.includeStack.size() > 200) {
        throw new SourceError("rsb:include", "Unable to include file because scripts circular references.", i.element);
      }
      req.options.includeStack.push(p);
      try {
        p.process(req);
      } finally {
        req.options.includeStack.pop();
      }
    }
  }


  public String getLanguage() {
    return language;
  }

  public String readFileContent() throws SourceError {
    // Resolves relative to the stored base path and reads the text once per resolved name; later
    // calls are served from the cache.
    String name = NameUtils.resolveRelative(null, basePath, expression.toString());
    if (cache.containsKey(name)) {
      return (String) cache.get(name);
    }
    TokenStore s = null;
    String result = null;
    try {
      result = NameUtils.readText(s, name);
    } catch (FunctionException ex) {
      throw new SourceError("rsb:include", "Unable to read the file specified in include." + ServiceException.messageOf(ex), element);
    }
    cache.put(name, result);
    return result;
  }

  private StreamProcessor resolveStream(RequestContext req, String name, boolean loadOnly) throws SourceError {
    try {
      String cn = name;
      String fname = name;
      // The cache key is the name as given, before any prefix stripping or path resolution, so
      // equal raw names share one processor.
      if (cache.containsKey(fname)) {
        return (StreamProcessor) cache.get(fname);
      }
      if (name == null || name.equals("")) {
        return null;
      }
      String base = basePath;

      if (name.startsWith("compiled://")) {
        name = name.substring("compiled://".length());
      }
      // Names containing a tilde resolve absolutely, and that form also becomes the name passed to
      // the linker; other names resolve against the base path when one is set.
      if (name.indexOf('~') != -1) {
        name = cn = NameUtils.resolveAbsolute(req, name);
      } else if (base != null) {
        name = NameUtils.resolveRelative(req, base, name);
      }
      String resolved = name;
      String output = NameUtils.parentPath(name);
      // With a request, the location lookup supplies both the path to read (key) and the output
      // location (value); without one, the output is the name's parent path.
      if (req != null) {
        KeyValuePair2 location = NameUtils.resolveLocation(req, name);
        output = location.value;
        resolved = location.key;
      }
      if (loadOnly) {
        output = base;
      }
      StreamProcessor p = null;
      try {
        // First looks for a compiled class whose name is built from the extension-less path; a
        // FunctionException here silently falls back to loading source.
        String fqn = NameUtils.stripExtension(name);
        if (NameUtils.isEmpty(fqn)) {
          fqn = name;
        }
        fqn = CodeWriter.toJavaPackage(fqn) + "." + CodeWriter.toClassName(fqn);
        if (req != null && req.getFormatter().find(fqn,5) != null) {
          p = req.findSchema(fqn);
          IncludeLinker.link(req, p, basePath, cn);
        }
      } catch (FunctionException ignored) {
      }

      if (p == null) {
        // Source comes from the request's stream when it returns content; otherwise FileExecution
        // loads the resolved path itself.
        String contents = (req != null) ? req.readStreamValue(resolved) : null;
        if (contents != null) {
          FileExecution te = new FileExecution(null);
          te.loadSource(output, resolved, contents, null, null);
          p = te;
        } else {
          FileExecution te = new FileExecution(resolved, output);
          te.load();
          p = te;
        }

        if (element != null) {
          element.appendChild(((FileExecution) p).root);
          ((FileExecution) p).root.setParent(element);
        }
      } 
      if (p == null) {
        return null;
      }
      cache.put(fname, p);
      return p;
    } catch (Exception ex) {
      // Any failure, including a missing file, becomes a SourceError naming the file.
      throw new SourceError("rsb:include", "Could not include file " + name + ". " + ServiceException.messageOf(ex), element);
    }
  }

  /**
   * Builds an include without a source element, so no preload happens and generated code carries
   * no source location.
   */
  public IncludeTag(String i, String lan, String base) throws SourceError {
    if (i != null) {
      expression = new Expression2(i, null);
    }
    language = lan;
    basePath = base;
  }

  @Override
  public void visit(CodeWriter codeWriter) throws FunctionException {
    if (codeWriter instanceof CodeBuilder) {
      this.generateCode((CodeBuilder) codeWriter);
    } else {
      codeWriter.unsupported("rsb:include");
    }
  }

  private void generateCode(CodeBuilder b) throws FunctionException {
    if (element != null) {
      b.sourceLocation(element).newLine();
    }
    b.append2("RSBIncludeKeyWord").append2(".Exec(");
    b.appendCall("RSBIncludeKeyWord", expression, language, "getWorkingDirectory()").append2(", ");
    b.indent().append2(")").endStatement();
  }
}
