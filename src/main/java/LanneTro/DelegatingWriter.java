package LanneTro;

/**
 * Forwards written data and messages to a ServiceContract target.
 */

public abstract class DelegatingWriter extends ChannelOwner implements Marker {

    private ServiceContract target;

    public DelegatingWriter(Object stream_or_scanner, Object output_or_scanner) {
	super(stream_or_scanner, output_or_scanner);
	// A target is set only when the first argument is a ServiceContract; if not, every forwarding
	// method does nothing.
	if (stream_or_scanner instanceof ServiceContract) {
	    target = (ServiceContract)stream_or_scanner;
	    try {
		// A ServiceException from setMode is ignored, so construction still succeeds.
		setMode(0);
	    }
	    catch (ServiceException e) {}
	}
    }

    /**
     * Forwards the data to the target.
     */
    public void emitBytes(byte[] data, String info, String message, String sub_message, boolean[] flags) {
	if (target != null)
	    target.sendData("", data, info, message, sub_message, flags);
    }

    /**
     * Forwards the data to the target.
     */
    @Override
    public void onData(byte[] data, String info, String message, String sub_message, boolean[] flags) {
	if (target != null)
	    target.sendData("", data, info, message, sub_message, flags);
    }

    /**
     * Forwards a text message to the target.
     */
    @Override
    public void onMessage(String message) {
	if (target != null)
	    target.sendText("", message);
    }


}
