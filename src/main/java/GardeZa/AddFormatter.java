package GardeZa;

import java.math.BigDecimal;

/**
 * Returns the sum of the numeric attribute value and the parameter value (default 1).
 */
public class AddFormatter extends BaseFormatter implements Formatter2
{
	@Override
	public String getInfo() 
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append( "<rsb:info title='[rss:attr | ") ;
		sb.append( StringUtil2.nameOf( this ) ) ;
		sb.append( "([value])]' " );
		sb.append( "desc='Returns the sum of the numeric attribute value and the value specified by the parameter.'>" );
		sb.append( "<ns prefix=Math             name=http://www.vendor.example/formatters/math />" );
		sb.append( "<input name='value' desc='The optional numeric value to add to the specified attribute value. Default is 1.' default='1'/>" );
		sb.append( "<output desc='Result of adding the specified parameter value to the attribute value.'/>" );
		sb.append( "</rsb:info>" );
		
		return sb.toString();
	}
	
    @Override
    public String format( 
        String val, 
        String[] p1 ) throws ApiException2
    {
		// Non-numeric input counts as zero; a non-numeric parameter counts as one. For example,
		// "5" with ["2.5"] gives 7.5.
		BigDecimal baseValue = StringUtil2.toBigDecimal( val, BigDecimal.ZERO ) ;
		BigDecimal addValue  = BigDecimal.valueOf(1L);
				   
		// A null or empty parameter array keeps the default increment of 1.
		if ( p1 != null && p1.length > 0 ) {
			addValue = StringUtil2.toBigDecimal( p1[ 0 ], BigDecimal.ONE ) ;
		}
  
		return StringUtil2.formatDecimal( baseValue.add( addValue ) );
    }
}
