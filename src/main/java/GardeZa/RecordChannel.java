package GardeZa;

import java.util.ArrayList;

public interface RecordChannel
{
	/**
	 * Writes the specified record.
	 *
	 * @param data The data to write.
	 * @throws ApiException2 When the data cannot be written.
	 */
	void writeRecord(TableAccessor data)
		throws ApiException2;

	/**
	 * Reads records and adds them to the specified list.
	 *
	 * @param list The list to receive the records.
	 * @throws ApiException2 When data cannot be read.
	 */
	void readRecords(ArrayList<ConnectionSettings4> list)
		throws ApiException2;
}
