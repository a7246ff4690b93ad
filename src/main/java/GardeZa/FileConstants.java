/*
 * String constants for file, directory and all listing kinds, for read, write and append mode
 * codes, for forward and backward directions, and for the UTF-8 charset name.
 */
package GardeZa;

public class FileConstants {

	public static final String FILE = "file";
	public static final String DIR = "dir";
	public static final String ALL = "all";

	public static final String UNKNOWN = "unknown";
	public static final String READ_MODE = "r";
	public static final String WRITE_MODE = "w";
	public static final String APPEND_MODE = "+";
	public static final String FORWARD = "f";
	public static final String BACKWARD = "b";
	public static final String EMPTY = "";
	public static final String UTF8 = "utf-8";
}
