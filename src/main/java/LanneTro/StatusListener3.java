package LanneTro;

/**
 * 
 * a general purpose status listener reporting messages and progress
 */
public interface StatusListener3 {
	public void report(int msgCode, String text);
	/**
	 * pos is a long, while max is an int.
	 */
	public void progress(long pos, int max);
}
