/*
 * Declares no members of its own beyond those of FileSizeFormatter.
 */
package GardeZa;

public class DefaultProvider extends FileSizeFormatter
{
}
