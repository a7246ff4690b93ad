package GardeZa;

/**
 * Told of each attachment before it is saved: its file name and content type, whether the name
 * was missing or had to be changed, and whether the file is a duplicate. Throwing stops the save.
 */
interface IndexOptions {
	void defineIndex(String fileName, String contentType, boolean fileNameMissing,
			boolean fileNameChanged, boolean duplicate) throws CodedException2;
}
