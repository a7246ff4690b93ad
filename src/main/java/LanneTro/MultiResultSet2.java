/*
 * Presents the results of a MultiStatement one at a time behind the QueryResult interface. isValid
 * advances: it closes the present result, asks the source whether more remain, runs the source's
 * current statement with the source's parameters and keeps what that returns. Row navigation and
 * column queries delegate to the current result, reporting false, null, 0 or -1 when there is
 * none. Most failures are rethrown as FunctionException labelled "MultipleResultSet", and close
 * releases both the current result and the source statement.
 */
package LanneTro;

/**
 * Result set that walks through the results of several statements.
 *
 */
public class MultiResultSet2 implements Validatable, QueryResult {

    // The MultiStatement we're associated with.
    private MultiStatement source;

    // The current result set.
    private QueryResult current;

    /**
     * Constructor
     *
     * @param stmt MultiStatement associated with this multiple result set.
     * @param result Current result set
     */
    public MultiResultSet2( MultiStatement stmt, QueryResult result ) throws FunctionException {

        source = stmt;
        current = result;
    }

    // Moves to the result of the next statement, if any.
    @Override
    public boolean isValid() throws FunctionException {
        try {
            // The old result is closed and dropped before anything else, so on failure or end
            // current stays null.
            if( current != null ) {
                current.close();
            }
            current = null;

            // A false answer ends the walk. Because current was already cleared, later next calls
            // return false.
            if( !source.getNormalizationOptions() ) {
                return false;
            }

            BaseStatement move = source.currentStatement();

            if( move == null ) {
                // A missing statement while more results are reported is an error, which the catch
                // below rewraps with its message.
                throw new FunctionException( "CDataStatement", Messages2.localize( "No statement to execute." ) ); //$NON-NLS-1$
            }

            // Execute the statement.
            QueryResult result = move.execute( source.getParameters() );

            // A null result ends the walk the same way as the false case above.
            if( result == null ) {
                return false;
            }

            current = result;

            return true;

        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public boolean next() throws FunctionException {
        try {

            // Before the first isValid call, current is the result given to the constructor.
            if( current == null ) {
                return false;
            }

            return current.next();
        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public boolean previous() throws FunctionException {
        try {
            if( current == null ) {
                return false;
            }

            return current.previous();
        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public boolean setPosition( int position ) throws FunctionException {
        try {
            if( current == null ) {
                return false;
            }

            return current.setPosition( position );
        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public void close() throws FunctionException {
        try {
            // The current result is closed before the source, so if closing it throws, the source
            // stays open.
            if( current != null ) {
                current.close();
            }

            if( source != null ) {
                source.close();
            }

        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public ColumnInfo2[] getColumns() throws FunctionException {
        try {
            if( current == null ) {
                return null;
            }

            return current.getColumns();

        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public Object getValue( int index ) throws FunctionException {
        try {
            // There is no null check here. With no current result, the NullPointerException is
            // caught and rethrown as FunctionException.
            return current.getValue( index );
        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public Object getValueAt( int row, int index ) throws Exception {

        try {
            return current.getValueAt( row, index );
        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public int getRowCount() {
        if( current != null ) {
            return current.getRowCount();
        }
        return 0;
    }

    @Override
    public int getColumnCount() {
        // Without a current result there are no columns.
        if( current != null ) {
            return current.getColumnCount();
        }
        return 0;
    }

    @Override
    public int getRowIndex() {
        if( current != null ) {
            return current.getRowIndex();
        }
        // -1 stands for no position when there is no current result.
        return -1;
    }

    @Override
    public void accept( Visitor v ) {

        // accept and setListener call through without a null check or rewrapping, so they need a
        // current result.
        current.accept( v );
    }

    @Override
    public void setListener( Listener listener ) {
        current.setListener( listener );
    }

    @Override
    public Object getValue( int index, int type ) throws Exception {
        try {
            return current.getValue( index, type );
        } catch( Exception e ) {
            throw new FunctionException( "MultipleResultSet", ServiceException.messageOf( e ) ); //$NON-NLS-1$
        }
    }

    @Override
    public boolean hasRows() throws Exception {
        // Short-circuits, so hasRows is false without a current result.
        return current != null && current.hasRows();
    }

    /**
     * Return the current set, if any.
     *
     */
    public QueryResult getCurrent() {
        return current;
    }
}
