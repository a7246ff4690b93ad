package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents an include tag.
 *
 */
public class IncludeTag implements CipherCallback {
    // Fields
    private Element context;
    private Expression file;
    private Hashtable cache = new Hashtable();
    private String language = null;
    private String basePath = null;

    /**
     * Creates a new IncludeTag instance.
     *
     * @param com the component that the statement belongs to
     *
     * @throws LocatedException if an attribute is unknown or the file is
     * missing.
     */
    public IncludeTag(Element com) throws LocatedException {
        this.context = com;
        this.basePath = this.context.source.workingDirectory;

        // Process the attributes
        boolean resolveLocal = false;
        Enumeration keys = this.context.attributes.elements();
        while (keys.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) keys.nextElement();
            String name = attribute.getLocalName();
            String value = attribute.getValue();

            // Set file url
            if (name.toLowerCase().startsWith("file") ||
                    name.toLowerCase().startsWith("document")) {
                this.file = new Expression(value, this.context);
            }
            // Resolve local (the page)
            else if (name.startsWith("resolvelocal")) {
                if (value.toLowerCase().equals("true")) {
                    resolveLocal = true;
                }
            }
            // Script language
            else if (name.startsWith("language")) {
                this.language = value;
            }
            // Unknown attribute found
            else {
                throw new LocatedException("rsb:include",
                    "Unknown attribute " + name + ".", this.context);
            }
        }

        // The file to reference is mandatory
        if (this.language != null &&
                (this.file == null || this.file.toString().equals(""))) {
            throw new LocatedException("rsb:include",
                "The file to be included must be specified when language " +
                "is set.", this.context);
        }

