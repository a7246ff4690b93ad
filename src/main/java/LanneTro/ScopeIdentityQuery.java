package LanneTro;

/**
 * Answers a select of SCOPE_IDENTITY() alone, with no table: the select runs over the one-row
 * DUAL source, and the function reads the last identity of the connection's transaction.
 */
class ScopeIdentityQuery extends QueryProvider
{
}
