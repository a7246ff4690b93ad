/*
 * Presents a flat property-and-operation API over one LdapSettings object, which holds every value
 * this class reports. Property getters read from that object, or from the nested firewall,
 * certificate, private-key and trusted-key objects it returns. Setters and operations forward to
 * the same objects, and any checked ConfigException they raise is rethrown as an unchecked
 * CodedRuntimeException. Integer-coded options have paired ...Name accessors that translate
 * between the code and a fixed upper-case word; the word is matched without regard to case, and
 * null or unknown input is rejected. Notifications arriving through the notify methods are relayed
 * to an optional MessageListener5, which can be swapped at any time and is skipped while null. The
 * constructor applies defaults while the settings object's initializing flag is set, so a caller
 * sees a configured object as soon as it is built.
 */
package LanneTro;

import java.io.UnsupportedEncodingException;

/**
 * Keeps no property values of its own: apart from the listener reference, all state is reached
 * through the settings field, so two accessors that look unrelated can still affect each other
 * through the shared settings object.
 */
public class LdapConnection implements LdapApi
{
	/**
	 * Authentication codes passed to setAuthType and translated back by getAuthTypeName. The
	 * values jump from 2 to 6, so codes 3, 4 and 5 have no name, and getAuthTypeName throws for
	 * them.
	 */
	public static final int AUTH_SIMPLE = 0;
	public static final int AUTH_DIGEST_MD5 = 1;
	public static final int AUTH_NEGOTIATE = 2;
	public static final int AUTH_KERBEROS = 6;

	/**
	 * Proxy codes stored on the firewall object; getProxyTypeName and setProxyTypeName translate
	 * between these numbers and the words NONE, TUNNEL, SOCKS4 and SOCKS5.
	 */
	public static final int PROXY_NONE = 0;
	public static final int PROXY_TUNNEL = 1;
	public static final int PROXY_SOCKS4 = 2;
	public static final int PROXY_SOCKS5 = 3;

	/**
	 * Search scope codes; the constructor's default of 2 is SCOPE_WHOLE_SUBTREE, so a new
	 * connection searches the whole subtree until setScope or setScopeName changes it.
	 */
	public static final int SCOPE_BASE_OBJECT = 0;
	public static final int SCOPE_SINGLE_LEVEL = 1;
	public static final int SCOPE_WHOLE_SUBTREE = 2;

	/**
	 * Alias dereferencing codes, with the constructor's default of 0 meaning DEREF_NEVER; the
	 * names returned by getDereferenceModeName drop the DEREF_ prefix, so code 2 reads back as
	 * FINDING_BASE_OBJECT.
	 */
	public static final int DEREF_NEVER = 0;
	public static final int DEREF_IN_SEARCHING = 1;
	public static final int DEREF_FINDING_BASE_OBJECT = 2;
	public static final int DEREF_ALWAYS = 3;

	/**
	 * Assigned only in the constructor in this class and then used by nearly every method; the
	 * notify methods and the listener setter are the only members that never touch it.
	 */
	private LdapSettings settings = null;
	/**
	 * Optional receiver for the notify methods; while it is null every notification is dropped
	 * without error.
	 */
	private MessageListener5 listener = null;

	/**
	 * Builds a connection with no listener, so notifications are ignored until setListener
	 * supplies one.
	 */
	public LdapConnection()
	{
		this(null);
	}

	/**
	 * Stores the listener first, then creates the settings object and applies the default values
	 * listed below.
	 */
	public LdapConnection(MessageListener5 l)
	{
		listener = l;

		// defaults are applied while the settings object is flagged as initializing
		try
		{
			// The connection passes itself in both argument positions of the LdapSettings
			// constructor.
			settings = new LdapSettings(this, this);
			// The flag stays set across every default below. If any setter throws, the remaining
			// defaults in the block are skipped, and execution continues after the empty catch.
			settings.initializing = true;
			settings.setActive(false);
			// Code 0 is AUTH_SIMPLE, the first of the authentication codes.
			settings.setAuthType(0);
			settings.setBindName("");
			settings.setTimeout(0);
			// Code 0 is DEREF_NEVER.
			settings.setDereferenceMode(0);
			// Paging starts on, while the page size set two lines below starts at 0.
			settings.setPaged(true);
			// Code 2 is SCOPE_WHOLE_SUBTREE.
			settings.setScope(2);
			settings.setPageSize(0);
			settings.setRetryCount(0);
			settings.setFilter("");
			settings.setContextName("");
			// Code 3 is the value getBindModeName reports as NONE.
			settings.setBindMode(3);
			// A new connection allows up to 60 redirects until setMaxRedirects changes the limit.
			settings.setMaxRedirects(60);
		}
		catch (ConfigException e)
		{
		}

		// Cleared outside the try block, so the flag is reset whether the defaults all applied or
		// one of them threw.
		settings.initializing = false;
	}

	/**
	 * Replaces the listener for all later notifications; passing null silences them without
	 * affecting the settings.
	 */
	public void setListener(MessageListener5 l)
	{
		listener = l;
	}

	public boolean isConnectionEnabled()
	{
		return settings.isConnectionEnabled();
	}

