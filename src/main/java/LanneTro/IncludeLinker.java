package LanneTro;

/**
 * Binds an included, precompiled script to the file it was included from, so its cache and allow
 * directives see that file as their source.
 */
class IncludeLinker
{
    /**
     * Resolves the file against the including path and makes it the target path of the script's
     * output; on failure the file is bound as given.
     */
    public static void link(RequestContext context, StreamProcessor target, String path, String file)
    {
        String hostPath = file;
        try {
            hostPath = NameUtils.normalizePath(NameUtils.resolvePath(context, path, file));
        } catch (Exception ex) {
        }
        target.getOutput().setTargetPath(hostPath);
    }
}
