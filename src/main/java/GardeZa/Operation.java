package GardeZa;

import java.util.ArrayList;

/**
 * An operation of a script that prepares its inputs before it runs and can be handed the ranges of
 * items it works on.
 */
public interface Operation extends RecordChannel {
	public void readRecords(ArrayList<ConnectionSettings4> ranges);

	/**
	 * Prepares the inputs of the accessor before the operation is applied.
	 */
	public void writeRecord(TableAccessor accessor) throws ApiException2;
}
