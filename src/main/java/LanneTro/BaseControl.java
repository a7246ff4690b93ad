package LanneTro;

/**
 * The component base under the name its components (SslConnection, UdpChannel, JsonStreamWriter)
 * and the event pump use: JdkAwareOptions, with the event and error hooks they call.
 */
public class BaseControl extends JdkAwareOptions
{
	/** The platform release when running on Android; empty elsewhere. */
	static String platformName = androidRelease;

	/** The sync object under the name the SSL adapters and channels synchronize on. */
	protected final Object lock;

	BaseControl(final Object o) {
		super(o);
		lock = syncObject;
	}

	public boolean usesCustomEventQueue() {
		return isCustomEventQueue();
	}

	/** Turns the dispatch of GUI events while waiting on or off. */
	public void setEventsEnabled(final boolean enabled) {
		setGuiAvailable(enabled);
	}

	/** Keeps the error so that the waiting operation throws it. */
	public void handleException(final ConfigException error) {
		setPendingError(error);
	}

	/**
	 * Waits a short while, dispatching GUI events when they are on; throws the pending error, or
	 * a timeout once the wait time is up.
	 */
	public void processEvents() {
		waitRemaining();
	}

	/** The platform's socket, datagram, temp file and root file operations. */
	private static final PlatformSupport platform = new FileSocketFactory();

	/** The platform operations the components share, such as making temp file names. */
	static PlatformSupport getInstance() {
		return platform;
	}
}