	/**
	 * Like the other setters below, this turns a checked ConfigException from settings into a
	 * CodedRuntimeException, so callers do not have to declare or catch the checked type.
	 */
	public void setConnectionEnabled(boolean enabled)
	{
		try
		{
			settings.setConnectionEnabled(enabled);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * All attribute methods work on the list returned by settings.getAttributes() and address
	 * entries by position, so an index is only meaningful against the list as it stands at the
	 * moment of the call.
	 */
	public void removeAttribute(int index)
	{
		settings.getAttributes().removeElementAt(index);
	}

	/**
	 * Empties the shared attribute list; getAttributeCount returns 0 afterwards.
	 */
	public void clearAttributes()
	{
		settings.getAttributes().clear();
	}

	/**
	 * Appends an LdapAttribute built with no arguments; its name and value can then be filled in
	 * through the index-based setters.
	 */
	public void addAttribute()
	{
		settings.getAttributes().add(new LdapAttribute());
	}

	/**
	 * The overloads of addAttribute differ only in which LdapAttribute constructor they call: name
	 * only, name and value, or name, value and flags.
	 */
	public void addAttribute(String attributeName)
	{
		settings.getAttributes().add(new LdapAttribute(attributeName));
	}

	public void addAttribute(String attributeName, String attributeValue)
	{
		settings.getAttributes().add(new LdapAttribute(attributeName, attributeValue));
	}

	public void addAttribute(String attributeName, String attributeValue, int flags)
	{
		settings.getAttributes().add(new LdapAttribute(attributeName, attributeValue, flags));
	}

	/**
	 * Reports the size of the shared list, which is the upper bound (exclusive) for the index
	 * taken by the other attribute methods.
	 */
	public int getAttributeCount()
	{
		return settings.getAttributes().size();
	}

	/**
	 * Casts the list entry to LdapAttribute, so the list is expected to hold only the entries the
	 * addAttribute overloads put there.
	 */
	public String getAttributeName(int index)
	{
		return ((LdapAttribute) settings.getAttributes().elementAt(index)).getName();
	}

	/**
	 * Renames the attribute in place at the given position; the entry keeps its value and flags.
	 */
	public void setAttributeName(int index, String value)
	{
		try
		{
			((LdapAttribute) settings.getAttributes().elementAt(index)).setName(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Returns the flags stored on the entry, such as those given through the three-argument
	 * addAttribute overload.
	 */
	public int getAttributeFlags(int index)
	{
		return ((LdapAttribute) settings.getAttributes().elementAt(index)).getFlags();
	}

	public void setAttributeFlags(int index, int value)
	{
		try
		{
			((LdapAttribute) settings.getAttributes().elementAt(index)).setFlags(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Returns whatever array the attribute's getValue yields; this method makes no copy of its
	 * own.
	 */
	public byte[] getAttributeBytes(int index)
	{
		return ((LdapAttribute) settings.getAttributes().elementAt(index)).getValue();
	}

	/**
	 * The charset is read from settings before the try block so that the error message below can
	 * name it.
	 */
	public String getAttributeValue(int index)
	{
		String charset = settings.getCharset();

		try
		{
			// Reading the value can itself raise ConfigException, which is caught below and
			// wrapped like the setter failures.
			byte[] value = ((LdapAttribute) settings.getAttributes().elementAt(index)).getValue();

			// Decodes the stored bytes with the charset named in settings on one branch and with
			// the platform default charset on the other.
			return charset != "" ? new String(value, charset) : new String(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			// A charset name that the runtime does not support is turned into a ConfigException
			// whose message names the charset and the underlying reason, then wrapped as
			// unchecked.
			throw new CodedRuntimeException(
				new ConfigException("Cannot get Attributes_Value as String using charset '" + charset + "'. " + e.getMessage()));
		}
	}

	/**
	 * The array is cloned before it is stored, so a caller that changes its own array afterwards
	 * does not alter the attribute; null is passed through unchanged.
	 */
	public void setAttributeBytes(int index, byte[] value)
	{
		try
		{
			((LdapAttribute) settings.getAttributes().elementAt(index)).setValue(value != null ? value.clone() : null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Hands copyRange the length before the offset; callers must pass the arguments in that order,
	 * which differs from the common offset-then-length convention.
	 */
	public void setAttributeBytes(int index, byte[] value, int length, int offset)
	{
		try
		{
			((LdapAttribute) settings.getAttributes().elementAt(index)).setValue(StringUtil3.copyRange(value, length, offset));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Encodes with the platform default charset, whereas getAttributeValue decodes with the
	 * charset from settings, so text round-trips unchanged only when the two agree. A null value
	 * raises NullPointerException before settings is reached, and that exception is not wrapped.
	 */
	public void setAttributeValue(int index, String value)
	{
		try
		{
			((LdapAttribute) settings.getAttributes().elementAt(index)).setValue(value.getBytes());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getAuthType()
	{
		return settings.getAuthType();
	}

	/**
	 * Translates the stored code to its word, for example 6 to KERBEROS. A code with no case, such
	 * as 3, raises "The Enum value '3' is invalid." as a ConfigException, which the catch then
	 * wraps.
	 */
	public String getAuthTypeName()
	{
		try
		{
			int value = getAuthType();

			switch (value)
			{
			case 0:
				return "SIMPLE";
			case 1:
				return "DIGEST_MD5";
			case 2:
				return "NEGOTIATE";
			case 6:
				return "KERBEROS";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Passes the raw code to settings; any checking of the number is left to settings.setAuthType.
	 */
	public void setAuthType(int value)
	{
		try
		{
			settings.setAuthType(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Compares without regard to case, so "simple", "Simple" and "SIMPLE" all select code 0. Null
	 * and unknown words raise a ConfigException that is wrapped on the way out.
	 */
	public void setAuthTypeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("SIMPLE"))
			{
				setAuthType(0);
			}
			else if (value.equalsIgnoreCase("DIGEST_MD5"))
			{
				setAuthType(1);
			}
			else if (value.equalsIgnoreCase("NEGOTIATE"))
			{
				setAuthType(2);
			}
			else if (value.equalsIgnoreCase("KERBEROS"))
			{
				// The word KERBEROS maps to 6, not 3, matching AUTH_KERBEROS above.
				setAuthType(6);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Plain pass-through to settings; this class adds no logic to the referral option.
	 */
	public boolean isFollowReferrals()
	{
		return settings.isFollowReferrals();
	}

	public void setFollowReferrals(boolean enabled)
	{
		try
		{
			settings.setFollowReferrals(enabled);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public boolean isTlsEnabled()
	{
		return settings.isTlsEnabled();
	}

	/**
	 * Changes to the TLS option go straight to settings, and a rejection comes back as
	 * CodedRuntimeException.
	 */
	public void setTlsEnabled(boolean enabled)
	{
		try
		{
			settings.setTlsEnabled(enabled);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getBindName()
	{
		return settings.getBindName();
	}

	/**
	 * The constructor set the bind name to the empty string, so a new connection starts with no
	 * bind name until this is called.
	 */
	public void setBindName(String value)
	{
		try
		{
			settings.setBindName(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Passes null as the firewall object; every proxy accessor below then works on whatever
	 * settings.getFirewall() returns after that.
	 */
	public void clearSslConfig()
	{
		try
		{
			settings.setFirewall((FirewallSettings4) null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Installs a newly constructed FirewallSettings4, so all proxy values revert to that class's
	 * own initial values.
	 */
	public void resetSslConfig()
	{
		try
		{
			settings.setFirewall(new FirewallSettings4());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Every proxy accessor reads or writes through settings.getFirewall(), so they all act on the
	 * firewall object most recently installed by the two methods above, or on the one settings
	 * held before either was called.
	 */
	public boolean isProxyEnabled()
	{
		return settings.getFirewall().isEnabled();
	}

	public void setProxyEnabled(boolean enabled)
	{
		try
		{
			settings.getFirewall().setEnabled(enabled);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getProxyType()
	{
		return settings.getFirewall().getType();
	}

	/**
	 * Translates the proxy code, for example 2 to SOCKS4; a code outside 0 to 3 becomes a wrapped
	 * ConfigException.
	 */
	public String getProxyTypeName()
	{
		try
		{
			int value = getProxyType();

			switch (value)
			{
			case 0:
				return "NONE";
			case 1:
				return "TUNNEL";
			case 2:
				return "SOCKS4";
			case 3:
				return "SOCKS5";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setProxyType(int value)
	{
		try
		{
			settings.getFirewall().setType(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Word-to-code counterpart of getProxyTypeName: the match ignores case, and null or unknown
	 * words are rejected.
	 */
	public void setProxyTypeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("NONE"))
			{
				setProxyType(0);
			}
			else if (value.equalsIgnoreCase("TUNNEL"))
			{
				setProxyType(1);
			}
			else if (value.equalsIgnoreCase("SOCKS4"))
			{
				setProxyType(2);
			}
			else if (value.equalsIgnoreCase("SOCKS5"))
			{
				setProxyType(3);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The proxy host, user, port and password below are stored on the firewall object, not
	 * directly on settings.
	 */
	public String getProxyHost()
	{
		return settings.getFirewall().getHost();
	}

	public void setProxyHost(String value)
	{
		try
		{
			settings.getFirewall().setHost(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getProxyUser()
	{
		return settings.getFirewall().getUser();
	}

	public void setProxyUser(String value)
	{
		try
		{
			settings.getFirewall().setUser(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getProxyPort()
	{
		return settings.getFirewall().getPort();
	}

	public void setProxyPort(int value)
	{
		try
		{
			settings.getFirewall().setPort(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The proxy password is handed back exactly as the firewall object returns it.
	 */
	public String getProxyPassword()
	{
		return settings.getFirewall().getPassword();
	}

	public void setProxyPassword(String value)
	{
		try
		{
			settings.getFirewall().setPassword(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Read-only from this class; no setter for the anonymous bind flag is exposed here.
	 */
	public boolean isAnonymousBind()
	{
		return settings.isAnonymousBind();
	}

	/**
	 * The time and count limits are passed straight through; this class applies no range checks of
	 * its own.
	 */
	public int getTimeLimit()
	{
		return settings.getTimeLimit();
	}

	public void setTimeLimit(int value)
	{
		try
		{
			settings.setTimeLimit(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The base DN is held by settings and forwarded unchanged in both directions.
	 */
	public String getBaseDn()
	{
		return settings.getBaseDn();
	}

	public void setBaseDn(String value)
	{
		try
		{
			settings.setBaseDn(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getCountLimit()
	{
		return settings.getCountLimit();
	}

	public void setCountLimit(int value)
	{
		try
		{
			settings.setCountLimit(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The constructor set the timeout to 0; any meaning of that value is defined by settings.
	 */
	public int getTimeout()
	{
		return settings.getTimeout();
	}

	public void setTimeout(int value)
	{
		try
		{
			settings.setTimeout(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Host name changes go straight to settings.
	 */
	public String getHost()
	{
		return settings.getHost();
	}

	public void setHost(String value)
	{
		try
		{
			settings.setHost(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Controls live in the list returned by settings.getControls(); they are added and removed
	 * only through the addControl, removeControl and clearControls operations further down.
	 */
	public int getControlCount()
	{
		return settings.getControls().size();
	}

	/**
	 * Casts the list entry to LdapControl and returns its OID; valid indices run up to
	 * getControlCount().
	 */
	public String getControlOid(int index)
	{
		return ((LdapControl) settings.getControls().elementAt(index)).getOid();
	}

	/**
	 * Version, realm and DN are read-only in this class and come straight from settings.
	 */
	public int getVersion()
	{
		return settings.getVersion();
	}

	public String getRealm()
	{
		return settings.getRealm();
	}

	public String getDn()
	{
		return settings.getDn();
	}

	public int getDereferenceMode()
	{
		return settings.getDereferenceMode();
	}

	/**
	 * Translates the dereference code to its word; for example 3 gives ALWAYS, and any code
	 * outside 0 to 3 becomes a wrapped ConfigException.
	 */
	public String getDereferenceModeName()
	{
		try
		{
			int value = getDereferenceMode();

			switch (value)
			{
			case 0:
				return "NEVER";
			case 1:
				return "IN_SEARCHING";
			case 2:
				return "FINDING_BASE_OBJECT";
			case 3:
				return "ALWAYS";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setDereferenceMode(int value)
	{
		try
		{
			settings.setDereferenceMode(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Case-insensitive word lookup feeding setDereferenceMode; null and unknown words raise a
	 * wrapped ConfigException.
	 */
	public void setDereferenceModeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("NEVER"))
			{
				setDereferenceMode(0);
			}
			else if (value.equalsIgnoreCase("IN_SEARCHING"))
			{
				setDereferenceMode(1);
			}
			else if (value.equalsIgnoreCase("FINDING_BASE_OBJECT"))
			{
				setDereferenceMode(2);
			}
			else if (value.equalsIgnoreCase("ALWAYS"))
			{
				setDereferenceMode(3);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Paging was switched on by the constructor, so a new connection reports true here.
	 */
	public boolean isPaged()
	{
		return settings.isPaged();
	}

	public void setPaged(boolean enabled)
	{
		try
		{
			settings.setPaged(enabled);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getScope()
	{
		return settings.getScope();
	}

	/**
	 * Only codes 0 to 2 have names; for example 1 gives SINGLE_LEVEL, and 3 raises a wrapped
	 * ConfigException.
	 */
	public String getScopeName()
	{
		try
		{
			int value = getScope();

			switch (value)
			{
			case 0:
				return "BASE_OBJECT";
			case 1:
				return "SINGLE_LEVEL";
			case 2:
				return "WHOLE_SUBTREE";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setScope(int value)
	{
		try
		{
			settings.setScope(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Case-insensitive word lookup for the three scope codes; null and unknown words raise a
	 * wrapped ConfigException.
	 */
	public void setScopeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("BASE_OBJECT"))
			{
				setScope(0);
			}
			else if (value.equalsIgnoreCase("SINGLE_LEVEL"))
			{
				setScope(1);
			}
			else if (value.equalsIgnoreCase("WHOLE_SUBTREE"))
			{
				setScope(2);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The constructor started the page size at 0 while paging was switched on.
	 */
	public int getPageSize()
	{
		return settings.getPageSize();
	}

	public void setPageSize(int value)
	{
		try
		{
			settings.setPageSize(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The retry count starts at 0 from the constructor, whereas the retry interval has no default
	 * here and keeps whatever settings starts with.
	 */
	public int getRetryCount()
	{
		return settings.getRetryCount();
	}

	public void setRetryCount(int value)
	{
		try
		{
			settings.setRetryCount(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getFilter()
	{
		return settings.getFilter();
	}

	/**
	 * The constructor set the filter to the empty string.
	 */
	public void setFilter(String value)
	{
		try
		{
			settings.setFilter(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getRetryInterval()
	{
		return settings.getRetryInterval();
	}

	public void setRetryInterval(int value)
	{
		try
		{
			settings.setRetryInterval(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getContextName()
	{
		return settings.getContextName();
	}

	/**
	 * The context name also starts as the empty string.
	 */
	public void setContextName(String value)
	{
		try
		{
			settings.setContextName(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Passes a null KeyStoreParams, which clears the primary key through settings.setPrimaryKey.
	 */
	public void clearPrimaryKey()
	{
		try
		{
			settings.setPrimaryKey((KeyStoreParams) null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Installs a KeyStoreParams built with no arguments.
	 */
	public void resetPrimaryKey()
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Each primary-key method builds a fresh KeyStoreParams from only its own arguments and passes
	 * it to settings.setPrimaryKey, so values given in an earlier call are not part of the new
	 * object.
	 */
	public void setPrimaryKeyFlag(boolean password)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(password));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKeyName(String name)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(name));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKeyName(String name, boolean password)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(name, password));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The array is cloned before it is wrapped, so later changes to the caller's array do not
	 * reach the stored key; null is passed as null.
	 */
	public void setPrimaryKeyBytes(byte[] value)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(value != null ? value.clone() : null));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKeyBytes(byte[] value, boolean password)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(value != null ? value.clone() : null, password));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The four-string and five-argument overloads forward the store type, store location and
	 * subject or password exactly as given; only byte arrays are cloned.
	 */
	public void setPrimaryKey(int type, String certStoreType, String certStore, String subject)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStoreType, certStore, subject));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKey(int type, String certStoreType, String certStore, String password, boolean userRequested)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStoreType, certStore, password, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKey(int type, String certStoreType, String certStore, byte[] certStorePwd)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStoreType, certStore, certStorePwd != null ? certStorePwd.clone() : null));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKey(int type, String certStoreType, String certStore, byte[] certStorePwd, boolean userRequested)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStoreType, certStore, certStorePwd != null ? certStorePwd.clone() : null, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * In the overloads that take the store as bytes, that array is cloned but the String password
	 * and subject are passed as they are.
	 */
	public void setPrimaryKey(int type, byte[] certStore, String certStorePwd, String subject)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, subject));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKey(int type, byte[] certStore, String certStorePwd, String subject, boolean userRequested)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, subject, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * When both the store and the second password are byte arrays, each is cloned on its own and
	 * null stays null for either.
	 */
	public void setPrimaryKey(int type, byte[] certStore, String certStorePwd, byte[] certStorePwd2)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, certStorePwd2 != null ? certStorePwd2.clone() : null));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrimaryKey(int type, byte[] certStore, String certStorePwd, byte[] certStorePwd2, boolean userRequested)
	{
		try
		{
			settings.setPrimaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, certStorePwd2 != null ? certStorePwd2.clone() : null, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * All certificate accessors act on the object returned by settings.getCertificate(), so they
	 * describe one certificate shared with anything else that uses that object.
	 */
	public String getCertificateName()
	{
		return settings.getCertificate().getName();
	}

	public byte[] getCertificateBytes()
	{
		return settings.getCertificate().getBytes();
	}

	/**
	 * Cloned for the same reason as the other byte setters; null is forwarded as null.
	 */
	public void setCertificateBytes(byte[] value)
	{
		try
		{
			settings.getCertificate().setBytes(value != null ? value.clone() : null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The length comes before the offset, as in every copyRange call in this class.
	 */
	public void setCertificateBytes(byte[] value, int length, int offset)
	{
		try
		{
			settings.getCertificate().setBytes(StringUtil3.copyRange(value, length, offset));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Encodes the text with the platform default charset; a null argument throws
	 * NullPointerException outside the try block's wrapping.
	 */
	public void setCertificateText(String value)
	{
		try
		{
			settings.getCertificate().setBytes(value.getBytes());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getCertificatePassword()
	{
		return settings.getCertificate().getPassword();
	}

	public String getCertificateFilePath()
	{
		return settings.getCertificate().getFilePath();
	}

	/**
	 * The certificate password is stored as a String exactly as given.
	 */
	public void setCertificatePassword(String value)
	{
		try
		{
			settings.getCertificate().setPassword(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getCertificateAlias()
	{
		return settings.getCertificate().getAlias();
	}

	public String getCertificateSubject()
	{
		return settings.getCertificate().getSubject();
	}

	public String getCertificateIssuer()
	{
		return settings.getCertificate().getIssuer();
	}

	/**
	 * Sets the file path on the certificate object; any loading that follows is up to that object.
	 */
	public void setCertificateFilePath(String value)
	{
		try
		{
			settings.getCertificate().setFilePath(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getCertificateThumbprint()
	{
		return settings.getCertificate().getThumbprint();
	}

	public boolean isCertificatePrivate()
	{
		return settings.getCertificate().isPrivate();
	}

	public String getCertificateHash()
	{
		return settings.getCertificate().getHash();
	}

	public String getCertificateStore()
	{
		return settings.getCertificate().getStore();
	}

	public String getCertificateUrl()
	{
		return settings.getCertificate().getUrl();
	}

	/**
	 * Sets the URL on the certificate object, with rejections wrapped as unchecked.
	 */
	public void setCertificateUrl(String value)
	{
		try
		{
			settings.getCertificate().setUrl(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getCertificateLength()
	{
		return settings.getCertificate().getLength();
	}

	public String getCertificateLabel()
	{
		return settings.getCertificate().getLabel();
	}

	public String getCertificateDomain()
	{
		return settings.getCertificate().getDomain();
	}

	public byte[] getCertificateContent()
	{
		return settings.getCertificate().getContent();
	}

	/**
	 * The content setters feed setContent rather than setBytes, so content and bytes are separate
	 * fields of the certificate object.
	 */
	public void setCertificateContent(byte[] value)
	{
		try
		{
			settings.getCertificate().setContent(value != null ? value.clone() : null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setCertificateContent(byte[] value, int length, int offset)
	{
		try
		{
			settings.getCertificate().setContent(StringUtil3.copyRange(value, length, offset));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Platform-default encoding again; the String overload does not consult the charset held in
	 * settings.
	 */
	public void setCertificateContent(String value)
	{
		try
		{
			settings.getCertificate().setContent(value.getBytes());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getCertificateFormat()
	{
		return settings.getCertificate().getFormat();
	}

	/**
	 * The format string is forwarded to the certificate object without interpretation here.
	 */
	public void setCertificateFormat(String value)
	{
		try
		{
			settings.getCertificate().setFormat(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getCertificateType()
	{
		return settings.getCertificate().getType();
	}

	/**
	 * Translates the type code 0 to 17 to its word, for example 4 to JKSFILE and 13 to
	 * SSHPUBLIC_KEY_FILE. Any other code, such as 18, becomes a wrapped ConfigException.
	 */
	public String getCertificateTypeName()
	{
		try
		{
			int value = getCertificateType();

			switch (value)
			{
			case 0:
				return "USER";
			case 1:
				return "MACHINE";
			case 2:
				return "PFXFILE";
			case 3:
				return "PFXBLOB";
			case 4:
				return "JKSFILE";
			case 5:
				return "JKSBLOB";
			case 6:
				return "PEMKEY_FILE";
			case 7:
				return "PEMKEY_BLOB";
			case 8:
				return "PUBLIC_KEY_FILE";
			case 9:
				return "PUBLIC_KEY_BLOB";
			case 10:
				return "SSHPUBLIC_KEY_BLOB";
			case 11:
				return "P7BFILE";
			case 12:
				return "P7BBLOB";
			case 13:
				return "SSHPUBLIC_KEY_FILE";
			case 14:
				return "PPKFILE";
			case 15:
				return "PPKBLOB";
			case 16:
				return "XMLFILE";
			case 17:
				return "XMLBLOB";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The raw type code goes to the certificate object, which decides whether the number is
	 * accepted.
	 */
	public void setCertificateType(int value)
	{
		try
		{
			settings.getCertificate().setType(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Reverse of getCertificateTypeName over the same 18 words: the match ignores case, and null
	 * or unknown words raise a wrapped ConfigException.
	 */
	public void setCertificateTypeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("USER"))
			{
				setCertificateType(0);
			}
			else if (value.equalsIgnoreCase("MACHINE"))
			{
				setCertificateType(1);
			}
			else if (value.equalsIgnoreCase("PFXFILE"))
			{
				setCertificateType(2);
			}
			else if (value.equalsIgnoreCase("PFXBLOB"))
			{
				setCertificateType(3);
			}
			else if (value.equalsIgnoreCase("JKSFILE"))
			{
				setCertificateType(4);
			}
			else if (value.equalsIgnoreCase("JKSBLOB"))
			{
				setCertificateType(5);
			}
			else if (value.equalsIgnoreCase("PEMKEY_FILE"))
			{
				setCertificateType(6);
			}
			else if (value.equalsIgnoreCase("PEMKEY_BLOB"))
			{
				setCertificateType(7);
			}
			else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
			{
				setCertificateType(8);
			}
			else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
			{
				setCertificateType(9);
			}
			else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
			{
				setCertificateType(10);
			}
			else if (value.equalsIgnoreCase("P7BFILE"))
			{
				setCertificateType(11);
			}
			else if (value.equalsIgnoreCase("P7BBLOB"))
			{
				setCertificateType(12);
			}
			else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
			{
				setCertificateType(13);
			}
			else if (value.equalsIgnoreCase("PPKFILE"))
			{
				setCertificateType(14);
			}
			else if (value.equalsIgnoreCase("PPKBLOB"))
			{
				setCertificateType(15);
			}
			else if (value.equalsIgnoreCase("XMLFILE"))
			{
				setCertificateType(16);
			}
			else if (value.equalsIgnoreCase("XMLBLOB"))
			{
				setCertificateType(17);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getCertificateVersion()
	{
		return settings.getCertificate().getVersion();
	}

	/**
	 * The certificate version is set and read as a free-form string.
	 */
	public void setCertificateVersion(String value)
	{
		try
		{
			settings.getCertificate().setVersion(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getCertificateNote()
	{
		return settings.getCertificate().getNote();
	}

	public String getCertificateUsage()
	{
		return settings.getCertificate().getUsage();
	}

	public String getCertificateMode()
	{
		return settings.getCertificate().getMode();
	}

	public String getCertificateHost()
	{
		return settings.getCertificate().getHost();
	}

	public String getCertificateId()
	{
		return settings.getCertificate().getId();
	}

	/**
	 * The id setter writes to the same certificate object as every other certificate accessor.
	 */
	public void setCertificateId(String value)
	{
		try
		{
			settings.getCertificate().setId(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getCertificateCount()
	{
		return settings.getCertificate().getCount();
	}

	/**
	 * The count setter forwards the number unchanged; this class adds no check of its own.
	 */
	public void setCertificateCount(int value)
	{
		try
		{
			settings.getCertificate().setCount(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getCertificateRoot()
	{
		return settings.getCertificate().getRoot();
	}

	/**
	 * Secondary-key methods mirror the primary-key ones but pass their KeyStoreParams to
	 * settings.setSecondaryKey, so the two keys are held apart.
	 */
	public void clearSecondaryKey()
	{
		try
		{
			settings.setSecondaryKey((KeyStoreParams) null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Installs an empty KeyStoreParams as the secondary key.
	 */
	public void resetSecondaryKey()
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Like the primary-key overloads, each call replaces the secondary key with an object built
	 * only from its own arguments.
	 */
	public void setSecondaryKeyFlag(boolean password)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(password));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKeyName(String name)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(name));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKeyName(String name, boolean password)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(name, password));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Clones the caller's array before it is stored; null stays null.
	 */
	public void setSecondaryKeyBytes(byte[] value)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(value != null ? value.clone() : null));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKeyBytes(byte[] value, boolean password)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(value != null ? value.clone() : null, password));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKey(int type, String certStoreType, String certStore, String subject)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStoreType, certStore, subject));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKey(int type, String certStoreType, String certStore, String password, boolean userRequested)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStoreType, certStore, password, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKey(int type, String certStoreType, String certStore, byte[] certStorePwd)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStoreType, certStore, certStorePwd != null ? certStorePwd.clone() : null));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKey(int type, String certStoreType, String certStore, byte[] certStorePwd, boolean userRequested)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStoreType, certStore, certStorePwd != null ? certStorePwd.clone() : null, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Byte-array store and string password follow the same copy rules as setPrimaryKey.
	 */
	public void setSecondaryKey(int type, byte[] certStore, String certStorePwd, String subject)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, subject));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKey(int type, byte[] certStore, String certStorePwd, String subject, boolean userRequested)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, subject, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setSecondaryKey(int type, byte[] certStore, String certStorePwd, byte[] certStorePwd2)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, certStorePwd2 != null ? certStorePwd2.clone() : null));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Both byte arrays are cloned separately before the new KeyStoreParams is built.
	 */
	public void setSecondaryKey(int type, byte[] certStore, String certStorePwd, byte[] certStorePwd2, boolean userRequested)
	{
		try
		{
			settings.setSecondaryKey(new KeyStoreParams(type, certStore != null ? certStore.clone() : null, certStorePwd, certStorePwd2 != null ? certStorePwd2.clone() : null, userRequested));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Private-key accessors act on the object returned by settings.getPrivateKey() and follow the
	 * same rules as the certificate accessors.
	 */
	public String getPrivateKeyName()
	{
		return settings.getPrivateKey().getName();
	}

	public byte[] getPrivateKeyBytes()
	{
		return settings.getPrivateKey().getBytes();
	}

	/**
	 * The array is cloned before it is stored; null is passed through.
	 */
	public void setPrivateKeyBytes(byte[] value)
	{
		try
		{
			settings.getPrivateKey().setBytes(value != null ? value.clone() : null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The length comes before the offset in this copyRange call as well.
	 */
	public void setPrivateKeyBytes(byte[] value, int length, int offset)
	{
		try
		{
			settings.getPrivateKey().setBytes(StringUtil3.copyRange(value, length, offset));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Encodes with the platform default charset; null fails before settings is reached.
	 */
	public void setPrivateKeyText(String value)
	{
		try
		{
			settings.getPrivateKey().setBytes(value.getBytes());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getPrivateKeyPassword()
	{
		return settings.getPrivateKey().getPassword();
	}

	public String getPrivateKeyFilePath()
	{
		return settings.getPrivateKey().getFilePath();
	}

	/**
	 * The private key's password is stored as the String given.
	 */
	public void setPrivateKeyPassword(String value)
	{
		try
		{
			settings.getPrivateKey().setPassword(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getPrivateKeyAlias()
	{
		return settings.getPrivateKey().getAlias();
	}

	public String getPrivateKeySubject()
	{
		return settings.getPrivateKey().getSubject();
	}

	public String getPrivateKeyIssuer()
	{
		return settings.getPrivateKey().getIssuer();
	}

	public void setPrivateKeyFilePath(String value)
	{
		try
		{
			settings.getPrivateKey().setFilePath(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getPrivateKeyThumbprint()
	{
		return settings.getPrivateKey().getThumbprint();
	}

	public boolean isPrivateKeyPrivate()
	{
		return settings.getPrivateKey().isPrivate();
	}

	public String getPrivateKeyHash()
	{
		return settings.getPrivateKey().getHash();
	}

	public String getPrivateKeyStore()
	{
		return settings.getPrivateKey().getStore();
	}

	public String getPrivateKeyUrl()
	{
		return settings.getPrivateKey().getUrl();
	}

	public void setPrivateKeyUrl(String value)
	{
		try
		{
			settings.getPrivateKey().setUrl(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getPrivateKeyLength()
	{
		return settings.getPrivateKey().getLength();
	}

	public String getPrivateKeyLabel()
	{
		return settings.getPrivateKey().getLabel();
	}

	public String getPrivateKeyDomain()
	{
		return settings.getPrivateKey().getDomain();
	}

	public byte[] getPrivateKeyContent()
	{
		return settings.getPrivateKey().getContent();
	}

	/**
	 * Writes the content field, which is separate from the bytes written by setPrivateKeyBytes.
	 */
	public void setPrivateKeyContent(byte[] value)
	{
		try
		{
			settings.getPrivateKey().setContent(value != null ? value.clone() : null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrivateKeyContent(byte[] value, int length, int offset)
	{
		try
		{
			settings.getPrivateKey().setContent(StringUtil3.copyRange(value, length, offset));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrivateKeyContent(String value)
	{
		try
		{
			settings.getPrivateKey().setContent(value.getBytes());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getPrivateKeyFormat()
	{
		return settings.getPrivateKey().getFormat();
	}

	public void setPrivateKeyFormat(String value)
	{
		try
		{
			settings.getPrivateKey().setFormat(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getPrivateKeyType()
	{
		return settings.getPrivateKey().getType();
	}

	/**
	 * Uses the same 0 to 17 word table as getCertificateTypeName; for example 7 gives PEMKEY_BLOB,
	 * and an unlisted code becomes a wrapped ConfigException.
	 */
	public String getPrivateKeyTypeName()
	{
		try
		{
			int value = getPrivateKeyType();

			switch (value)
			{
			case 0:
				return "USER";
			case 1:
				return "MACHINE";
			case 2:
				return "PFXFILE";
			case 3:
				return "PFXBLOB";
			case 4:
				return "JKSFILE";
			case 5:
				return "JKSBLOB";
			case 6:
				return "PEMKEY_FILE";
			case 7:
				return "PEMKEY_BLOB";
			case 8:
				return "PUBLIC_KEY_FILE";
			case 9:
				return "PUBLIC_KEY_BLOB";
			case 10:
				return "SSHPUBLIC_KEY_BLOB";
			case 11:
				return "P7BFILE";
			case 12:
				return "P7BBLOB";
			case 13:
				return "SSHPUBLIC_KEY_FILE";
			case 14:
				return "PPKFILE";
			case 15:
				return "PPKBLOB";
			case 16:
				return "XMLFILE";
			case 17:
				return "XMLBLOB";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setPrivateKeyType(int value)
	{
		try
		{
			settings.getPrivateKey().setType(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Same 18 words as the certificate version, matched without regard to case and stored on the
	 * private-key object.
	 */
	public void setPrivateKeyTypeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("USER"))
			{
				setPrivateKeyType(0);
			}
			else if (value.equalsIgnoreCase("MACHINE"))
			{
				setPrivateKeyType(1);
			}
			else if (value.equalsIgnoreCase("PFXFILE"))
			{
				setPrivateKeyType(2);
			}
			else if (value.equalsIgnoreCase("PFXBLOB"))
			{
				setPrivateKeyType(3);
			}
			else if (value.equalsIgnoreCase("JKSFILE"))
			{
				setPrivateKeyType(4);
			}
			else if (value.equalsIgnoreCase("JKSBLOB"))
			{
				setPrivateKeyType(5);
			}
			else if (value.equalsIgnoreCase("PEMKEY_FILE"))
			{
				setPrivateKeyType(6);
			}
			else if (value.equalsIgnoreCase("PEMKEY_BLOB"))
			{
				setPrivateKeyType(7);
			}
			else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
			{
				setPrivateKeyType(8);
			}
			else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
			{
				setPrivateKeyType(9);
			}
			else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
			{
				setPrivateKeyType(10);
			}
			else if (value.equalsIgnoreCase("P7BFILE"))
			{
				setPrivateKeyType(11);
			}
			else if (value.equalsIgnoreCase("P7BBLOB"))
			{
				setPrivateKeyType(12);
			}
			else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
			{
				setPrivateKeyType(13);
			}
			else if (value.equalsIgnoreCase("PPKFILE"))
			{
				setPrivateKeyType(14);
			}
			else if (value.equalsIgnoreCase("PPKBLOB"))
			{
				setPrivateKeyType(15);
			}
			else if (value.equalsIgnoreCase("XMLFILE"))
			{
				setPrivateKeyType(16);
			}
			else if (value.equalsIgnoreCase("XMLBLOB"))
			{
				setPrivateKeyType(17);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getPrivateKeyVersion()
	{
		return settings.getPrivateKey().getVersion();
	}

	/**
	 * The version setter forwards the string unchanged to the private-key object.
	 */
	public void setPrivateKeyVersion(String value)
	{
		try
		{
			settings.getPrivateKey().setVersion(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getPrivateKeyNote()
	{
		return settings.getPrivateKey().getNote();
	}

	public String getPrivateKeyUsage()
	{
		return settings.getPrivateKey().getUsage();
	}

	public String getPrivateKeyMode()
	{
		return settings.getPrivateKey().getMode();
	}

	public String getPrivateKeyHost()
	{
		return settings.getPrivateKey().getHost();
	}

	public String getPrivateKeyId()
	{
		return settings.getPrivateKey().getId();
	}

	public void setPrivateKeyId(String value)
	{
		try
		{
			settings.getPrivateKey().setId(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getPrivateKeyCount()
	{
		return settings.getPrivateKey().getCount();
	}

	/**
	 * The count setter forwards the number to the private-key object, wrapping any rejection.
	 */
	public void setPrivateKeyCount(int value)
	{
		try
		{
			settings.getPrivateKey().setCount(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getPrivateKeyRoot()
	{
		return settings.getPrivateKey().getRoot();
	}

	/**
	 * The trace flag lives on settings; startTrace further down is a separate operation.
	 */
	public boolean isTraceEnabled()
	{
		return settings.isTraceEnabled();
	}

	public void setTraceEnabled(boolean enabled)
	{
		try
		{
			settings.setTraceEnabled(enabled);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Trusted-key accessors act on the object returned by settings.getTrustedKey(), which is
	 * separate from both the certificate and the private key.
	 */
	public String getTrustedKeyName()
	{
		return settings.getTrustedKey().getName();
	}

	public byte[] getTrustedKeyBytes()
	{
		return settings.getTrustedKey().getBytes();
	}

	/**
	 * Cloned before storing so that later edits to the caller's array do not reach the trusted
	 * key.
	 */
	public void setTrustedKeyBytes(byte[] value)
	{
		try
		{
			settings.getTrustedKey().setBytes(value != null ? value.clone() : null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * copyRange again takes the length before the offset.
	 */
	public void setTrustedKeyBytes(byte[] value, int length, int offset)
	{
		try
		{
			settings.getTrustedKey().setBytes(StringUtil3.copyRange(value, length, offset));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Encodes with the platform default charset and writes the bytes field.
	 */
	public void setTrustedKeyText(String value)
	{
		try
		{
			settings.getTrustedKey().setBytes(value.getBytes());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getTrustedKeyPassword()
	{
		return settings.getTrustedKey().getPassword();
	}

	public String getTrustedKeyFilePath()
	{
		return settings.getTrustedKey().getFilePath();
	}

	public void setTrustedKeyPassword(String value)
	{
		try
		{
			settings.getTrustedKey().setPassword(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getTrustedKeyAlias()
	{
		return settings.getTrustedKey().getAlias();
	}

	public String getTrustedKeySubject()
	{
		return settings.getTrustedKey().getSubject();
	}

	public String getTrustedKeyIssuer()
	{
		return settings.getTrustedKey().getIssuer();
	}

	public void setTrustedKeyFilePath(String value)
	{
		try
		{
			settings.getTrustedKey().setFilePath(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getTrustedKeyThumbprint()
	{
		return settings.getTrustedKey().getThumbprint();
	}

	public boolean isTrustedKeyPrivate()
	{
		return settings.getTrustedKey().isPrivate();
	}

	public String getTrustedKeyHash()
	{
		return settings.getTrustedKey().getHash();
	}

	public String getTrustedKeyStore()
	{
		return settings.getTrustedKey().getStore();
	}

	public String getTrustedKeyUrl()
	{
		return settings.getTrustedKey().getUrl();
	}

	public void setTrustedKeyUrl(String value)
	{
		try
		{
			settings.getTrustedKey().setUrl(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getTrustedKeyLength()
	{
		return settings.getTrustedKey().getLength();
	}

	public String getTrustedKeyLabel()
	{
		return settings.getTrustedKey().getLabel();
	}

	public String getTrustedKeyDomain()
	{
		return settings.getTrustedKey().getDomain();
	}

	public byte[] getTrustedKeyContent()
	{
		return settings.getTrustedKey().getContent();
	}

	/**
	 * Content is a separate field from bytes on the trusted-key object too.
	 */
	public void setTrustedKeyContent(byte[] value)
	{
		try
		{
			settings.getTrustedKey().setContent(value != null ? value.clone() : null);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setTrustedKeyContent(byte[] value, int length, int offset)
	{
		try
		{
			settings.getTrustedKey().setContent(StringUtil3.copyRange(value, length, offset));
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setTrustedKeyContent(String value)
	{
		try
		{
			settings.getTrustedKey().setContent(value.getBytes());
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getTrustedKeyFormat()
	{
		return settings.getTrustedKey().getFormat();
	}

	public void setTrustedKeyFormat(String value)
	{
		try
		{
			settings.getTrustedKey().setFormat(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getTrustedKeyType()
	{
		return settings.getTrustedKey().getType();
	}

	/**
	 * Same 18-word table as the other key types; for example 2 gives PFXFILE, and any code above
	 * 17 or below 0 becomes a wrapped ConfigException.
	 */
	public String getTrustedKeyTypeName()
	{
		try
		{
			int value = getTrustedKeyType();

			switch (value)
			{
			case 0:
				return "USER";
			case 1:
				return "MACHINE";
			case 2:
				return "PFXFILE";
			case 3:
				return "PFXBLOB";
			case 4:
				return "JKSFILE";
			case 5:
				return "JKSBLOB";
			case 6:
				return "PEMKEY_FILE";
			case 7:
				return "PEMKEY_BLOB";
			case 8:
				return "PUBLIC_KEY_FILE";
			case 9:
				return "PUBLIC_KEY_BLOB";
			case 10:
				return "SSHPUBLIC_KEY_BLOB";
			case 11:
				return "P7BFILE";
			case 12:
				return "P7BBLOB";
			case 13:
				return "SSHPUBLIC_KEY_FILE";
			case 14:
				return "PPKFILE";
			case 15:
				return "PPKBLOB";
			case 16:
				return "XMLFILE";
			case 17:
				return "XMLBLOB";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setTrustedKeyType(int value)
	{
		try
		{
			settings.getTrustedKey().setType(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Case-insensitive lookup into the shared type table, then setTrustedKeyType with the matching
	 * code.
	 */
	public void setTrustedKeyTypeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("USER"))
			{
				setTrustedKeyType(0);
			}
			else if (value.equalsIgnoreCase("MACHINE"))
			{
				setTrustedKeyType(1);
			}
			else if (value.equalsIgnoreCase("PFXFILE"))
			{
				setTrustedKeyType(2);
			}
			else if (value.equalsIgnoreCase("PFXBLOB"))
			{
				setTrustedKeyType(3);
			}
			else if (value.equalsIgnoreCase("JKSFILE"))
			{
				setTrustedKeyType(4);
			}
			else if (value.equalsIgnoreCase("JKSBLOB"))
			{
				setTrustedKeyType(5);
			}
			else if (value.equalsIgnoreCase("PEMKEY_FILE"))
			{
				setTrustedKeyType(6);
			}
			else if (value.equalsIgnoreCase("PEMKEY_BLOB"))
			{
				setTrustedKeyType(7);
			}
			else if (value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
			{
				setTrustedKeyType(8);
			}
			else if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
			{
				setTrustedKeyType(9);
			}
			else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
			{
				setTrustedKeyType(10);
			}
			else if (value.equalsIgnoreCase("P7BFILE"))
			{
				setTrustedKeyType(11);
			}
			else if (value.equalsIgnoreCase("P7BBLOB"))
			{
				setTrustedKeyType(12);
			}
			else if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
			{
				setTrustedKeyType(13);
			}
			else if (value.equalsIgnoreCase("PPKFILE"))
			{
				setTrustedKeyType(14);
			}
			else if (value.equalsIgnoreCase("PPKBLOB"))
			{
				setTrustedKeyType(15);
			}
			else if (value.equalsIgnoreCase("XMLFILE"))
			{
				setTrustedKeyType(16);
			}
			else if (value.equalsIgnoreCase("XMLBLOB"))
			{
				setTrustedKeyType(17);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getTrustedKeyVersion()
	{
		return settings.getTrustedKey().getVersion();
	}

	public void setTrustedKeyVersion(String value)
	{
		try
		{
			settings.getTrustedKey().setVersion(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getTrustedKeyNote()
	{
		return settings.getTrustedKey().getNote();
	}

	public String getTrustedKeyUsage()
	{
		return settings.getTrustedKey().getUsage();
	}

	public String getTrustedKeyMode()
	{
		return settings.getTrustedKey().getMode();
	}

	public String getTrustedKeyHost()
	{
		return settings.getTrustedKey().getHost();
	}

	public String getTrustedKeyId()
	{
		return settings.getTrustedKey().getId();
	}

	/**
	 * The id setter writes to the trusted-key object only.
	 */
	public void setTrustedKeyId(String value)
	{
		try
		{
			settings.getTrustedKey().setId(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getTrustedKeyCount()
	{
		return settings.getTrustedKey().getCount();
	}

	/**
	 * The count is forwarded unchanged, with any ConfigException wrapped.
	 */
	public void setTrustedKeyCount(int value)
	{
		try
		{
			settings.getTrustedKey().setCount(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public String getTrustedKeyRoot()
	{
		return settings.getTrustedKey().getRoot();
	}

	public int getBindMode()
	{
		return settings.getBindMode();
	}

	/**
	 * Bind codes run 0 to 3; the constructor's default of 3 reads back as NONE, and a code outside
	 * that range raises a wrapped ConfigException.
	 */
	public String getBindModeName()
	{
		try
		{
			int value = getBindMode();

			switch (value)
			{
			case 0:
				return "AUTOMATIC";
			case 1:
				return "IMPLICIT";
			case 2:
				return "EXPLICIT";
			case 3:
				return "NONE";
			}

			throw new ConfigException("The Enum value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void setBindMode(int value)
	{
		try
		{
			settings.setBindMode(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Case-insensitive word lookup for the bind codes; for example "explicit" selects 2.
	 */
	public void setBindModeName(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ConfigException("The Enum string value can't be null.");
			}
			else if (value.equalsIgnoreCase("AUTOMATIC"))
			{
				setBindMode(0);
			}
			else if (value.equalsIgnoreCase("IMPLICIT"))
			{
				setBindMode(1);
			}
			else if (value.equalsIgnoreCase("EXPLICIT"))
			{
				setBindMode(2);
			}
			else if (value.equalsIgnoreCase("NONE"))
			{
				setBindMode(3);
			}
			else
				throw new ConfigException("The Enum string value '" + value + "' is invalid.");
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public int getMaxRedirects()
	{
		return settings.getMaxRedirects();
	}

	/**
	 * Overrides the limit of 60 that the constructor applied.
	 */
	public void setMaxRedirects(int value)
	{
		try
		{
			settings.setMaxRedirects(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Write-only here: no getter for the pool size is exposed by this class.
	 */
	public void setPoolSize(int value)
	{
		try
		{
			settings.setPoolSize(value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The operation methods from here to close call straight into settings, with the same
	 * ConfigException wrapping as the property setters.
	 */
	public void reinitialize()
	{
		try
		{
			settings.reinitialize();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Returns whatever name settings resolves for the given identifier.
	 */
	public String resolveName(String guid)
	{
		try
		{
			return settings.resolveName(guid);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Unbinding is done entirely by settings; this class keeps no bind state of its own.
	 */
	public void unbind()
	{
		try
		{
			settings.unbind();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The bind itself is carried out by settings.
	 */
	public void bind()
	{
		try
		{
			settings.bind();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Returns whatever DN settings resolves for the given identifier, the DN counterpart of
	 * resolveName.
	 */
	public String resolveDn(String guid)
	{
		try
		{
			return settings.resolveDn(guid);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The abandon operation is delegated to settings with no extra handling here.
	 */
	public void abandon()
	{
		try
		{
			settings.abandon();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void startSession()
	{
		try
		{
			settings.startSession();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Forwards the name and the byte array to settings.putProperty as they were given.
	 */
	public void putProperty(String name, byte[] value)
	{
		try
		{
			settings.putProperty(name, value);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void flush()
	{
		try
		{
			settings.flush();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void startTrace()
	{
		try
		{
			settings.startTrace();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The whole string is handed to settings.addControl, which interprets it; the resulting
	 * controls show up through getControlCount and getControlOid.
	 */
	public void addControl(String lineWithValueAndOID)
	{
		try
		{
			settings.addControl(lineWithValueAndOID);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Removal is keyed by the string argument and carried out by settings.
	 */
	public void removeControl(String criticid)
	{
		try
		{
			settings.removeControl(criticid);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void clearControls()
	{
		try
		{
			settings.clearControls();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * The sort-key string is passed to settings as given; resetSortKeys is the separate way to
	 * undo it.
	 */
	public void setSortKeys(String sortKeys)
	{
		try
		{
			settings.setSortKeys(sortKeys);
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	public void resetSortKeys()
	{
		try
		{
			settings.resetSortKeys();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Checks settings for null before calling close on it.
	 */
	public void close()
	{
		try
		{
			if (settings != null)
				settings.close();
		}
		catch (ConfigException e)
		{
			throw new CodedRuntimeException(e);
		}
	}

	/**
	 * Each notify method below relays to a listener method, often under a different name, and does
	 * nothing while no listener is set. This one calls notifyMessage.
	 */
	public void notifyInfo(int code, String message)
	{
		if (listener != null)
			listener.notifyMessage(code, message);
	}

	/**
	 * Relays to the listener's notifyEntry with the sender, code and message.
	 */
	public void notifyEvent(String sender, int code, String message)
	{
		if (listener != null)
			listener.notifyEntry(sender, code, message);
	}

	/**
	 * Relays to the listener's notifyWarning with the same code and message.
	 */
	public void notifyWarning(int code, String message)
	{
		if (listener != null)
			listener.notifyWarning(code, message);
	}

	/**
	 * Relays to the listener's notifyInfo, passing the code and message unchanged.
	 */
	public void notifyError(int code, String message)
	{
		if (listener != null)
			listener.notifyInfo(code, message);
	}

	/**
	 * Relays all six values to the listener's notifyData, including the byte array as received.
	 */
	public void notifyResult(int type, String facility, int criticality, String host, String description, byte[] value)
	{
		if (listener != null)
			listener.notifyData(type, facility, criticality, host, description, value);
	}

	/**
	 * Relays to the listener's notifyText, keeping the order code, sender, message.
	 */
	public void notifyMessage(int code, String sender, String message)
	{
		if (listener != null)
			listener.notifyText(code, sender, message);
	}

	/**
	 * Relays to the listener's notifyCount with the same four arguments.
	 */
	public void notifyData(int type, String name, int criticality, String condition)
	{
		if (listener != null)
			listener.notifyCount(type, name, criticality, condition);
	}

	/**
	 * Relays to the listener's notifyIndexed with the same four arguments.
	 */
	public void notifyDetail(int code, String name, int flags, String value)
	{
		if (listener != null)
			listener.notifyIndexed(code, name, flags, value);
	}

	/**
	 * Relays to the listener's notifyFlags, passing the boolean array as received.
	 */
	public void notifyFlags(int type, String facility, int criticality, String host, boolean[] flags)
	{
		if (listener != null)
			listener.notifyFlags(type, facility, criticality, host, flags);
	}

	/**
	 * Relays to the listener's notifyDetail with the code and message.
	 */
	public void notifyNote(int code, String message)
	{
		if (listener != null)
			listener.notifyDetail(code, message);
	}

	/**
	 * Relays to the listener's notifyTrace with the code and message.
	 */
	public void notifyHint(int code, String message)
	{
		if (listener != null)
			listener.notifyTrace(code, message);
	}

	/**
	 * Relays to the listener's notifyBytes with the data array and flag array as received.
	 */
	public void notifyBytes(byte[] data, String name, String type, String size, boolean[] flags)
	{
		if (listener != null)
			listener.notifyBytes(data, name, type, size, flags);
	}

	/**
	 * Relays the single name to the listener's notifyClose.
	 */
	public void notifyText(String name)
	{
		if (listener != null)
			listener.notifyClose(name);
	}
}
