/*
 * Result source of kind EMPTY whose build returns a QueryResultSet over a new empty list with the
 * stored config.
 */
package GardeZa;

import java.util.ArrayList;

final class EmptyResultSource extends CipherContext
{
    public EmptyResultSource(final AbstractRowSource abstractRowSource, final ColumnList list) {
        super(abstractRowSource, list, NodeKind.EMPTY);
    }
    
    @Override
    public ResultCursor build() throws Exception {
        return new QueryResultSet(new ArrayList(), this.config, null, null);
    }
}
