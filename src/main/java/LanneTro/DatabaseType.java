/*
 * Names database kinds as string constants; the class holds only these static fields and has no
 * behavior, so callers compare against the exact text.
 */
package LanneTro;

/**
 * Database Types
 */
class DatabaseType {
	public static final String SQLITE = "SQLite";
	public static final String MYSQL = "MySQL";
	public static final String SQL_SERVER = "Microsoft SQL Server";
	public static final String ORACLE = "Oracle";
	public static final String ACCESS = "Microsoft Access";
	public static final String GOOGLE_CLOUD_SQL = "Google Cloud SQL";
	public static final String AZURE_SQL = "Windows Azure SQL";
	public static final String POSTGRESQL = "PostgreSQL";
	public static final String REDSHIFT = "Amazon Redshift";
}
