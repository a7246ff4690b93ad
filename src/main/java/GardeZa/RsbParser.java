package GardeZa;

/**
 * Reader of script files into Element trees. It keeps the file being read and the line its text
 * starts at, so errors can give the line within the script.
 */
public class RsbParser {
    public String file = null;
    public int firstLine = 0;
}
