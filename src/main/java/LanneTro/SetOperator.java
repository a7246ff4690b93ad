package LanneTro;

/**
 * Enumeration of values that specify which set operator is used to combine the results of two queries.
 */
public enum SetOperator
{
   UNION,
   UNION_ALL,
   EXCEPT,
   INTERSECT
}
