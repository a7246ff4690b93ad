package GardeZa;

/**
 * Takes each finished row of a stream: the row has been put into the accessor's current item.
 */
public interface ItemSink
{
	void process(TableAccessor context) throws ApiException2;
}
