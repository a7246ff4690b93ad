/*
 * Abstract base holding a RemoteFileService session and an integer state; subclasses supply a name
 * and open primary and secondary CellReference objects.
 */
package GardeZa;

abstract class DateExpression
	{
	protected RemoteFileService session;
	protected int state;

	protected DateExpression(RemoteFileService
			session)
		{ this.session = session; }

	protected void setState(int value)
		{ this.state = value; }

	public abstract String getName();
	public abstract CellReference openPrimary();
	public abstract CellReference openSecondary();
	}
