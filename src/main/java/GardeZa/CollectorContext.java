package GardeZa;

/**
 * A named step that works on a TableAccessor: an operation as the script host runs it
 * (ExpressionSource), under the name its implementations give it.
 */
public interface CollectorContext extends ExpressionSource
{
	String getName();
	void apply(TableAccessor co) throws ApiException2;
}
