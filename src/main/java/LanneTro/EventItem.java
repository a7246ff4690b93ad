package LanneTro;

/**
 * One queued event: its name, its data, the consumer of its results, and its value and key
 * items.
 */
class EventItem
{
	public String name;
	public ODataAnnotations first;
	public ODataAnnotations second;
	public ODataAnnotations third;
	public RecordConsumer fourth;

	public EventItem(String name, ODataAnnotations data, RecordConsumer consumer, ODataAnnotations value, ODataAnnotations key)
	{
		this.name = name;
		this.first = data;
		this.fourth = consumer;
		this.second = value;
		this.third = key;
	}
}
