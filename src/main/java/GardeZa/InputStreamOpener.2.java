/*
 * Callback that opens an InputStream from a command, column and session; it may throw any
 * exception.
 */
package GardeZa;

import java.io.InputStream;

public interface InputStreamOpener
{
	InputStream open(Command catalog, Column schema, ConnectionSettings4 session)
		throws Exception;
}
