package GardeZa;

/**
 * An event waiting in an EventQueue2 for its worker: the script event name, the item it
 * carries, the rows it passes on, and the current and selected rows.
 */
class QueuedEvent
{
	String name;
	RsbItem first;
	RowConsumer values;
	RsbItem second;
	RsbItem third;

	QueuedEvent(String name, RsbItem first, RowConsumer values, RsbItem second, RsbItem third)
	{
		this.name = name;
		this.first = first;
		this.values = values;
		this.second = second;
		this.third = third;
	}
}
