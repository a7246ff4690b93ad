package LanneTro;

import java.util.Hashtable;

/**
 * Reader for replies that start with a line holding a length.
 */
abstract class BatchReader extends RedisOps
{

    /**
     * Length parsed from the header line; 0 until parseHeader has run.
     */
    protected int tokenLength = 0;

    // Constructor
    BatchReader( String[] args )
    {
        super( args );
    }

    @Override
    boolean processAll( ChunkedReceiver k ) throws FunctionException
    {
        return processBatch( k );
    }

    @Override
    String[] getKeys( ChunkedReceiver k ) throws FunctionException
    {
        return getArgs( k );
    }

    // Once the header has been read, move to the next part and return true
    // unless there are no more parts. Before the header has been read, just
    // return true.
    @Override
    boolean processBatch( ChunkedReceiver k ) throws FunctionException
    {

        // Before the header is read this always answers true, so the first call never moves
        // partIndex.
        if( started )
        {

            // partIndex stops at partCount - 1; once there, every further call returns false
            // without changing state.
            if( index + 1 < count )
            {
                index++;

                return true;
            }

            return false;
        }

        return true;

    }

    @Override
    String[] getArgs( ChunkedReceiver k ) throws FunctionException
    {

        // Set before reading, so the flag stays true even if readLine or parseInteger throws.
        started = true;

        String length = k.readLine();

        tokenLength = RedisReplyParser.parseInteger( length );

        String[] internal = {
                length
        };

        return internal;
    }

    @Override
    String formatResult( String[] values ) throws FunctionException
    {
        return null;
    }

    @Override
    String formatKeys( String[] values )
    {

        String length = values[0];

        return length;
    }

    @Override
    String formatValues( String[] values )
    {
        return null;
    }

    /**
     * Maps the output line "1" to input value 0.
     */
    @Override
    Hashtable parseResult( String[] values )
    {

        // Always the same single entry, whatever values holds.
        Hashtable ret = new Hashtable();

        ret.put( "1", 0 );

        return ret;
    }

    // Resets the reader state
    @Override
    protected void reset()
    {
        super.reset();

        // Clearing the flag makes advance return true again until the next header is parsed.
        started = false;
    }

    // Reads one length line per part and returns their sum
    @Override
    int countItems( ChunkedReceiver k ) throws FunctionException
    {

        // With partCount 0 no line is read and the total is 0; sums of large parts can overflow
        // int.
        int length = 0;

        for( int i = 0; i < count; i++ )
        {
            String key = k.readLine();

            int x = RedisReplyParser.parseInteger( key );

            length += x;
        }

        return length;
    }

}