        // Logic for resolve local
        if (resolveLocal && this.language == null &&
                this.file != null) {
            // Resolved once at construction time; the included script's root handler then
            // replaces the parent element's handler.
            CursorSource o = resolveInclude(null, this.file.toString(),
                    true);
            if (o != null) {
                // The parent element's handler becomes the included script's root handler
                this.context.getParent().handler = ((ExecCall) o).root.handler;
            }
        }
    }

    /**
     * This method takes a request context and executes the include
     * operation.
     *
     * @param cxt
     *            Request context.
     *
     * @throws ApiException2
     *             if the include fails.
     */
    @Override
    public void execute(RequestContext cxt) throws ApiException2 {
        // Includes with a language are not executed here
        if (this.language != null) {
            // Includes with a language are handled elsewhere, not run here.
            return;
        }

        // Prepare the context
        cxt.reset();
        cxt.setLocation(this.context.lineNumber);

        // Run the include
        IncludeTag.runInclude(this, cxt);
    }

    /**
     * This method runs an include operation.
     *
     * @param tag
     *            The include tag.
     * @param cxt
     *            Request context.
     *
     * @throws ApiException2
     *             if the include fails.
     */
    public static void runInclude(IncludeTag tag, RequestContext cxt)
        throws ApiException2 {
        // Includes with a language are not executed here
        if (tag.language != null) {
            return;
        }

        // Get source for this resumable
        CursorSource o = tag.resolveInclude(cxt, tag.file.evaluate(cxt),
                false);
        if (o != null) {
            // Check for circular references
            if (cxt.options.stack.size() > 200) {
                throw new LocatedException("rsb:include",
                    "Unable to include file because scripts circular references.",
                    tag.context);
            }

            // Execute the resumable
            cxt.options.stack.push(o);
            try {
                o.visit(cxt);
            } finally {
                // Pops in finally, so the stack stays balanced when the include throws.
                cxt.options.stack.pop();
            }
        }
    }

    /**
     * @return The language for the script to include.
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * Loads the contents of the include file. If the file cannot be read, an
     * exception will be thrown.
     *
     * @return The file contents.
     *
     * @throws LocatedException
     *             if the file cannot be read.
     */
    public String loadContent() throws LocatedException {
        String file = StringUtil3.resolvePath(null, this.basePath,
                this.file.toString());

        // Try to find this file on the cache
        if (this.cache.containsKey(file)) {
            return (String) this.cache.get(file);
        }

        // Include file is not in the cache so get its contents
        String contents = null;
        try {
            // Attempt a standard read
            contents = StringUtil3.readFile(file);
        } catch (ApiException2 ex) {
            throw new LocatedException("rsb:include",
                "Unable to read the file specified in include." +
                ErrorUtil.getMessage(ex), this.context);
        }

        // Add to the cache
        this.cache.put(file, contents);
        return contents;
    }

    private CursorSource resolveInclude(RequestContext cxt, String file,
            boolean isStatic) throws LocatedException {
        try {
            String orgFile = file;
            String key = file;

            // Check if include is on the cache
            if (this.cache.containsKey(key)) {
                return (CursorSource) this.cache.get(key);
            }
            if ((file == null) || file.equals("")) {
                return null;
            }
            String basePath = this.basePath;

            // Resolve compiled files
            if (file.startsWith("compiled://")) {
                file = file.substring("compiled://".length());
            }

            // Dereference filepath
            if (file.indexOf(126) != -1) {
                file = orgFile = StringUtil3.expandPath(cxt, file);
            }
            else if (basePath != null) {
                file = StringUtil3.resolvePath(cxt, basePath, file);
            }
            String resolved = file;
            String workingDir = StringUtil3.getDirectory(file);

            // Use location
            if (cxt != null) {
                Location l = StringUtil3.locate(cxt, file);
                workingDir = l.directory;
                resolved = l.path;
            }

            // No execution based on paths
            if (isStatic) {
                // Static resolution uses the tag's base path as the working directory.
                workingDir = basePath;
            }

            // Check whether the include refers to an operation
            CursorSource o = null;
            // A missing operation shows up as ApiException2, and then the file is looked up
            // instead.
            try {
                String fname = StringUtil3.getFileName(file);
                if (StringUtil3.isEmpty(fname)) {
                    fname = file;
                }
                String cname = Visitor2.getPackageName(fname) + '.' +
                    Visitor2.getClassName(fname);
                // Without a request context there is no catalog, so no operation is looked up.
                if (cxt != null && cxt.getCatalog()
                          .get(cname, 5) != null) {
                    o = cxt.getOperation(cname);
                    ResourceReference.bindLocation(cxt, o, this.basePath, orgFile);
                }
            } catch (ApiException2 ex) {
                // Include is not an object
            }

            // Check for a virtual file
            if (o == null) {
                // Get the contents of the include
                String code = (cxt != null) ? cxt.getVirtualFile(resolved) : null;

                ExecCall op;

                // Compile if needed
                if (code != null) {
                    op = new ExecCall(null);
                    op.compile(workingDir, resolved, code, null, null);
                }
                // Read from file system
                else {
                    op = new ExecCall(resolved, workingDir);
                    op.load();
                }
                o = op;
                if (this.context != null) {
                    // Attaches the loaded tree under this tag, in both directions.
                    this.context.addChild(op.root);
                    op.root.setParent(this.context);
                }
            }

            // Operation cannot be resolved
            if (o == null) {
                return null;
            }

            // Cache file to speed up future reads
            this.cache.put(key, o);
            return o;
        } catch (Exception ex) {
            throw new LocatedException("rsb:include",
                "Could not include file " + file + ". " + ErrorUtil.getMessage(ex),
                this.context);
        }
    }

    /**
     * Creates a new instance of the IncludeTag with the specified expression,
     * language and basePath.
     *
     * @param aFile The file to include.
     * @param aLanguage The code representing the full qualified language.
     * @param theBasePath The base working path for resolving the include file.
     *
     * @throws LocatedException if the file expression cannot be created
     *
     */
    public IncludeTag(String aFile, String aLanguage, String theBasePath)
        throws LocatedException {
        // The file reference is optional here
        if (aFile != null) {
            this.file = new Expression(aFile, null);
        }

        // Initialization
        this.language = aLanguage;
        this.basePath = theBasePath;
    }

    /**
     * Applies a visitor and generates or writes code accordingly.
     *
     * @param visitor A Visitor class. This argument is never null.
     *
     * @throws ApiException2 if a compiling error occurs
     */
    @Override
    public void generate(Visitor2 visitor) throws ApiException2 {
        // Call the appropriate code emiter
        if (visitor instanceof CodeWriter) {
            emitCode((CodeWriter) visitor);
        } else {
            visitor.unsupported("rsb:include");
        }
    }

    /**
     * Generates Java-like code.
     *
     * @param writer A writer class. This argument is never null.
     *
     * @throws ApiException2 if a compiling error occurs
     */
    private void emitCode(CodeWriter writer) throws ApiException2 {
        if (this.context != null) {
            writer.writeHeader(this.context).newLine();
        }

        // Add the reference to the ResumableManager
        writer.write("RSBIncludeKeyWord").write(".Exec(");
        writer.writeCall("RSBIncludeKeyWord", this.file, this.language,
            "getWorkingDirectory()").write(", ");
        writer.writeContext().write(")").endLine();
    }
}
