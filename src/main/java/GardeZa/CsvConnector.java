/*
 * Extends PathFunction without adding or overriding any members.
 */
package GardeZa;

public class CsvConnector extends PathFunction
{
}
