package LanneTro;

public interface StatusListener9
{
	/**
	 * Reports progress as an integer together with a status message.
	 */
	void notify(int progress, String statusMessage);
}
