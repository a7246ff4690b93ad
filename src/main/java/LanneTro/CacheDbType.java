package LanneTro;

/**
 * Kinds of cache database that the cache code can distinguish. Generic is the fallback for
 * anything else.
 */
public enum CacheDbType {
	MySQL,
	SQLServer,
	Derby,
	Oracle,
	PostgreSQL,
	AmazonRedshift,
	Generic
}
