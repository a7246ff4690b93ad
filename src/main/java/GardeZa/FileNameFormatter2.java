package GardeZa;

/**
 * The filename formatter: the same as getfilename; everything comes from FileNameFormatter.
 */
public class FileNameFormatter2 extends FileNameFormatter
{
}
