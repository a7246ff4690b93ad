/*
 * Relays JweProcessor callbacks to the owner when the owner is an ErrorSink: onResult becomes
 * onError, and both event notifications pass through unchanged. For any other owner, every
 * callback does nothing.
 */
package LanneTro;

class ForwardingCallback extends JweProcessor
{
	private ErrorSink delegate;

	public ForwardingCallback(Object owner, Object source) {
		super(owner, source);
		if (owner instanceof ErrorSink) {
			delegate = (ErrorSink)owner;
		}
	}

	@Override
	public void onResult(int code, String statusText) {
		if (delegate != null) {
			delegate.onError(code, statusText);
		}
	}

	@Override
	public void notifyEvent(String eventName, String message) {
		if (delegate != null) {
			delegate.onEvent(eventName, message);
		}
	}

	@Override
	public void notifyEventWithIndex(String ev_name, String ev_data,
			int options) {
		if (delegate != null) {
			delegate.onEventWithIndex(ev_name, ev_data, options);
		}
	}
}
