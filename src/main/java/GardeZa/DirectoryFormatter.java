package GardeZa;

/**
 * The directory formatter: the same as getdirname; everything comes from DirNameFormatter.
 */
public class DirectoryFormatter extends DirNameFormatter
{
}
