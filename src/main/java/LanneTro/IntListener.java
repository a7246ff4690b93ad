/*
 * Callback that takes one int through accept.
 */
package LanneTro;

interface IntListener {
	public abstract void accept(int cmd);
}
