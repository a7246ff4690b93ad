package LanneTro;

/**
 * Receives the text a component produces: whole messages through write, and the text of an XML
 * writer with the element level it was written at.
 */
public interface OutputListener {

	void write(String text);

	/**
	 * Called when the writer's element level changes, with the new level.
	 */
	void notifyLevel(int level);

	void notifyText(int level, String text);
}
