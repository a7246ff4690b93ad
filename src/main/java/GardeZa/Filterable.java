package GardeZa;

/**
 * A query part whose statement node the clauses of a query are applied to.
 */
public interface Filterable {
    public AbstractFieldNode getNode();
}
