package GardeZa;

/**
 * Uses CsvBase behaviour unchanged.
 */
public class CsvBaseDefault extends CsvBase {
}
