/*
 * Holds an int set at construction; parseValue is Integer.parseInt.
 */
package LanneTro;

public class IntValue
{
	  int value;

	  public IntValue(int v)
	  {
		  value = v;
	  }

	  public int getValue() {
	    return this.value;
	  }

	  public static int parseValue(String s) throws NumberFormatException {
	    return Integer.parseInt(s);
	  }
	}
