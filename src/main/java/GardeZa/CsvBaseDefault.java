package GardeZa;

/**
 * Uses RandomFormatter behaviour unchanged.
 */
public class CsvBaseDefault extends RandomFormatter {
}
