/*
 * Stands in for a CursorSource named by the package and class derived from a file; resolve looks
 * it up in the RequestContext and binds its cursor directory and path, after which getCursor and
 * visit forward to it.
 */
package GardeZa;

class ResourceReference
    implements CursorSource
{

    private String qualifiedName;
    
    private String path;
    
    private String file;

    private CursorSource target = null;

    public ResourceReference(String file, String path)
        throws ApiException2
    {
        this.file = file;
        this.path = path;
        qualifiedName = Visitor2.packageNameOf(file) + "." + Visitor2.classNameOf(file);
    }

    public boolean isResolved()
    {
        return target != null;
    }

    public void resolve(RequestContext context)
        throws ApiException2
    {

        // The looked-up object must be a CursorSource or the cast throws ClassCastException.
        target = (CursorSource)context.findObject(qualifiedName);
        bindLocation(context, target, path, file);
    }

    @Override
    public OperationEntry getCursor()
    {
        // Needs a prior resolve; isResolved reports whether target is set.
        return target.getCursor();
    }

    @Override
    public void visit(RequestContext context)
        throws ApiException2
    {
        target.visit(context);
    }

    public static void bindLocation(RequestContext context, CursorSource target, String path, String file)
    {
       // on failure the unresolved path and file are bound as given
       String hostDir = path;
       String hostPath = file;
       try {
             String resolved = StringUtil3.resolvePath(context, path, file);
             hostPath = StringUtil3.normalizePath(resolved);
             // Example: /site/a.rsb gives directory /site, while /a.rsb, with its slash at index
             // 0, gives an empty directory.
             int pos = hostPath.lastIndexOf('/');
             if (pos > 0) {
                hostDir = hostPath.substring(0, pos);
             } else {
                hostDir = "";
             }
       } catch (Exception ex) {
       }
       target.getCursor().setDirectory(hostDir);
       target.getCursor().setPath(hostPath);

    }
}
