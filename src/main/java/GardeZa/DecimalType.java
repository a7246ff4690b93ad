package GardeZa;

class DecimalType extends DataValue2 {

	public DecimalType()
	{
		// Precision 7, scale 5; sqlType 3 is the JDBC DECIMAL code.
		configure(7, 5, false);
		sqlType = 3;
	}
}
