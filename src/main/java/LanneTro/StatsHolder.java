/*
 * Groups a connection state with four counter buffers in public fields; resetAll resets the state
 * and clears every counter together.
 */
package LanneTro;

class StatsHolder {

	public ConnectionState2 session = new ConnectionState2();
	public TextBuffer3 queryCounter = new TextBuffer3();
	public TextBuffer3 rowCounter = new TextBuffer3();
	public TextBuffer3 errorCounter = new TextBuffer3();
	public TextBuffer3 latencyCounter = new TextBuffer3();

	public void resetAll() {
		session.reset();
		queryCounter.clear();
		rowCounter.clear();
		errorCounter.clear();
		latencyCounter.clear();
	}

}
