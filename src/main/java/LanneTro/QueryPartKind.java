/*
 * Names four kinds of query part as plain constants without data.
 */
package LanneTro;

enum QueryPartKind {
   NestedJoin,
   NestedQuery,
   SimpleTable,
   JoinPart;
}
