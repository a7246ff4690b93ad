/*
 * Presents an array of queries as one TableReader, opening a reader for each query in turn through
 * ChainedDataSource.createTableReader. The constructor opens the reader for the first query, so
 * sources must hold at least one element. advance asks the current reader first and only moves to
 * the next query when that reader is exhausted. nextBatch uses advance to skip readers that return
 * null or empty batches. Replaced readers stay in done until close, which closes them and then the
 * current one.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** 
 * Reads several sources one after another through a single TableReader.
 */
class ChainedReader implements TableReader
{
    private int index = 0;
    private Query[] sources;
    private TableReader current;
    private List<TableReader> done = new ArrayList<TableReader>();
    private ChainedDataSource factory;
    private ExecutionContext settings;
    private int offset;
    private int limit;
    private String path;
    private Hashtable options;
    
    public ChainedReader(ChainedDataSource factory, Query[] sources, ExecutionContext settings, int offset, int limit, String path, Hashtable options)
    {
        this.path = path;
        this.sources = sources;
        this.factory = factory;
        this.offset = offset;
        this.limit = limit;
        this.options = options;
        this.settings = settings;

        // Every query gets the same offset and limit, so they apply to each source on its own, not
        // to the chain as a whole.
        current = this.factory.createTableReader(this.sources[index],this.settings, this.offset, this.limit, this.path, this.options);
    }
    
    @Override
    public List<ConnectionSettings4> nextBatch() throws Exception
    {
        List records = current.nextBatch();
        
        // Returns null or an empty list only once the last source has nothing more.
        while((records == null || records.size() == 0) && advance())
        {
            records = current.nextBatch();
        }
        
        return records;
    }

    @Override
    public List<ConnectionSettings4> readRemaining() throws Exception
    {
        return current.readRemaining();
    }
    
    @Override
    public ColumnMetaDataList getMetadata() throws Exception 
    {
        return current.getMetadata();
    }
    
    @Override
    public boolean advance() throws Exception 
    {
        if(current.advance())
        {
            return true;
        }
        
        if(index + 1 >= sources.length)
        {
            return false;
        }
        
        // Kept open until close(): the rows of its last batch may still be in use.
        done.add(current);
        index++;
        Query e = sources[index];
        current = factory.createTableReader(e, settings, offset, limit, path, options);
        return true;
    }

    /**
     * Closes the readers left earlier and the current reader.
     */
    @Override
    public void close() throws Exception
    {
        for (TableReader reader : done)
        {
            reader.close();
        }
        current.close();
    }
    
}
