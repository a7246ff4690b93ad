/*
 * Plain holder grouping a name, a value, a handler and a flag.
 */
package GardeZa;

class EventRecord
{
	String name = "";


	String value = "";


	ExtendedCertificateOrCertificateParser handler = null;


	boolean flagged = false;
}
