package GardeZa;

/**
 * Gives the value a join key has on the rows already read, so that a join can put it into the
 * other side's query as a constant (AbstractJoinCursor.applyIndexes): isReady tells whether values
 * can be given yet, resolve gives the key's value, or null where it has none.
 */
public interface ValueResolver
{
    boolean isReady();

    TypedValue resolve(JoinKey key) throws Exception;
}
