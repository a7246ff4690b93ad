package GardeZa;

/**
 * Reader of script files into Element trees. It keeps the file being read and the line its text
 * starts at, so errors can give the line within the script, and the working directory that the
 * script's relative paths (includes, called operations) resolve against.
 */
public class RsbParser {
    public String file = null;
    public int firstLine = 0;
    public String workingDirectory = null;
}
