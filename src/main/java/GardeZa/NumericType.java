package GardeZa;

class NumericType extends DataValue2 {
	public NumericType()
	{
		// Precision 27, scale 4, reported as sqlType 3.
		configure(27, 4, false);
		sqlType = 3;
	}
}
