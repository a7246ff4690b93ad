/*
 * Holds proxy connection settings (host, port, type, user, password and the derived authorization)
 * whose setters refuse changes with error 211 while the connected flag is set, and setConnected is
 * the only way to set or clear that lock. Setting the user or the password rebuilds the
 * authorization from both, and setting a nonzero type fills in a default port when none is set.
 * The detected host, the detected user and the enabled flag can be changed at any time.
 */
package GardeZa;

/*
 * Firewall Settings
 */
public class FirewallSettings extends CertificateBase
{
	/* variables */
	private boolean connected = false;
	/**
	 * Derived from user and password by updateAuthorization, so a value given to setAuthorization
	 * is replaced the next time the user or the password changes.
	 */
	private String authorization = "";
	private String host = "";
	private String password = "";
	private int port = 0;
	private int type = 0;
	private String user = "";
	private boolean autoDetect = false;
	private String detectedHost = "";
	private String detectedUser = "";
	private boolean enabled = true;

	/* default constructor */
	public FirewallSettings()
	{
	}

	/* getters */
	
	public String getAuthorization()
	{
		return this.authorization;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getPassword()
	{
		return this.password;
	}

	public int getPort()
	{
		return this.port;
	}

	public int getType()
	{
		return this.type;
	}

	public String getUser()
	{
		return this.user;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	public boolean isAutoDetect()
	{
		return this.autoDetect;
	}
	
	public String getDetectedHost()
	{
		return this.detectedHost;
	}

	public String getDetectedUser()
	{
		return this.detectedUser;
	}
	
	/* setters */

	public void setAuthorization( String value )
	throws ApiException
	{
		if ( ! this.connected )
		{
			// Null becomes an empty string, as in the host, password and user setters.
			this.authorization = value != null ? value : "";
		}
		else
		{
			throw new ApiException( 211, "Cannot change Firewall Authorization while connected." );
		}
	}

	public void setHost( String value )
	{
		if ( ! this.connected )
		{
			this.host = value != null ? value : "";
		}
		else
		{
			throw new ApiException( 211, "Cannot change Firewall Host while connected." );
		}
	}

	public void setPassword( String value )
	{
		if ( ! this.connected )
		{
			this.password = value != null ? value : "";
			// The password is stored before the rebuild so the encoder sees the new value.
			updateAuthorization();
		}
		else
		{
			throw new ApiException( 211, "Cannot change Firewall Password while connected." );
		}
	}

	public void setPort( int port )
	{
		if ( ! this.connected )
		{
			this.port = port;
		}
		else
		{
			throw new ApiException( 211, "Cannot change Firewall Port while connected." );
		}
	}

	public void setType( int type )
	{
		if ( ! this.connected )
		{
			this.type = type;
			// Only an unset port gets a default, for example type 1 gives 80 and type 2 gives
			// 1080, while type 0 leaves the port at 0.
			if ( this.port == 0 && type != 0 )
			{
				this.port = type == 1 ? 80 : 1080;
			}
		}
		else
		{
			throw new ApiException( 211, "Cannot change Firewall Type while connected." );
		}
	}

	public void setUser( String value )
	{
		if ( ! this.connected )
		{
			this.user = value != null ? value : "";
			updateAuthorization();
		}
		else
		{
			throw new ApiException( 211, "Cannot change Firewall User while connected." );
		}
	}

	public void setAutoDetect( boolean value )
	{
		// This capability check runs before the connected check, so error 702 wins even while
		// connected.
		if ( value && ! ByteUtils.hasCapability( ScriptSettings.androidRelease ) )
		{
			// automatic firewall detection functionality is not available in android
			throw new ApiException( 702,
				"Automatic firewall detection functionality is not available in android." );
		}

		if ( ! this.connected )
		{
			this.autoDetect = value;
		}
		else
		{
			throw new ApiException( 211, "Cannot change Firewall AutoDetect while connected." );
		}
	}

	public void setDetectedHost( String value )
	{
		// Stored as given, null included, and not locked by the connected flag.
		this.detectedHost = value;
	}
	
	public void setDetectedUser( String value )
	{
		this.detectedUser = value;
	}

	/*
	 * rebuild the authorization value from user and password
	 */
	private void updateAuthorization()
	{
		// Clearing both user and password clears the authorization; with user "a" and an empty
		// password the encoder still gets "a:".
		if ( this.user.length() == 0 && this.password.length() == 0 )
		{
			this.authorization = "";
		}
		else
		{
			CipherDecoder encoder = new CipherDecoder( null, new Object() );
			encoder.mode = 1;
			encoder.setLimit( 0xFFFF );
			encoder.setInput( ByteUtils.toBytes( this.user + ":" + this.password ) );
			// A failure in process is ignored, and the authorization then takes whatever output
			// the encoder holds.
			try { encoder.process( 2 ); } catch ( ApiException ignored ) {}

			this.authorization = ByteUtils.toText( encoder.getOutput() );
		}
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled( boolean value )
	{
		this.enabled = value;
	}

	public void setConnected( boolean value )
	{
		this.connected = value;
	}
}
