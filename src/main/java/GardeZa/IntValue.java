package GardeZa;

/**
 * Holds an int value that cannot be changed after construction.
 */
public class IntValue {
	int value;
	
	public IntValue( int value ) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
	
	//------------------------------------------------------------------
	//  Parsing
	//------------------------------------------------------------------
	
	public static int parseValue( String value ) throws NumberFormatException {
		// Throws NumberFormatException on null or non-integer text.
		return Integer.parseInt( value );
	}

}
