/*
 * A Command bound to a scheme and a session. createProviderFromConfig builds a fresh connection
 * context by wrapping the session in a SchemaFileConnector, an ExecModel and a DelegatingContext
 * that is linked back to this command, while initialize returns the session itself.
 */
package GardeZa;

public final class SessionProvider extends Command {

	private final ConnectionProperties session;
	
	public SessionProvider(final String scheme, final ConnectionProperties session) {
		super(scheme);
		this.session = session;
	}

	@Override
	public Handler2 createCommand() {
		return new StatementFactory3();
	}

	@Override
	public ConnectionProperties createProviderFromConfig() {
		final SchemaFileConnector connector = new SchemaFileConnector(session);
		final ExecModel reader = new ExecModel(connector);
		final ConnectionProperties con = new DelegatingContext(reader);
		con.setConnection(this);
		return con;
	}

	public ConnectionProperties initialize() {
		return session;
	}
}
