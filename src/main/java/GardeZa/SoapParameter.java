/*
 * Holds one SOAP parameter: its name, value, text form, direction and XSD type. A null flag is
 * kept in step with the text, and a numeric category is derived from the type.
 */
package GardeZa;

public class SoapParameter extends ConfigBase
{
	private String name;
	private String value;
	private String valueText;
	private String direction;
	private boolean nullFlag;
	private String xsdType;

	public SoapParameter()
	{
	}

	public SoapParameter(String value, String xsdType)
	{
		// The second argument is stored as the value text, not as the XSD type, so it also sets
		// the null flag.
		setValue(value);
		setValueText(xsdType);
	}

	public SoapParameter(String value, String valueText, String xsdType)
	{
		setValue(value);
		setValueText(valueText);
		setXsdType(xsdType);
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String newVal)
	{
		this.name = newVal;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String newVal)
	{
		this.value = newVal;
	}

	public String getValueText()
	{
		return this.valueText;
	}

	public void setValueText(String newVal)
	{
		this.valueText = newVal;
		// Empty text marks the parameter as null.
		this.nullFlag = (ODataRequest.isEmpty(valueText));
	}

	public String getDirection()
	{
		return this.direction;
	}

	void setDirection(String newVal)
	{
		this.direction = newVal;
	}

	public boolean isNull()
	{
		return this.nullFlag;
	}

	public void setNull(boolean newVal)
	{
		// Setting the flag clears the text, while clearing the flag leaves the text unchanged.
		this.nullFlag = newVal;

	    if (this.nullFlag)
		    this.valueText = "";
	}

	public String getXsdType()
	{
		return this.xsdType;
	}

	public void setXsdType(String newVal)
	{
		this.xsdType = newVal;
	}

	public int getTypeCategory()
	{
		// Category 2 is the default. Types containing Edm.Double, Edm.Float or Edm.Int give 3, and
		// Edm.Boolean gives 4. The match is by substring, so Edm.Int64 also gives 3.
		int cat = 2;

		if (!StringUtil4.isEmpty(xsdType))
        {
			if (xsdType.indexOf("Edm.Double") >= 0 || xsdType.indexOf("Edm.Float") >= 0 || 
				xsdType.indexOf("Edm.Int") >= 0)
				cat = 3;

			else if (xsdType.indexOf("Edm.Boolean") >= 0)
				cat = 4;
		}

		return cat;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		SoapParameter newParam = (SoapParameter)super.clone();

		return newParam;
	}
}
