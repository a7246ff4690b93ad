package LanneTro;

/**
 * A TDS transaction manager request: its request type (5 begin, 7 commit, 8 rollback) and the
 * transaction descriptor its ALL_HEADERS block names.
 */
class TransactionManagerRequest
{
	public short requestType;
	public long transactionDescriptor;
}
