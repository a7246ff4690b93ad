/*
 * Callback that receives typed text messages and count updates tagged with a level.
 */
package LanneTro;

public interface MessageListener2 {

	public void onText(int type,String message);

	public void onCount(long count,int level);
	
}
