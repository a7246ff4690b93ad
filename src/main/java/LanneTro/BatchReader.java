package LanneTro;

import java.util.Hashtable;

/**
 * Reader for replies that start with a line holding a length.
 */
abstract class BatchReader extends OperationKind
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
    boolean next( KeyContainer k ) throws FunctionException
    {
        return advance( k );
    }

    @Override
    String[] readHeader( KeyContainer k ) throws FunctionException
    {
        return parseHeader( k );
    }

    // Once the header has been read, move to the next part and return true
    // unless there are no more parts. Before the header has been read, just
    // return true.
    @Override
    boolean advance( KeyContainer k ) throws FunctionException
    {

        // Before the header is read this always answers true, so the first call never moves
        // partIndex.
        if( headerRead )
        {

            // partIndex stops at partCount - 1; once there, every further call returns false
            // without changing state.
            if( partIndex + 1 < partCount )
            {
                partIndex++;

                return true;
            }

            return false;
        }

        return true;

    }

    @Override
    String[] parseHeader( KeyContainer k ) throws FunctionException
    {

        // Set before reading, so the flag stays true even if readLine or parseInteger throws.
        headerRead = true;

        String length = k.readLine();

        tokenLength = RedisReplyParser.parseInteger( length );

        String[] internal = {
                length
        };

        return internal;
    }

    @Override
    String getName( String[] values ) throws FunctionException
    {
        return null;
    }

    @Override
    String getValue( String[] values )
    {

        String length = values[0];

        return length;
    }

    @Override
    String getDescription( String[] values )
    {
        return null;
    }

    /**
     * Maps the output line "1" to input value 0.
     */
    @Override
    Hashtable getLineMap( String[] values )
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
        headerRead = false;
    }

    // Reads one length line per part and returns their sum
    @Override
    int readTotalLength( KeyContainer k ) throws FunctionException
    {

        // With partCount 0 no line is read and the total is 0; sums of large parts can overflow
        // int.
        int length = 0;

        for( int i = 0; i < partCount; i++ )
        {
            String key = k.readLine();

            int x = RedisReplyParser.parseInteger( key );

            length += x;
        }

        return length;
    }

}
