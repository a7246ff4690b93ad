package LanneTro;

/**
 * Notified when a text buffer is opened or closed.
 */
interface ChannelListener2
{
	/**
	 * Called when a buffer is opened.
	 *
	 * @param buffer the buffer.
	 */
	void onOpen(TextBuffer3 buffer);

	/**
	 * Called when a buffer is closed.
	 *
	 * @param buffer the buffer.
	 */
	void onClose(TextBuffer3 buffer);

}
