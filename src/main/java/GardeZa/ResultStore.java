package GardeZa;

/**
 * Writes values under two ids and reads them back by the first id and a mode.
 */
public interface ResultStore {
	void put(String id1, String id2, String value) throws ApiException2;

	ReflectiveMethodCache get(String id1, int mode) throws ApiException2;
}
