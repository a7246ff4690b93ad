/*
 * Enum naming seven database kinds: six specific products plus a Generic member.
 */
package GardeZa;

enum DatabaseType {
	MySQL,
	SQLServer,
	Derby,
	Oracle,
	PostgreSQL,
	AmazonRedshift,
	Generic
}
