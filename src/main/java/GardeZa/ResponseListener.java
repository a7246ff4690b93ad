package GardeZa;

/**
 * Receives the log callbacks of a client that a wrapper hands on, and the notice that the client
 * is done.
 */
public interface ResponseListener extends LogListener3
{
	void onDone();
}
