package GardeZa;

/**
 * The ALL_HEADERS block that opens a TDS request: its lengths, the header type and, for the
 * transaction descriptor header (type 2), the descriptor and the outstanding request count; any
 * other header keeps its bytes as they came.
 */
public class VariantHeader
{
	public int totalLength;
	public long headerLength;
	public short headerType;
	public long transactionDescriptor;
	public int requestCount;
	public byte[] data;
}
