/*
 * Holds nine public string constants naming database products. The class has no methods, so
 * callers read and compare these values themselves.
 */
package GardeZa;

class DatabaseProductNames
{
    public static final String SQLITE = "SQLite";
    public static final String MYSQL = "MySQL";
    public static final String MICROSOFT_SQL_SERVER = "Microsoft SQL Server";
    public static final String ORACLE = "Oracle";
    public static final String MICROSOFT_ACCESS = "Microsoft Access";
    public static final String GOOGLE_CLOUD_SQL = "Google Cloud SQL";
    public static final String WINDOWS_AZURE_SQL = "Windows Azure SQL";
    public static final String POSTGRESQL = "PostgreSQL";
    public static final String AMAZON_REDSHIFT = "Amazon Redshift";
}
