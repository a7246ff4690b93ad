package LanneTro;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Directive for rsb:cache: replays the items a script stored in its cache file while the file is
 * fresh, or else lets the script run and have its items collected and written to the file.
 */
public class ScriptCache implements ProfileVisitor
{
    private XmlNode2 element;
    private String priority = "default";
    long durationMinutes = -1L;
    private Expression2 fileAttr = null;
    private Expression2 dependencyAttr = null;
    private Expression2 keyAttr = null;
    private Expression2 updateAttr = null;
    private String tableName = null;
    private int format = 0;
    private String targetName = null;

    private String cacheFileName = null;
    private boolean cached = false;

    /** Whether the items the script produces are collected for writeResults. */
    public boolean collectResults = true;

    /**
     * Validates attributes eagerly so a bad cache declaration fails at parse time with the
     * element's location rather than at request time.
     */
    public ScriptCache(XmlNode2 elem) throws SourceError
    {
        element = elem;
        targetName = element.handler.filePath;
        TagHandlerFactory.createHandler(element.getParent());
        // The cached unit is a whole script result, so any other parent is rejected.
        if (!(element.getParent().userData instanceof ScriptElement))
        {
            throw new SourceError("rsb:cache", "Only results of a script can be cached, rsb:cache must be a child of rsb:script.", element);
        }
        Enumeration it = element.extras.elements();
        while (it.hasMoreElements())
        {
            NamedAttribute attr = (NamedAttribute) it.nextElement();
            String name = attr.getName();
            String val = attr.getValue();
            if (name.equals("duration"))
            {
                try
                {
                    durationMinutes = Integer.parseInt(val);
                }
                catch (Exception ex)
                {
                    throw new SourceError("rsb:cache", "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + val + "' does not represent minutes.", element);
                }
            }
            else if (name.equals("file"))
                fileAttr = new Expression2(val, element);
            else if (name.equals("key"))
                keyAttr = new Expression2(val, element);
            else if (name.equals("update"))
                updateAttr = new Expression2(val, element);
            else if (name.equals("priority"))
            {
                String p = val.toLowerCase();
                if (!p.equals("low") && !p.equals("belownormal") && !p.equals("normal") && !p.equals("abovenormal") && !p.equals("high") && !p.equals("notremoveable"))
                {
                    throw new SourceError("rsb:cache", "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", element);
                }
                priority = p;
                throw new SourceError("rsb:cache", "The Java version of the engine does not support cache priority.", element);
            }
            else if (name.equals("dependency"))
                dependencyAttr = new Expression2(val, element);
            else if (name.equals("format"))
            {
                if (!val.toLowerCase().equals("rss"))
                    throw new SourceError("rsb:cache", "Format must be one of the following: Rss.", element);
                format = 0;
            }
            else if (name.equals("table"))
                tableName = val;
            else
                throw new SourceError("rsb:cache", "Unknown attribute " + name + ".", element);
        }

        // A file cache needs some expiry rule; key-only caches are exempt.
        if (durationMinutes == -1L && dependencyAttr == null && fileAttr != null)
            throw new SourceError("rsb:cache", "The 'duration' (in minutes) or dependency must be specified to use the file cache.", element);
        if (fileAttr == null && keyAttr == null)
            throw new SourceError("rsb:cache", "Either a file or a key must be specified to cache contents.", element);
    }

    @Override
    public void visit(RequestContext context) throws FunctionException
    {
        lookup(context);
    }

    /**
     * Direct compilation is refused; the cache is only emitted as part of its script.
     */
    @Override
    public void visit(CodeWriter writer) throws FunctionException
    {
        if (writer instanceof CodeBuilder)
            throw new FunctionException("rsb:compile", "RSBCacheKeyWord only should be compiled via RSBRootKeyWord.");
        writer.unsupported("rsb:cache");
    }

    /**
     * Decides per request between replaying the cache file and collecting fresh items for it.
     */
    public void lookup(RequestContext context) throws FunctionException
    {
        cached = false;
        cacheFileName = null;
        if (keyAttr != null)
        {
            // This engine keeps no in-memory store for keyed caches, as in the other engine's
            // wrapped output: the script runs every time.
            return;
        }
        boolean update = updateAttr != null && updateAttr.evaluate(context).equalsIgnoreCase("true");
        cacheFileName = NameUtils.resolvePath(context, fileAttr.evaluate(context));
        File cacheFile = new File(cacheFileName);
        // With update="true" the file's timestamp is never read, so the cache is regenerated.
        boolean exists = !update && cacheFile.exists();
        long fileTime = exists ? cacheFile.lastModified() : 0L;
        long now;
        long expires;
        if (!exists || dependencyAttr == null)
        {
            now = System.currentTimeMillis();
            expires = fileTime + durationMinutes * 60L * 1000L;
        }
        else
        {
            String deps = dependencyAttr.evaluate(context);
            if (deps.equals(""))
                throw new FunctionException("rsb:cache", "The dependency list should not be empty.");
            // With dependencies, the cache is valid only while every dependency is older than the
            // cache file.
            now = dependencyModifiedTime(deps);
            expires = fileTime;
        }
        // The script file itself must also be older than the cache, so editing the script
        // invalidates its cached result.
        if (exists && now < expires && new File(targetName).lastModified() < fileTime)
        {
            new FileFeedReader(cacheFileName).respond(context, false);
            cached = true;
        }
    }

    /**
     * Newest modification time among the comma-separated dependencies; a directory counts with
     * the files directly inside it.
     */
    private long dependencyModifiedTime(String deps) throws FunctionException
    {
        long latest = 0L;
        Vector names = NameUtils.splitList(deps, ",");
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.elementAt(i);
            File f = new File(name);
            if (!f.exists())
                throw new FunctionException("rsb:cache", "Could not check the last modified time for the dependency: " + name + ".");
            if (f.lastModified() > latest)
                latest = f.lastModified();
            File[] entries = f.isDirectory() ? f.listFiles() : null;
            if (entries != null)
            {
                for (int j = 0; j < entries.length; j++)
                {
                    if (entries[j].isFile() && entries[j].lastModified() > latest)
                        latest = entries[j].lastModified();
                }
            }
        }
        return latest;
    }

