/*
 * Implements the rsb:cache keyword, which caches a script's output either in a file or under a
 * key. A keyword is built from an element's attributes, with validation, or from explicit values
 * by generated code. execute decides whether the cached copy is fresh and replays it if so.
 * Otherwise, when output is not wrapped, it swaps the context's output stream for a
 * CacheOutputStream bound to the cache. In wrapped mode rows reach the cache file through
 * writeRows, and finishCache closes the capturing stream once the script succeeds.
 */
package GardeZa;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ResultCache implements CipherCallback
{
    private static final int DEFAULT_FORMAT = 0;
    public ResultCache(Element element)
        throws LocatedException
    {
        cache = null;
        priority = "default";
        durationMinutes = -1L;
        fileAttr = null;
        dependencyAttr = null;
        keyAttr = null;
        updateAttr = null;
        cacheFileName = null;
        tableName = null;
        cacheKey = null;
        wrapOutput = true;
        written = false;
        format = 0;
        filePath = null;
        request = element;
        filePath = request.source.file;
        KeywordActionFactory.create(request.getParent());
        // Caching applies only to a script's results, so the parent element must be a script.
        if(!request.getParent().getLocalName().equals("script"))
            throw new LocatedException("rsb:cache", "Only results of a script can be cached, rsb:cache cannot be a child of " + request.getParent().getQualifiedName() + ".", request);
        int i = 0;
        for(Enumeration enumeration = request.attributes.elements(); enumeration.hasMoreElements();)
        {
            XmlAttribute XmlAttribute = (XmlAttribute)enumeration.nextElement();
            String s = XmlAttribute.getLocalName();
            String s1 = XmlAttribute.getValue();
            if(s.equals("duration"))
                try
                {
                    // Duration is given in whole minutes; a non-numeric value is reported with the
                    // element's location.
                    durationMinutes = Integer.parseInt(s1);
                }
                catch(Exception exception)
                {
                    throw new LocatedException("rsb:cache", "Duration is specifed as number of minutes a feed may be cached before it is refreshed, '" + s1 + "' does not represent minutes.", request);
                }
            else
            if(s.equals("file"))
                fileAttr = new Expression(s1, request);
            else
            if(s.equals("key"))
                keyAttr = new Expression(s1, request);
            else
            if(s.equals("update"))
                updateAttr = new Expression(s1, request);
            else
            if(s.equals("priority"))
            {
                String s2 = s1.toLowerCase();
                // The value is checked against the allowed names first, but even a valid priority
                // is then rejected as unsupported.
                if(!s2.equals("low") && !s2.equals("belownormal") && !s2.equals("normal") && !s2.equals("abovenormal") && !s2.equals("high") && !s2.equals("notremoveable"))
                {
                    throw new LocatedException("rsb:cache", "Cache priority must be one of the following: Low, BelowNormal, Normal, AboveNormal, High, NotRemovable.", request);
                } else
                {
                    priority = s2;
                    throw new LocatedException("rsb:cache", "The Java version of the Brightfeed engine does not support cache priority.", request);
                }
            } else
            if(s.equals("dependency"))
                dependencyAttr = new Expression(s1, request);
            else
            if(s.equals("format"))
            {
                // Only Rss, in any case, is accepted, which keeps format at 0.
                if(!s1.toLowerCase().equals("rss"))
                    throw new LocatedException("rsb:cache", "Format must be one of the following: Rss.", request);
                format = 0;
            } else
            if(s.equals("table"))
                tableName = s1;
            else
                throw new LocatedException("rsb:cache", "Unknown attribute " + s + ".", request);
            i++;
        }

        // A file cache needs either a duration or a dependency to judge freshness; a key cache
        // needs neither.
        if(durationMinutes == -1L && dependencyAttr == null && fileAttr != null)
            throw new LocatedException("rsb:cache", "The 'duration' (in minutes) or dependency must be specified to use the file cache.", request);
        if(fileAttr == null && keyAttr == null)
            throw new LocatedException("rsb:cache", "Either a file or a key must be specified to cache contents.", request);
        else
            return;
    }

    public void applyCachedHeaders(RequestContext context, Vector vector)
    {
        // Nothing is stored once the output came from the cache, or when execute resolved neither
        // a file name nor a key; only a file name leads to a write, and failures during that write
        // are ignored.
        if(written || cacheFileName == null && cacheKey == null)
            return;
        try
        {
            if(cacheFileName != null)
                FeedCacheProcessor.writeCacheFile(context, vector, cacheFileName);
        }
        catch(Exception exception) { }
    }

    public void writeRows(RequestContext context, Vector vector) { applyCachedHeaders(context, vector); }

    private void openCacheStream(RequestContext context)
        throws ApiException2
    {
        Object obj = null;
        if(obj != null)
        {
            if(wrapOutput)
                try
                {
                    Vector vector = (Vector)obj;
                    if(vector.size() > 0)
                    {
                        RsbItem RssElement = (RsbItem)vector.elementAt(0);
                        context.getFeedInfo().copyFrom(RssElement, false);
                        for(int i = 1; i < vector.size(); i++)
                        {
                            context.getItem().removeAttributes("*");
                            context.getItem().copyFrom((RsbItem)vector.elementAt(i), false);
                            context.addItem(context.getItem());
                        }

                        written = true;
                    }
                }
                catch(Exception exception) { }
            else
                try
                {
                    byte abyte0[] = (byte[])obj;
                    context.getOutputStream().write(abyte0);
                    written = true;
                }
                catch(Exception exception1) { }
        } else
        if(!wrapOutput)
            try
            {
                // Wraps the output stream under the cache key with the duration (narrowed to int),
                // the priority and the evaluated dependency list, if any; on failure the error is
                // logged and the context keeps its original stream.
                String s = null;
                if(dependencyAttr != null)
                    s = dependencyAttr.evaluate(context);
                ValueImpl synChronizedFileOrMemStream = new ValueImpl(cacheKey, (int)durationMinutes, priority, s);
                cache = new CacheOutputStream(context.getOutputStream(), synChronizedFileOrMemStream, context);
                context.setOutputStream(cache);
            }
            catch(Exception exception2)
            {
                context.logger.error("Could not open the cache file " + cacheFileName + ".", exception2);
            }
    }

    @Override
    public void execute(RequestContext context)
        throws ApiException2
    {
        Object obj = null;
        // For .rst and .aspx scripts that have an output stream, output is captured as a raw
        // stream rather than written as rows.
        if(filePath != null && (filePath.endsWith(".rst") || filePath.endsWith(".aspx")) && context.getOutputStream() != null)
            wrapOutput = false;
        if(keyAttr != null)
        {
            // A key cache is prefixed with the instance id and skips every file freshness check
            // below.
            cacheKey = CsvProvider.getInstanceId() + "_" + keyAttr.evaluate(context);
            openCacheStream(context);
            return;
        }
        boolean flag = false;
        // update="true" skips reading the cache file's time, which leaves flag1 false so the cache
        // is treated as stale and rebuilt.
        if(updateAttr != null && updateAttr.evaluate(context).equalsIgnoreCase("true"))
            flag = true;
        String s = fileAttr.evaluate(context);
        cacheFileName = StringUtil3.resolvePath(context, s);
        FileService FileOrMemStreamServiceProvider = (FileService)context.findObject("file.service");
        long l = 0L;
        long l1 = 0L;
        boolean flag1 = false;
        long l2 = 0L;
        long l3 = 0L;
        if(!flag)
            try
            {
                // flag1 becomes true only when the cache file's last-modified time could be read;
                // any failure leaves it false and the cache stale.
                l2 = FileOrMemStreamServiceProvider.getLastModified(cacheFileName);
                flag1 = true;
            }
            catch(Exception exception) { }
        long l4;
        long l5;
        if(!flag1 || dependencyAttr == null)
        {
            // Without a dependency, the cache is fresh until its time plus the duration; a file
            // written at t ms with duration 10 expires at t + 600000.
            l4 = System.currentTimeMillis();
            l5 = l2 + durationMinutes * 60L * 1000L;
        } else
        {
            String s1 = dependencyAttr.evaluate(context);
            if(s1.equals(""))
                throw new ApiException2("rsb:cache", "The dependency list should not be empty.");
            // With a dependency, the cache is fresh only while the newest dependency is older than
            // the cache file.
            l4 = dependencyModifiedTime(s1, FileOrMemStreamServiceProvider);
            l5 = l2;
        }

        File file = new File(filePath);
        // The script file itself must also be older than the cache, so editing the script forces a
        // rebuild.
        if(flag1 && l4 < l5 && file.lastModified() < l2)
        {
            if(touchCache(context, s, l2))
            {
                if(wrapOutput)
                    streamFileHashed(context, FileOrMemStreamServiceProvider);
                else
                    streamFileToOutput(context, FileOrMemStreamServiceProvider);
            } else
            {
                written = true;
            }
        } else
        if(!wrapOutput)
            try
            {
                // Stale cache in raw mode: the output stream is wrapped by a CacheOutputStream
                // bound to the resolved cache file name.
                ValueImpl syncProvidingFileOutput = new ValueImpl(cacheFileName, context);
                cache = new CacheOutputStream(context.getOutputStream(), syncProvidingFileOutput, context);
                context.setOutputStream(cache);
            }
            catch(Exception exception1)
            {
                context.logger.error("Could not open the cache file " + cacheFileName + ".", exception1);
            }
    }

    /**
     * Returns the larger of l and the entry's last-modified time. For a directory, and only when
     * flag is set, it also takes the newest of its entries, whose own calls run with flag false,
     * so nested directories are not entered. Entries of any other type leave l unchanged.
     */
    private long latestModifiedTime(String s, DataSourceManager dataSourceManager, long l, boolean flag)
        throws IOException, ApiException2
    {
        long l1 = l;
        String s1 = dataSourceManager.readEntry(s, "");
        if(s1.equals("file"))
        {
            long l2 = dataSourceManager.getLastModified(s);
            if(l2 > l1)
                l1 = l2;
        } else
        if(s1.equals("dir") && flag)
        {
            FileEntry Entry[] = dataSourceManager.listEntries(s, "*", "");
            if(Entry != null)
            {
                for(int i = 0; i < Entry.length; i++)
                {
                    long l3 = latestModifiedTime(Entry[i].path, dataSourceManager, l1, false);
                    if(l3 > l1)
                        l1 = l3;
                }

            }
        }
        return l1;
    }

    private long dependencyModifiedTime(String s, FileService FileOrMemStreamServiceProvider)
        throws ApiException2
    {
        // Splits the comma-separated list and keeps the newest time, 0 for an empty list; with
        // times 100 and 250 the result is 250. The first dependency whose time cannot be read
        // aborts with an ApiException2 naming it.
        long l = 0L;
        Vector vector = StringUtil3.splitList(s, ",");
        for(int i = 0; i < vector.size(); i++)
        {
            String s1 = (String)vector.elementAt(i);
            try
            {
                long l1 = 0L;
                if(FileOrMemStreamServiceProvider instanceof DataSourceManager)
                    l1 = latestModifiedTime(s1, (DataSourceManager)FileOrMemStreamServiceProvider, l, true);
                else
                    l1 = FileOrMemStreamServiceProvider.getLastModified(s1);
                if(l1 > l)
                    l = l1;
            }
            catch(Exception exception)
            {
                throw new ApiException2("rsb:cache", "Could not check the last modified time for the dependency: " + s1 + ". The error was " + ErrorUtil.describe(exception));
            }
        }

        return l;
    }

    private void streamFileToOutput(RequestContext context, FileService FileOrMemStreamServiceProvider)
    {
        InputStream inputstream = null;
        try
        {
            // Copies the cache file in 2048-byte chunks; written is set only after the whole copy,
            // so a read or write failure leaves it false and the error is dropped.
            byte abyte0[] = new byte[2048];
            inputstream = FileOrMemStreamServiceProvider.open(cacheFileName, "r", false);
            int i = 0;
            while((i = inputstream.read(abyte0)) != -1) 
                context.getOutputStream().write(abyte0, 0, i);
            written = true;
        }
        catch(Exception exception) { }
        finally
        {
            if(inputstream != null)
                try
                {
                    inputstream.close();
                }
                catch(Exception exception1) { }
        }
    }

    private void streamFileHashed(RequestContext context, FileService FileOrMemStreamServiceProvider)
    {
        InputStream inputstream = null;
        KeyPairSizeSpec HashingOutputStream = new KeyPairSizeSpec(context);
        try
        {
            // Each chunk is decoded to text by ByteUtil.decode and appended to KeyPairSizeSpec; as
            // with the raw copy, written stays false if anything fails.
            byte abyte0[] = new byte[2048];
            inputstream = FileOrMemStreamServiceProvider.open(cacheFileName, "r", false);
            int i = 0;
            while((i = inputstream.read(abyte0)) != -1) 
                HashingOutputStream.append(ByteUtil.decode(abyte0, 0, i));
            written = true;
        }
        catch(Exception exception) { }
        finally
        {
            if(inputstream != null)
                try
                {
                    inputstream.close();
                }
                catch(Exception exception1) { }
        }
    }

    private boolean touchCache(RequestContext context, String s, long l)
    {
        boolean flag = true;
        // The resource is read only when RequestContext2.current() returns a request; the method
        // returns true either way.
        if(RequestContext2.current() != null)
            StringUtil3.readResource(context, s);
        return flag;
    }

    public boolean isWritten()
    {
        return written;
    }

    public void finishCache(RequestContext context, Exception exception)
    {
        try
        {
            // The capture is closed only when the script ran without an exception, so a failed run
            // skips closeCache; errors here are logged, not thrown.
            if(cache != null && exception == null)
                cache.closeCache();
        }
        catch(Exception exception1)
        {
            context.logger.error("Could not write to the cache.", exception1);
        }
    }

    /**
     * Used by generated code: the arguments follow the order evaluate emits (duration, file, key,
     * priority, dependency, format, table, update, script path). No attribute validation runs
     * here, request stays null, and every expression is built without an element.
     */
    public ResultCache(int i, String s, String s1, String s2, String s3, int j, String s4, String s5, String s6)
        throws LocatedException
    {
        cache = null;
        priority = "default";
        durationMinutes = -1L;
        fileAttr = null;
        dependencyAttr = null;
        keyAttr = null;
        updateAttr = null;
        cacheFileName = null;
        tableName = null;
        cacheKey = null;
        wrapOutput = true;
        written = false;
        format = 0;
        filePath = null;
        durationMinutes = i;
        if(s != null)
            fileAttr = new Expression(s, null);
        if(s1 != null)
            keyAttr = new Expression(s1, null);
        priority = s2;
        if(s3 != null)
            dependencyAttr = new Expression(s3, null);
        format = j;
        tableName = s4;
        filePath = s6;
        if(s5 != null)
            updateAttr = new Expression(s5, null);
    }

    @Override
    public void generate(Visitor2 visitor2)
        throws ApiException2
    {
        // Compiling this keyword directly always fails for a CodeWriter; any other visitor is told
        // the keyword is unsupported.
        if(visitor2 instanceof CodeWriter)
            compile((CodeWriter)visitor2);
        else
            visitor2.reportUnsupported("rsb:cache");
    }

    private void compile(CodeWriter codewriter)
        throws ApiException2
    {
        throw new ApiException2("rsb:compile", "RSBCacheKeyWord only should be compiled via RSBRootKeyWord.");
    }

    public String evaluate(Visitor2 visitor2)
        throws ApiException2
    {
        // Visitors other than CodeWriter are told the keyword is unsupported and get null.
        if(visitor2 instanceof CodeWriter)
            return evaluate((CodeWriter)visitor2);
        visitor2.reportUnsupported("rsb:cache");
        return null;
    }

    // Emits code that recreates this keyword with its current settings.
    private String evaluate(CodeWriter codewriter)
        throws ApiException2
    {
        // A source location is emitted only for keywords built from an element; the result is
        // whatever createInstance returns.
        if(request != null)
            codewriter.location(request).newLine();
        String s = codewriter.createInstance("RSBCacheKeyWord", new Object[] {
            Long.valueOf(durationMinutes), fileAttr, keyAttr, priority, dependencyAttr, Integer.valueOf(format), tableName, updateAttr, "getFileBeingParsed()"
        });
        codewriter.endStatement();
        return s;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String s)
    {
        filePath = s;
    }

    private CacheOutputStream cache;
    private String priority;
    long durationMinutes;
    private Expression fileAttr;
    private Expression dependencyAttr;
    private Expression keyAttr;
    private Expression updateAttr;
    /**
     * Resolved by execute from the file expression; stays null for key caches.
     */
    private String cacheFileName;
    private String tableName;
    private String cacheKey;
    /**
     * False for raw-stream scripts (see execute); it chooses between stream capture and row
     * writing, and between a byte copy and a decoded replay of the cached file.
     */
    public boolean wrapOutput;
    private Element request;
    /**
     * Set once cached content has been replayed, after which applyCachedHeaders skips writing the
     * cache again.
     */
    private boolean written;
    private int format;
    private String filePath;
}
