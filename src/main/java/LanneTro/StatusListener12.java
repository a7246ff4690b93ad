/*
 * Callbacks for error reports and for byte-count progress with latency.
 */
package LanneTro;

public interface StatusListener12
{	
	public void reportError(int errorState, String text);
	
	public void reportProgress(long byteCount, int latency);
		
} // StatusListener12