    /** Whether this request was answered from the cache file. */
    public boolean isCached()
    {
        return cached;
    }

    /** A replayed result is not collected again, so it never rewrites its own file. */
    public boolean isSuppressed()
    {
        return cached;
    }

    /**
     * Ends the request; a failed run drops the file name so it never overwrites the cache.
     */
    public void complete(RequestContext context, Exception ex)
    {
        if (ex != null)
            cacheFileName = null;
    }

    /**
     * Writes the collected items into the cache file: the first is the feed header, the items
     * follow. Nothing is written for a replayed result or without a file.
     */
    public void writeResults(RequestContext context, Vector results) throws FunctionException
    {
        if (cached || cacheFileName == null)
            return;
        Vector items = new Vector();
        for (int i = 0; i < results.size(); i++)
            items.addElement(AttributeHolder.copyOf((ODataAnnotations) results.elementAt(i), false));
        FeedCache.writeCache(context, items, cacheFileName);
    }

    // Emits code that recreates this cache with its current settings.
    public String generateCode(CodeBuilder writer) throws FunctionException
    {
        if (element != null)
            writer.appendSource(element).newLine();
        // Argument order: duration, file, key, priority, dependency, format, table, update, file path.
        String var = writer.declareVariable("RSBCacheKeyWord", Long.valueOf(durationMinutes), fileAttr, keyAttr, priority, dependencyAttr, Integer.valueOf(format), tableName, updateAttr, "getFileBeingParsed()");
        writer.endStatement();
        return var;
    }

    /** The script file whose modification time also invalidates the cache. */
    public void setTargetName(String targetName)
    {
        this.targetName = targetName;
    }
}
