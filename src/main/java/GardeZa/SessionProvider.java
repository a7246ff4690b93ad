package GardeZa;

/**
 * Returns the session passed in from initialize, but createProviderFromConfig wraps it in a new
 * connection bound to this command.
 */
public final class SessionProvider extends Command {

	private final Connection8 session;
	
	public SessionProvider(final String scheme, final Connection8 session) {
		super(scheme);
		this.session = session;
	}

	@Override
	public Handler2 createCommand() {
		return new StatementFactory3();
	}

	@Override
	public Connection8 createProviderFromConfig() {
		final SchemaFileConnector connector = new SchemaFileConnector(session);
		final MessageAdapter reader = new MessageAdapter(connector);
		final Connection8 con = new DefaultSession(reader);
		con.setCommand(this);
		return con;
	}

	public Connection8 initialize() {
		return session;
	}
}
