package GardeZa;

/**
 * A visitor that fills in the metadata of the columns of a statement, set on a row source as its
 * column resolver.
 */
public interface AbstractColumnResolver extends ExpressionVisitor {
}
