/*
 * Declares a public interface that extends MimeEventListener and adds no methods.
 */
package GardeZa;

public interface CsvSource extends MimeEventListener
{
}
