/*
 * Set operators by which the results of two queries are combined.
 */
package GardeZa;

public enum SetOperation
{
	UNION, UNION_ALL, EXCEPT, INTERSECT;
}
