/*
 * Groups four StateVector fields. The constructor creates each one, so none starts out null.
 */
package LanneTro;

class StateQuad
{
	public StateVector first;
	public StateVector second;
	public StateVector third;
	public StateVector fourth;

	public StateQuad()
	{
		this.first = new StateVector();
		this.second = new StateVector();
		this.third = new StateVector();
		this.fourth = new StateVector();
	}
}
