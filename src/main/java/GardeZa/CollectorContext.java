package GardeZa;

/**
 * A named step that works on a TableAccessor.
 */
public interface CollectorContext
{
	String getName();
	void apply(TableAccessor co) throws ApiException2;
}
