/*
 * A ByteSink2 that can also be notified, with another ByteSink2 passed as the subject.
 */
package GardeZa;

interface Observer extends ByteSink2
{
	void notify(ByteSink2 subject);
}
