/*
 * Exposes the settings, item metadata, certificates, proxy options and operations of one
 * OneDriveClient as flat getter, setter and action methods, and implements CloudSettings. The
 * constructor builds that client and applies defaults while the client's initializing flag is set.
 * From then on every property read or write and every action is a call on that client.
 * Integer-coded properties come in pairs: a Code form that passes the raw number, and a string
 * form that maps it through a switch or an equalsIgnoreCase chain and rejects null or unknown
 * values. Most setters, the string-form getters and the actions catch ApiException and rethrow it
 * as CodedException3, which needs no throws clause, while plain getters and the header-list
 * methods call the client with no try block. The notify methods forward events unchanged to an
 * optional ArchiveWriter2 listener and do nothing when none is set.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

public class OneDriveSettings implements CloudSettings
{
	
	/**
	 * Quota state codes 0 to 3 as returned by getQuotaStateCode; getQuotaState names exactly these
	 * four and rejects any other number.
	 */
	public static final int QUOTA_NORMAL = 0;
	public static final int QUOTA_NEARING = 1;
	public static final int QUOTA_CRITICAL = 2;
	public static final int QUOTA_EXCEEDED = 3;
	/**
	 * Drive type codes 0 to 2 named by getDriveType; a code of 3 or more, or a negative code,
	 * makes getDriveType throw.
	 */
	public static final int DRIVE_PERSONAL = 0;
	public static final int DRIVE_BUSINESS = 1;
	public static final int DRIVE_DOCUMENT_LIBRARY = 2;
	/**
	 * Cipher codes 0 to 9. setEncryptionAlgorithm turns a name into one of these and hands it to
	 * setEncryptionAlgorithmCode, and getEncryptionAlgorithm names a code with the same table, so
	 * "twofish" is stored as 9 and 9 is named "TWOFISH".
	 */
	public static final int CIPHER_AES = 0;
	public static final int CIPHER_BLOWFISH = 1;
	public static final int CIPHER_CAST = 2;
	public static final int CIPHER_DES = 3;
	public static final int CIPHER_IDEA = 4;
	public static final int CIPHER_RC2 = 5;
	public static final int CIPHER_RC4 = 6;
	public static final int CIPHER_TEA = 7;
	public static final int CIPHER_TRIPLE_DES = 8;
	public static final int CIPHER_TWOFISH = 9;
	/**
	 * Item kind codes used by getItemType and setItemType, 0 for FILE and 1 for FOLDER.
	 */
	public static final int ITEM_FILE = 0;
	public static final int ITEM_FOLDER = 1;
	/**
	 * The single client behind this object, created in the constructor; all property access and
	 * actions go through it, and only dispose checks it for null.
	 */
	private OneDriveClient core = null;
	/**
	 * Receiver for the notify methods; null means notifications are dropped, which is the state
	 * after the no-argument constructor.
	 */
	private ArchiveWriter2 listener = null;
	public OneDriveSettings()
	{
		// Delegates with a null listener, so notify calls are ignored until setListener supplies
		// one.
		this(null);
	}
	/**
	 * Stores the listener first, then creates the client and applies the defaults that follow.
	 */
	public OneDriveSettings(ArchiveWriter2 listener)
	{
		this.listener = listener;
		try
		{
			// The same instance is passed as both constructor arguments of the client.
			core = new OneDriveClient(this, this);
			// defaults are applied while the client is marked as initializing
			core.initializing = true;
			core.setCacheEnabled(false);
			core.setClientId("");
			// checkJdk is the core call that setEncryptionAlgorithmCode uses, so 0 here makes
			// CIPHER_AES the starting cipher code.
			core.checkJdk(0);
			core.setLocalFilePath("");
			// setLoggingEnabled and isLoggingEnabled go through this same overwrite property, so
			// isLoggingEnabled starts out false.
			core.setOverwrite(false);
			// setPollInterval and getPollInterval use the same-named core accessors, which start
			// from 60.
			core.setPollInterval(60);
			// setDeltaLink later calls this same core setter, so a call to it replaces the default
			// set here.
			core.setBaseUrl("https://api.onedrive.com/v1.0");
		}
		catch (ApiException ex)
		{
		}
		// Cleared after the try block, so the flag is reset whether all the defaults applied or an
		// ApiException cut them short; such an exception skips the remaining defaults and is not
		// reported to the caller.
		core.initializing = false;
	}
	/**
	 * Replaces the listener at any time, and null turns notifications off; the notify methods read
	 * the field on each call, so the change takes effect with the next notification.
	 */
	public void setListener(ArchiveWriter2 listener)
	{
		this.listener = listener;
	}
	public String getClientId()
	{
		return core.getClientId();
	}
	public void setClientId(String value)
	{
		// An ApiException from core is rethrown as CodedException3; the same wrapping recurs in
		// the setters and actions below, so callers never see the checked form.
		try
		{
			core.setClientId(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getRedirectUri()
	{
		return core.getCopyPercent();
	}
	public String getScope()
	{
		return core.getScope();
	}
	public int getConnectionTimeout()
	{
		return core.getDriveStatusCode();
	}
	public long getFileSizeLimit()
	{
		return core.getQuotaDeleted();
	}
	public String getBaseUrl()
	{
		return core.getDriveId();
	}
	public void setRedirectUri(String value)
	{
		try
		{
			core.setDriveId(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getReadTimeout()
	{
		return core.getDriveFlags();
	}
	public void setReadTimeout(int value)
	{
		try
		{
			core.selectPlatform(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getUserAgent()
	{
		return core.getDriveOwnerId();
	}
	public String getTempFolder()
	{
		return core.getDriveOwnerName();
	}
	public long getUploadChunkSize()
	{
		return core.getQuotaRemaining();
	}
	/**
	 * Raw quota code from core with no range check; getQuotaState gives the named form.
	 */
	public int getQuotaStateCode()
	{
		return core.getQuotaState();
	}
	/**
	 * Maps the raw code through the QUOTA_ constants: 0 gives "NORMAL" and 2 gives "CRITICAL",
	 * while a code of 4 throws an ApiException naming the number, which the catch below rethrows
	 * as CodedException3.
	 */
	public String getQuotaState()
	{
		try
		{
			int code = this.getQuotaStateCode();
			switch (code)
			{
				case OneDriveSettings.QUOTA_NORMAL:
				{
					return "NORMAL";
				}
				case OneDriveSettings.QUOTA_NEARING:
				{
					return "NEARING";
				}
				case OneDriveSettings.QUOTA_CRITICAL:
				{
					return "CRITICAL";
				}
				case OneDriveSettings.QUOTA_EXCEEDED:
				{
					return "EXCEEDED";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public long getQuotaUsed()
	{
		return core.getQuotaTotal();
	}
	public int getDriveTypeCode()
	{
		return core.getDriveTypeCode();
	}
	/**
	 * Same mapping scheme for drive types: 1 from core gives "BUSINESS", and anything outside 0 to
	 * 2 ends in CodedException3.
	 */
	public String getDriveType()
	{
		try
		{
			int code = this.getDriveTypeCode();
			switch (code)
			{
				case OneDriveSettings.DRIVE_PERSONAL:
				{
					return "PERSONAL";
				}
				case OneDriveSettings.DRIVE_BUSINESS:
				{
					return "BUSINESS";
				}
				case OneDriveSettings.DRIVE_DOCUMENT_LIBRARY:
				{
					return "DOCUMENT_LIBRARY";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public long getQuotaTotal()
	{
		return core.getQuotaUsed();
	}
	public int getEncryptionAlgorithmCode()
	{
		return core.reset();
	}
	/**
	 * Names the cipher code through the CIPHER_ constants, so 8 becomes "TRIPLE_DES"; a code
	 * outside 0 to 9 raises CodedException3.
	 */
	public String getEncryptionAlgorithm()
	{
		try
		{
			int code = this.getEncryptionAlgorithmCode();
			switch (code)
			{
				case OneDriveSettings.CIPHER_AES:
				{
					return "AES";
				}
				case OneDriveSettings.CIPHER_BLOWFISH:
				{
					return "BLOWFISH";
				}
				case OneDriveSettings.CIPHER_CAST:
				{
					return "CAST";
				}
				case OneDriveSettings.CIPHER_DES:
				{
					return "DES";
				}
				case OneDriveSettings.CIPHER_IDEA:
				{
					return "IDEA";
				}
				case OneDriveSettings.CIPHER_RC2:
				{
					return "RC2";
				}
				case OneDriveSettings.CIPHER_RC4:
				{
					return "RC4";
				}
				case OneDriveSettings.CIPHER_TEA:
				{
					return "TEA";
				}
				case OneDriveSettings.CIPHER_TRIPLE_DES:
				{
					return "TRIPLE_DES";
				}
				case OneDriveSettings.CIPHER_TWOFISH:
				{
					return "TWOFISH";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Passes the number straight to core with no range check in this method; any rejection comes
	 * from core as ApiException and is rethrown as CodedException3.
	 */
	public void setEncryptionAlgorithmCode(int value)
	{
		try
		{
			core.checkJdk(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Turns a cipher name into its code by testing each known name case-insensitively in turn,
	 * then stores it through setEncryptionAlgorithmCode. For example, "rc4" fails the AES through
	 * RC2 tests, matches RC4 and stores 6. The whole string must match, so a name with surrounding
	 * spaces counts as unknown.
	 */
	public void setEncryptionAlgorithm(String value)
	{
		try
		{
			// A null name is rejected here before equalsIgnoreCase would be called on a null
			// receiver and raise a NullPointerException that the catch below does not handle.
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("AES"))
				{
					// An ApiException from the code setter is already wrapped inside that setter,
					// so the outer catch only sees the null and unknown-name exceptions thrown in
					// this method.
					this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_AES);
				}
				else
				{
					if (value.equalsIgnoreCase("BLOWFISH"))
					{
						this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_BLOWFISH);
					}
					else
					{
						if (value.equalsIgnoreCase("CAST"))
						{
							this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_CAST);
						}
						else
						{
							if (value.equalsIgnoreCase("DES"))
							{
								this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_DES);
							}
							else
							{
								if (value.equalsIgnoreCase("IDEA"))
								{
									this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_IDEA);
								}
								else
								{
									if (value.equalsIgnoreCase("RC2"))
									{
										this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_RC2);
									}
									else
									{
										if (value.equalsIgnoreCase("RC4"))
										{
											this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_RC4);
										}
										else
										{
											if (value.equalsIgnoreCase("TEA"))
											{
												this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_TEA);
											}
											else
											{
												if (value.equalsIgnoreCase("TRIPLE_DES"))
												{
													this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_TRIPLE_DES);
												}
												else
												{
													if (value.equalsIgnoreCase("TWOFISH"))
													{
														this.setEncryptionAlgorithmCode(OneDriveSettings.CIPHER_TWOFISH);
													}
													else
													{
														// Reached only when no name matched; the message
														// quotes the rejected string.
														throw new ApiException("The Enum string value '" + value + "' is invalid.");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getKeyPath()
	{
		return core.getEncryptionSalt();
	}
	public void setKeyPath(String value)
	{
		try
		{
			core.setEncryptionSalt(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Hands core a null firewall settings object; the firewall getters and setters below
	 * dereference core.getFirewallSettings() without a null check, so they rely on it returning an
	 * object.
	 */
	public void clearProxyRules()
	{
		try
		{
			core.setFirewallSettings((FirewallSettings)null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Installs a fresh FirewallSettings from its no-argument constructor, replacing the object
	 * whose fields were set before.
	 */
	public void resetProxyRules()
	{
		try
		{
			core.setFirewallSettings(new FirewallSettings());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Reads the auto-detect flag of the firewall settings object; setProxyEnabled writes the same
	 * flag.
	 */
	public boolean isProxyEnabled()
	{
		return core.getFirewallSettings().isAutoDetect();
	}
	public void setProxyEnabled(boolean flag)
	{
		try
		{
			core.getFirewallSettings().setAutoDetect(flag);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getProxyTypeCode()
	{
		return core.getFirewallSettings().getType();
	}
	/**
	 * Proxy type codes have no named constants: 0 NONE, 1 TUNNEL, 2 SOCKS4, 3 SOCKS5. A code of 3
	 * returns "SOCKS5", and any number outside 0 to 3 ends in CodedException3.
	 */
	public String getProxyType()
	{
		try
		{
			int code = this.getProxyTypeCode();
			switch (code)
			{
				case 0:
				{
					return "NONE";
				}
				case 1:
				{
					return "TUNNEL";
				}
				case 2:
				{
					return "SOCKS4";
				}
				case 3:
				{
					return "SOCKS5";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Passes the raw number to the firewall settings with no range check here, so a code such as 7
	 * is not refused by this method even though getProxyType has no name for it and would then
	 * raise CodedException3.
	 */
	public void setProxyTypeCode(int value)
	{
		try
		{
			core.getFirewallSettings().setType(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Inverse of getProxyType: "socks4" in any letter case stores 2 through setProxyTypeCode,
	 * which wraps its own ApiException.
	 */
	public void setProxyType(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("NONE"))
				{
					this.setProxyTypeCode(0);
				}
				else
				{
					if (value.equalsIgnoreCase("TUNNEL"))
					{
						this.setProxyTypeCode(1);
					}
					else
					{
						if (value.equalsIgnoreCase("SOCKS4"))
						{
							this.setProxyTypeCode(2);
						}
						else
						{
							if (value.equalsIgnoreCase("SOCKS5"))
							{
								this.setProxyTypeCode(3);
							}
							else
							{
								throw new ApiException("The Enum string value '" + value + "' is invalid.");
							}
						}
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getProxyHost()
	{
		return core.getFirewallSettings().getHost();
	}
	public void setProxyHost(String value)
	{
		try
		{
			core.getFirewallSettings().setHost(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getProxyUser()
	{
		return core.getFirewallSettings().getPassword();
	}
	public void setProxyUser(String value)
	{
		try
		{
			core.getFirewallSettings().setPassword(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getProxyPort()
	{
		return core.getFirewallSettings().getPort();
	}
	public void setProxyPort(int value)
	{
		try
		{
			core.getFirewallSettings().setPort(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getProxyPassword()
	{
		return core.getFirewallSettings().getUser();
	}
	public void setProxyPassword(String value)
	{
		try
		{
			core.getFirewallSettings().setUser(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getRootFolderId()
	{
		return core.getLocalFilePath();
	}
	public void setRootFolderId(String value)
	{
		try
		{
			core.setLocalFilePath(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getDownloadPath()
	{
		return core.getDownloadPath();
	}
	public void setDownloadPath(String value)
	{
		try
		{
			core.setDownloadPath(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public boolean isLoggingEnabled()
	{
		return core.isOverwrite();
	}
	public void setLoggingEnabled(boolean flag)
	{
		try
		{
			core.setOverwrite(flag);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Replaces the proxy server settings with null; the per-field proxy accessors below
	 * dereference core.getProxySettings() directly, so they need an object there.
	 */
	public void clearProxyServer()
	{
		try
		{
			core.setProxySettings((ProxySettings2)null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Installs a ProxySettings2 built with its no-argument constructor.
	 */
	public void resetProxyServer()
	{
		try
		{
			core.setProxySettings(new ProxySettings2());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Builds a new ProxySettings2 from host and port and hands it to core instead of editing the
	 * current object, so values set earlier through the per-field setters are not copied into the
	 * new object.
	 */
	public void setProxyServer(String host, int port)
	{
		try
		{
			core.setProxySettings(new ProxySettings2(host, port));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Like the two-argument form, but user and password are also passed to the new ProxySettings2.
	 */
	public void setProxyServer(String host, int port, String user, String password)
	{
		try
		{
			core.setProxySettings(new ProxySettings2(host, port, user, password));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getProxyAuthCode()
	{
		return core.getProxySettings().getProxyType();
	}
	/**
	 * Authentication codes without named constants: 0 BASIC, 1 DIGEST, 2 PROPRIETARY, 3 NONE, 4
	 * NTLM, 5 NEGOTIATE. A code of 4 returns "NTLM", and 6 or a negative code raises
	 * CodedException3.
	 */
	public String getProxyAuth()
	{
		try
		{
			int code = this.getProxyAuthCode();
			switch (code)
			{
				case 0:
				{
					return "BASIC";
				}
				case 1:
				{
					return "DIGEST";
				}
				case 2:
				{
					return "PROPRIETARY";
				}
				case 3:
				{
					return "NONE";
				}
				case 4:
				{
					return "NTLM";
				}
				case 5:
				{
					return "NEGOTIATE";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Writes the raw code to the proxy settings object; the 0 to 5 table is applied in this class
	 * only by the string forms.
	 */
	public void setProxyAuthCode(int value)
	{
		try
		{
			core.getProxySettings().setProxyType(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Inverse of getProxyAuth. The word "NONE" stores 3 here, while setProxyType stores 0 for the
	 * same word, so codes from the two tables are not interchangeable.
	 */
	public void setProxyAuth(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("BASIC"))
				{
					this.setProxyAuthCode(0);
				}
				else
				{
					if (value.equalsIgnoreCase("DIGEST"))
					{
						this.setProxyAuthCode(1);
					}
					else
					{
						if (value.equalsIgnoreCase("PROPRIETARY"))
						{
							this.setProxyAuthCode(2);
						}
						else
						{
							if (value.equalsIgnoreCase("NONE"))
							{
								this.setProxyAuthCode(3);
							}
							else
							{
								if (value.equalsIgnoreCase("NTLM"))
								{
									this.setProxyAuthCode(4);
								}
								else
								{
									if (value.equalsIgnoreCase("NEGOTIATE"))
									{
										this.setProxyAuthCode(5);
									}
									else
									{
										throw new ApiException("The Enum string value '" + value + "' is invalid.");
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public boolean isProxyAuthEnabled()
	{
		return core.getProxySettings().isAutoDetect();
	}
	public void setProxyAuthEnabled(boolean flag)
	{
		try
		{
			core.getProxySettings().setAutoDetect(flag);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getProxyAuthRealm()
	{
		return core.getProxySettings().getUsername();
	}
	public void setProxyAuthRealm(String value)
	{
		try
		{
			core.getProxySettings().setUsername(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getProxyAuthLevel()
	{
		return core.getProxySettings().getPort();
	}
	public void setProxyAuthLevel(int value)
	{
		try
		{
			core.getProxySettings().setPort(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getProxyAuthUser()
	{
		return core.getProxySettings().getHost();
	}
	public void setProxyAuthUser(String value)
	{
		try
		{
			core.getProxySettings().setHost(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getProxyUsePolicyCode()
	{
		return core.getProxySettings().getAuthType();
	}
	/**
	 * Policy codes: 0 AUTOMATIC, 1 ALWAYS, 2 NEVER, 3 TUNNEL. TUNNEL is 3 in this table but 1 in
	 * the proxy type table.
	 */
	public String getProxyUsePolicy()
	{
		try
		{
			int code = this.getProxyUsePolicyCode();
			switch (code)
			{
				case 0:
				{
					return "AUTOMATIC";
				}
				case 1:
				{
					return "ALWAYS";
				}
				case 2:
				{
					return "NEVER";
				}
				case 3:
				{
					return "TUNNEL";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Stores the raw policy code with no range check in this method.
	 */
	public void setProxyUsePolicyCode(int value)
	{
		try
		{
			core.getProxySettings().setAuthType(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Case-insensitive inverse of getProxyUsePolicy: "Never" stores 2 through
	 * setProxyUsePolicyCode, and null or an unlisted word raises CodedException3.
	 */
	public void setProxyUsePolicy(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("AUTOMATIC"))
				{
					this.setProxyUsePolicyCode(0);
				}
				else
				{
					if (value.equalsIgnoreCase("ALWAYS"))
					{
						this.setProxyUsePolicyCode(1);
					}
					else
					{
						if (value.equalsIgnoreCase("NEVER"))
						{
							this.setProxyUsePolicyCode(2);
						}
						else
						{
							if (value.equalsIgnoreCase("TUNNEL"))
							{
								this.setProxyUsePolicyCode(3);
							}
							else
							{
								throw new ApiException("The Enum string value '" + value + "' is invalid.");
							}
						}
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getProxyAuthPassword()
	{
		return core.getProxySettings().getPassword();
	}
	public void setProxyAuthPassword(String value)
	{
		try
		{
			core.getProxySettings().setPassword(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Removes the entry at the given position in core's header list; there is no range check or
	 * exception translation here, so an invalid index fails with whatever the list throws.
	 */
	public void removeHeader(int index)
	{
		core.getHeaders().removeElementAt(index);
	}
	public void clearHeaders()
	{
		core.getHeaders().clear();
	}
	/**
	 * Appends a DualValue from its no-argument constructor, whose key and value can then be set
	 * with setHeaderName and setHeaderValue at index getHeaderCount() - 1.
	 */
	public void addEmptyHeader()
	{
		core.getHeaders().add(new DualValue());
	}
	/**
	 * Appends a name/value pair; this method does not look for an existing entry with the same
	 * name.
	 */
	public void addHeader(String name, String value)
	{
		core.getHeaders().add(new DualValue(name, value));
	}
	public int getHeaderCount()
	{
		// Size of core's header list; valid indices for the index-based header methods run from 0
		// to this value minus one.
		return core.getHeaders().size();
	}
	/**
	 * Casts the stored element to DualValue; the only entries this class adds are DualValue
	 * objects, through addEmptyHeader and addHeader.
	 */
	public String getHeaderName(int index)
	{
		return ((DualValue)(core.getHeaders().elementAt(index))).getKey();
	}
	/**
	 * Changes the key of an existing entry in place; the index is not validated here, and only an
	 * ApiException from setKey is translated.
	 */
	public void setHeaderName(int index, String value)
	{
		try
		{
			((DualValue)(core.getHeaders().elementAt(index))).setKey(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getHeaderValue(int index)
	{
		return ((DualValue)(core.getHeaders().elementAt(index))).getValue();
	}
	/**
	 * Replaces the value of the entry at index in place, with the same index and exception rules
	 * as setHeaderName.
	 */
	public void setHeaderValue(int index, String value)
	{
		try
		{
			((DualValue)(core.getHeaders().elementAt(index))).setValue(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getRetryCount()
	{
		return core.getChildCount();
	}
	public int getPageSize()
	{
		return core.getItemStatusCode();
	}
	public String getDeltaToken()
	{
		return core.getCrc32Hash();
	}
	public String getItemId()
	{
		return core.getCreatedDateTime();
	}
	/**
	 * Returns what core.getContentBuffer gives, with no copy made in this method.
	 */
	public byte[] getFileContent()
	{
		return core.getContentBuffer();
	}
	/**
	 * Stores a clone so later changes to the caller's array do not alter the content held by core;
	 * null is passed through unchanged.
	 */
	public void setFileContent(byte[] data)
	{
		try
		{
			core.setContentBuffer((data != null) ? data.clone() : null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Stores the result of ByteUtils.copyRange for the given offset and length; range and null
	 * handling are left to that helper.
	 */
	public void setFileContent(byte[] data, int offset, int length)
	{
		try
		{
			core.setContentBuffer(ByteUtils.copyRange(data, offset, length));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Encodes the text with the charset core reports through getCharset, not the platform default,
	 * before storing the bytes.
	 */
	public void setFileContent(String value)
	{
		try
		{
			core.setContentBuffer(ByteUtils.encode(value, core.getCharset()));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public boolean isCacheEnabled()
	{
		return core.isOverwrite2();
	}
	public String getCacheDirectory()
	{
		return core.getDescription();
	}
	public void setCacheDirectory(String value)
	{
		try
		{
			core.setDescription(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCacheFileName()
	{
		return core.getItemId();
	}
	public void setCacheFileName(String value)
	{
		try
		{
			core.setItemId(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getLocalPath()
	{
		return core.getItemETag();
	}
	public String getFileName()
	{
		return core.getItemFlagsText();
	}
	public void setLocalPath(String value)
	{
		try
		{
			core.setItemJsonText(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getChunkSize()
	{
		return core.getItemFlags();
	}
	public void setChunkSize(int value)
	{
		try
		{
			core.setItemFlags(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSourceUrl()
	{
		return core.getItemJson();
	}
	public void setSourceUrl(String value)
	{
		try
		{
			core.setItemJsonValue(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTargetPath()
	{
		return core.getMimeType();
	}
	public String getDisplayName()
	{
		return core.getItemName();
	}
	public String getEmail()
	{
		return core.getItemLabel();
	}
	public void setDisplayName(String value)
	{
		try
		{
			core.setItemName(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getParentId()
	{
		return core.getParentId();
	}
	public void setEmail(String value)
	{
		try
		{
			core.setParentId(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getRemoteName()
	{
		return core.getParentPath();
	}
	public void setParentId(String value)
	{
		try
		{
			core.setParentPath(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getDescription()
	{
		return core.getItemPath();
	}
	public void setRemoteName(String value)
	{
		try
		{
			core.setItemPath(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getOwner()
	{
		return core.getSha1Hash();
	}
	public long getFileSize()
	{
		return core.getItemSize();
	}
	/**
	 * Raw item kind from core.getFolderFlag, to be compared with ITEM_FILE and ITEM_FOLDER.
	 */
	public int getItemTypeCode()
	{
		return core.getFolderFlag();
	}
	/**
	 * A value of 0 gives "FILE" and 1 gives "FOLDER"; any other value raises CodedException3.
	 */
	public String getItemType()
	{
		try
		{
			int code = this.getItemTypeCode();
			switch (code)
			{
				case OneDriveSettings.ITEM_FILE:
				{
					return "FILE";
				}
				case OneDriveSettings.ITEM_FOLDER:
				{
					return "FOLDER";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Stores the raw flag with no range check here, so values other than 0 and 1 are not refused
	 * by this method.
	 */
	public void setItemTypeCode(int value)
	{
		try
		{
			core.setFolderFlag(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Case-insensitive: "folder" stores ITEM_FOLDER (1) through setItemTypeCode, and null or any
	 * other word raises CodedException3.
	 */
	public void setItemType(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("FILE"))
				{
					this.setItemTypeCode(OneDriveSettings.ITEM_FILE);
				}
				else
				{
					if (value.equalsIgnoreCase("FOLDER"))
					{
						this.setItemTypeCode(OneDriveSettings.ITEM_FOLDER);
					}
					else
					{
						throw new ApiException("The Enum string value '" + value + "' is invalid.");
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getModifiedTime()
	{
		return core.getResumeUrl();
	}
	public String getCreatedTime()
	{
		return core.getDownloadUrlText();
	}
	public void setModifiedTime(String value)
	{
		try
		{
			core.setResumeUrl(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Passes null as the certificate; the primary-certificate accessors below dereference
	 * core.getCertificate() without a null check, so they rely on core returning an object.
	 */
	public void clearCertificate()
	{
		try
		{
			core.setCertificate((CertificateWrapper)null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Installs an empty CertificateWrapper from its no-argument constructor in place of the
	 * current one.
	 */
	public void resetCertificate()
	{
		try
		{
			core.setCertificate(new CertificateWrapper());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Each setCertificate overload builds a new CertificateWrapper from its arguments and hands it
	 * to core, replacing the previous certificate object rather than updating it.
	 */
	public void setCertificate(boolean randomKeys)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificate(String password)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(password));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificate(String password, boolean randomKeys)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(password, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * The byte array is cloned before it reaches the wrapper, so the caller may reuse its buffer
	 * afterward; a null array is passed as null.
	 */
	public void setCertificate(byte[] certBytes)
	{
		try
		{
			core.setCertificate(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificate(byte[] certBytes, boolean randomKeys)
	{
		try
		{
			core.setCertificate(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Forwards the four arguments in the same order to the matching CertificateWrapper
	 * constructor; the overloads ending in a boolean add randomKeys as the last argument.
	 */
	public void setCertificate(int regionSizeBits, String keyContainer, String host, String webRoot)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, webRoot));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificate(int regionSizeBits, String keyContainer, String host, String webRoot, boolean randomKeys)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, webRoot, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Like the string form, but the fourth argument is a byte array, which is cloned; keyContainer
	 * and host are passed as given.
	 */
	public void setCertificate(int regionSizeBits, String keyContainer, String host, byte[] certBytes)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, (certBytes != null) ? certBytes.clone() : null));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificate(int regionSizeBits, String keyContainer, String host, byte[] certBytes, boolean randomKeys)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, (certBytes != null) ? certBytes.clone() : null, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * In these overloads the byte array comes second and is cloned, while keyContainer and keyPath
	 * pass through unchanged.
	 */
	public void setCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, String keyPath)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, keyPath));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, String keyPath, boolean randomKeys)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, keyPath, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Both arrays are cloned independently, so either may be null without affecting the other.
	 */
	public void setCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, byte[] keyBytes)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, (keyBytes != null) ? keyBytes.clone() : null));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, byte[] keyBytes, boolean randomKeys)
	{
		try
		{
			core.setCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, (keyBytes != null) ? keyBytes.clone() : null, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificatePassword()
	{
		return core.getCertificate().getNotBefore();
	}
	public byte[] getCertificateData()
	{
		return core.getCertificate().getEncoded();
	}
	/**
	 * Replaces the certificate bytes on the existing wrapper instead of installing a new one; the
	 * array is cloned and null passes through.
	 */
	public void setCertificateData(byte[] data)
	{
		try
		{
			core.getCertificate().setCertBytes((data != null) ? data.clone() : null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Range form of setCertificateData; the copy is made by ByteUtils.copyRange.
	 */
	public void setCertificateData(byte[] data, int offset, int length)
	{
		try
		{
			core.getCertificate().setCertBytes(ByteUtils.copyRange(data, offset, length));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Converts the string with getBytes(), which uses the platform default charset, and stores
	 * those bytes as the certificate bytes; a null value throws NullPointerException before core
	 * is reached, and it is not caught here.
	 */
	public void setCertificatePath(String value)
	{
		try
		{
			core.getCertificate().setCertBytes(value.getBytes());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateFileName()
	{
		return core.getCertificate().getPassword();
	}
	public String getCertificatePath()
	{
		return core.getCertificate().getExtendedKeyUsage();
	}
	public void setCertificateAlias(String value)
	{
		try
		{
			core.getCertificate().setDisplayName(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateAlias()
	{
		return core.getCertificate().getMd5Fingerprint();
	}
	public String getCertificateSubject()
	{
		return core.getCertificate().getIssuerName();
	}
	public String getCertificateIssuer()
	{
		return core.getCertificate().getDisplayName();
	}
	public void setCertificateIssuer(String value)
	{
		try
		{
			core.getCertificate().setIssuer(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateSerial()
	{
		return core.getCertificate().getPrivateKeyText();
	}
	public boolean isCertificateLoaded()
	{
		return core.getCertificate().hasPrivateKey();
	}
	public String getCertificateThumbprint()
	{
		return core.getCertificate().getPublicKeyInfo();
	}
	public String getCertificateCommonName()
	{
		return core.getCertificate().getPublicKeyText();
	}
	public String getCertificateFriendlyName()
	{
		return core.getCertificate().getKeyAlgorithm();
	}
	public void setCertificateFriendlyName(String value)
	{
		try
		{
			core.getCertificate().setCertificateName(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getCertificateFlags()
	{
		return core.getCertificate().getVersion();
	}
	public String getCertificateKeyContainer()
	{
		return core.getCertificate().getSerialNumber();
	}
	public String getCertificateProvider()
	{
		return core.getCertificate().getSignatureAlgorithm();
	}
	public byte[] getCertificateKeyBytes()
	{
		return core.getCertificate().getStoreBytes();
	}
	public void setCertificateKeyBytes(byte[] data)
	{
		try
		{
			core.getCertificate().setStoreBytes((data != null) ? data.clone() : null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setCertificateKeyBytes(byte[] data, int offset, int length)
	{
		try
		{
			core.getCertificate().setStoreBytes(ByteUtils.copyRange(data, offset, length));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Encodes the text here with the platform default charset and stores the bytes, whereas
	 * setCertificateKeyString hands the string itself to setStoreBytesText; a null value raises an
	 * uncaught NullPointerException.
	 */
	public void setCertificateKeyText(String value)
	{
		try
		{
			core.getCertificate().setStoreBytes(value.getBytes());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateKeyText()
	{
		return core.getCertificate().getStoreBytesText();
	}
	/**
	 * Leaves the conversion of the text to the wrapper's setStoreBytesText instead of encoding it
	 * here.
	 */
	public void setCertificateKeyString(String value)
	{
		try
		{
			core.getCertificate().setStoreBytesText(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Raw store type code of the primary certificate, which the string forms below read as 0 to
	 * 17.
	 */
	public int getCertificateStoreTypeCode()
	{
		return core.getCertificate().getCertType();
	}
	/**
	 * Maps store type codes 0 to 17 to names, so 2 gives "PFXFILE" and 13 gives
	 * "SSHPUBLIC_KEY_FILE". The SSH public key pair is split, with BLOB at 10 and FILE at 13, so
	 * FILE and BLOB codes are not always adjacent and this switch is the reference. Any other code
	 * raises CodedException3.
	 */
	public String getCertificateStoreType()
	{
		try
		{
			int code = this.getCertificateStoreTypeCode();
			switch (code)
			{
				case 0:
				{
					return "USER";
				}
				case 1:
				{
					return "MACHINE";
				}
				case 2:
				{
					return "PFXFILE";
				}
				case 3:
				{
					return "PFXBLOB";
				}
				case 4:
				{
					return "JKSFILE";
				}
				case 5:
				{
					return "JKSBLOB";
				}
				case 6:
				{
					return "PEMKEY_FILE";
				}
				case 7:
				{
					return "PEMKEY_BLOB";
				}
				case 8:
				{
					return "PUBLIC_KEY_FILE";
				}
				case 9:
				{
					return "PUBLIC_KEY_BLOB";
				}
				case 10:
				{
					return "SSHPUBLIC_KEY_BLOB";
				}
				case 11:
				{
					return "P7BFILE";
				}
				case 12:
				{
					return "P7BBLOB";
				}
				case 13:
				{
					return "SSHPUBLIC_KEY_FILE";
				}
				case 14:
				{
					return "PPKFILE";
				}
				case 15:
				{
					return "PPKBLOB";
				}
				case 16:
				{
					return "XMLFILE";
				}
				case 17:
				{
					return "XMLBLOB";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Writes the raw code with no range check here; the 0 to 17 table is applied only by the
	 * string forms.
	 */
	public void setCertificateStoreTypeCode(int value)
	{
		try
		{
			core.getCertificate().setCertType(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Inverse of getCertificateStoreType: "pemkey_blob" stores 7 and "XMLBLOB" stores 17. Names
	 * are tested in the order of their codes, case-insensitively and against the whole string.
	 */
	public void setCertificateStoreType(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("USER"))
				{
					this.setCertificateStoreTypeCode(0);
				}
				else
				{
					if (value.equalsIgnoreCase("MACHINE"))
					{
						this.setCertificateStoreTypeCode(1);
					}
					else
					{
						if (value.equalsIgnoreCase("PFXFILE"))
						{
							this.setCertificateStoreTypeCode(2);
						}
						else
						{
							if (value.equalsIgnoreCase("PFXBLOB"))
							{
								this.setCertificateStoreTypeCode(3);
							}
							else
							{
								if (value.equalsIgnoreCase("JKSFILE"))
								{
									this.setCertificateStoreTypeCode(4);
								}
								else
								{
									if (value.equalsIgnoreCase("JKSBLOB"))
									{
										this.setCertificateStoreTypeCode(5);
									}
									else
									{
										if (value.equalsIgnoreCase("PEMKEY_FILE"))
										{
											this.setCertificateStoreTypeCode(6);
										}
										else
										{
											if (value.equalsIgnoreCase("PEMKEY_BLOB"))
											{
												this.setCertificateStoreTypeCode(7);
											}
											else
											{
												if (value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
												{
													this.setCertificateStoreTypeCode(8);
												}
												else
												{
													if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
													{
														this.setCertificateStoreTypeCode(9);
													}
													else
													{
														if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
														{
															this.setCertificateStoreTypeCode(10);
														}
														else
														{
															if (value.equalsIgnoreCase("P7BFILE"))
															{
																this.setCertificateStoreTypeCode(11);
															}
															else
															{
																if (value.equalsIgnoreCase("P7BBLOB"))
																{
																	this.setCertificateStoreTypeCode(12);
																}
																else
																{
																	if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
																	{
																		this.setCertificateStoreTypeCode(13);
																	}
																	else
																	{
																		if (value.equalsIgnoreCase("PPKFILE"))
																		{
																			this.setCertificateStoreTypeCode(14);
																		}
																		else
																		{
																			if (value.equalsIgnoreCase("PPKBLOB"))
																			{
																				this.setCertificateStoreTypeCode(15);
																			}
																			else
																			{
																				if (value.equalsIgnoreCase("XMLFILE"))
																				{
																					this.setCertificateStoreTypeCode(16);
																				}
																				else
																				{
																					if (value.equalsIgnoreCase("XMLBLOB"))
																					{
																						this.setCertificateStoreTypeCode(17);
																					}
																					else
																					{
																						// Reached when none of the eighteen names matched.
																						throw new ApiException("The Enum string value '" + value + "' is invalid.");
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateStorePath()
	{
		return core.getCertificate().getPassword2();
	}
	public void setCertificateStorePath(String value)
	{
		try
		{
			core.getCertificate().setPassword(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateStoreRoot()
	{
		return core.getCertificate().getAlias();
	}
	public void setCertificateStoreRoot(String value)
	{
		try
		{
			core.getCertificate().setThumbprint(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateStoreName()
	{
		return core.getCertificate().getKeyUsageNamesText();
	}
	public String getCertificateStoreDomain()
	{
		return core.getCertificate().getSubjectKeyId();
	}
	public String getCertificateStoreServer()
	{
		return core.getCertificate().getAuthorityKeyId();
	}
	public String getCertificateStoreShare()
	{
		return core.getCertificate().getThumbprint();
	}
	public int getCertificateStoreVersion()
	{
		return core.getCertificate().getKeyUsageBits();
	}
	public void setCertificateStoreVersion(int value)
	{
		try
		{
			core.getCertificate().setKeyUsageBits(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getCertificateStoreTag()
	{
		return core.getCertificate().getSignature();
	}
	/**
	 * The secondary-certificate methods follow the same pattern as the primary ones but act on
	 * core's secondary certificate; after this null is handed over, the secondary accessors still
	 * dereference core.getSecondaryCertificate() without a null check.
	 */
	public void clearSecondaryCertificate()
	{
		try
		{
			core.setSecondaryCertificate((CertificateWrapper)null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void resetSecondaryCertificate()
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(boolean randomKeys)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(String password)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(password));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(String password, boolean randomKeys)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(password, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Same defensive clone as the primary form; null stays null.
	 */
	public void setSecondaryCertificate(byte[] certBytes)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(byte[] certBytes, boolean randomKeys)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper((certBytes != null) ? certBytes.clone() : null, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, String keyContainer, String host, String webRoot)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, webRoot));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, String keyContainer, String host, String webRoot, boolean randomKeys)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, webRoot, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, String keyContainer, String host, byte[] certBytes)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, (certBytes != null) ? certBytes.clone() : null));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, String keyContainer, String host, byte[] certBytes, boolean randomKeys)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, keyContainer, host, (certBytes != null) ? certBytes.clone() : null, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, String keyPath)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, keyPath));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, String keyPath, boolean randomKeys)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, keyPath, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, byte[] keyBytes)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, (keyBytes != null) ? keyBytes.clone() : null));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificate(int regionSizeBits, byte[] certBytes, String keyContainer, byte[] keyBytes, boolean randomKeys)
	{
		try
		{
			core.setSecondaryCertificate(new CertificateWrapper(regionSizeBits, (certBytes != null) ? certBytes.clone() : null, keyContainer, (keyBytes != null) ? keyBytes.clone() : null, randomKeys));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificatePassword()
	{
		return core.getSecondaryCertificate().getNotBefore();
	}
	public byte[] getSecondaryCertificateData()
	{
		return core.getSecondaryCertificate().getEncoded();
	}
	public void setSecondaryCertificateData(byte[] data)
	{
		try
		{
			core.getSecondaryCertificate().setCertBytes((data != null) ? data.clone() : null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificateData(byte[] data, int offset, int length)
	{
		try
		{
			core.getSecondaryCertificate().setCertBytes(ByteUtils.copyRange(data, offset, length));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Encodes with the platform default charset through getBytes(); a null value throws an
	 * uncaught NullPointerException.
	 */
	public void setSecondaryCertificatePath(String value)
	{
		try
		{
			core.getSecondaryCertificate().setCertBytes(value.getBytes());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateFileName()
	{
		return core.getSecondaryCertificate().getPassword();
	}
	public String getSecondaryCertificatePath()
	{
		return core.getSecondaryCertificate().getExtendedKeyUsage();
	}
	public void setSecondaryCertificateAlias(String value)
	{
		try
		{
			core.getSecondaryCertificate().setDisplayName(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateAlias()
	{
		return core.getSecondaryCertificate().getMd5Fingerprint();
	}
	public String getSecondaryCertificateSubject()
	{
		return core.getSecondaryCertificate().getIssuerName();
	}
	public String getSecondaryCertificateIssuer()
	{
		return core.getSecondaryCertificate().getDisplayName();
	}
	public void setSecondaryCertificateIssuer(String value)
	{
		try
		{
			core.getSecondaryCertificate().setIssuer(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateSerial()
	{
		return core.getSecondaryCertificate().getPrivateKeyText();
	}
	public boolean isSecondaryCertificateLoaded()
	{
		return core.getSecondaryCertificate().hasPrivateKey();
	}
	public String getSecondaryCertificateThumbprint()
	{
		return core.getSecondaryCertificate().getPublicKeyInfo();
	}
	public String getSecondaryCertificateCommonName()
	{
		return core.getSecondaryCertificate().getPublicKeyText();
	}
	public String getSecondaryCertificateFriendlyName()
	{
		return core.getSecondaryCertificate().getKeyAlgorithm();
	}
	public void setSecondaryCertificateFriendlyName(String value)
	{
		try
		{
			core.getSecondaryCertificate().setCertificateName(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getSecondaryCertificateFlags()
	{
		return core.getSecondaryCertificate().getVersion();
	}
	public String getSecondaryCertificateKeyContainer()
	{
		return core.getSecondaryCertificate().getSerialNumber();
	}
	public String getSecondaryCertificateProvider()
	{
		return core.getSecondaryCertificate().getSignatureAlgorithm();
	}
	public byte[] getSecondaryCertificateKeyBytes()
	{
		return core.getSecondaryCertificate().getStoreBytes();
	}
	public void setSecondaryCertificateKeyBytes(byte[] data)
	{
		try
		{
			core.getSecondaryCertificate().setStoreBytes((data != null) ? data.clone() : null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificateKeyBytes(byte[] data, int offset, int length)
	{
		try
		{
			core.getSecondaryCertificate().setStoreBytes(ByteUtils.copyRange(data, offset, length));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setSecondaryCertificateKeyText(String value)
	{
		try
		{
			core.getSecondaryCertificate().setStoreBytes(value.getBytes());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateKeyText()
	{
		return core.getSecondaryCertificate().getStoreBytesText();
	}
	public void setSecondaryCertificateKeyString(String value)
	{
		try
		{
			core.getSecondaryCertificate().setStoreBytesText(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getSecondaryCertificateStoreTypeCode()
	{
		return core.getSecondaryCertificate().getCertType();
	}
	/**
	 * Same 0 to 17 table as getCertificateStoreType, applied to the secondary certificate's code.
	 */
	public String getSecondaryCertificateStoreType()
	{
		try
		{
			int code = this.getSecondaryCertificateStoreTypeCode();
			switch (code)
			{
				case 0:
				{
					return "USER";
				}
				case 1:
				{
					return "MACHINE";
				}
				case 2:
				{
					return "PFXFILE";
				}
				case 3:
				{
					return "PFXBLOB";
				}
				case 4:
				{
					return "JKSFILE";
				}
				case 5:
				{
					return "JKSBLOB";
				}
				case 6:
				{
					return "PEMKEY_FILE";
				}
				case 7:
				{
					return "PEMKEY_BLOB";
				}
				case 8:
				{
					return "PUBLIC_KEY_FILE";
				}
				case 9:
				{
					return "PUBLIC_KEY_BLOB";
				}
				case 10:
				{
					return "SSHPUBLIC_KEY_BLOB";
				}
				case 11:
				{
					return "P7BFILE";
				}
				case 12:
				{
					return "P7BBLOB";
				}
				case 13:
				{
					return "SSHPUBLIC_KEY_FILE";
				}
				case 14:
				{
					return "PPKFILE";
				}
				case 15:
				{
					return "PPKBLOB";
				}
				case 16:
				{
					return "XMLFILE";
				}
				case 17:
				{
					return "XMLBLOB";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Raw code stored on the secondary certificate with no range check here.
	 */
	public void setSecondaryCertificateStoreTypeCode(int value)
	{
		try
		{
			core.getSecondaryCertificate().setCertType(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Same name table as setCertificateStoreType; the matched code goes through
	 * setSecondaryCertificateStoreTypeCode.
	 */
	public void setSecondaryCertificateStoreType(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("USER"))
				{
					this.setSecondaryCertificateStoreTypeCode(0);
				}
				else
				{
					if (value.equalsIgnoreCase("MACHINE"))
					{
						this.setSecondaryCertificateStoreTypeCode(1);
					}
					else
					{
						if (value.equalsIgnoreCase("PFXFILE"))
						{
							this.setSecondaryCertificateStoreTypeCode(2);
						}
						else
						{
							if (value.equalsIgnoreCase("PFXBLOB"))
							{
								this.setSecondaryCertificateStoreTypeCode(3);
							}
							else
							{
								if (value.equalsIgnoreCase("JKSFILE"))
								{
									this.setSecondaryCertificateStoreTypeCode(4);
								}
								else
								{
									if (value.equalsIgnoreCase("JKSBLOB"))
									{
										this.setSecondaryCertificateStoreTypeCode(5);
									}
									else
									{
										if (value.equalsIgnoreCase("PEMKEY_FILE"))
										{
											this.setSecondaryCertificateStoreTypeCode(6);
										}
										else
										{
											if (value.equalsIgnoreCase("PEMKEY_BLOB"))
											{
												this.setSecondaryCertificateStoreTypeCode(7);
											}
											else
											{
												if (value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
												{
													this.setSecondaryCertificateStoreTypeCode(8);
												}
												else
												{
													if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
													{
														this.setSecondaryCertificateStoreTypeCode(9);
													}
													else
													{
														if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
														{
															this.setSecondaryCertificateStoreTypeCode(10);
														}
														else
														{
															if (value.equalsIgnoreCase("P7BFILE"))
															{
																this.setSecondaryCertificateStoreTypeCode(11);
															}
															else
															{
																if (value.equalsIgnoreCase("P7BBLOB"))
																{
																	this.setSecondaryCertificateStoreTypeCode(12);
																}
																else
																{
																	if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
																	{
																		this.setSecondaryCertificateStoreTypeCode(13);
																	}
																	else
																	{
																		if (value.equalsIgnoreCase("PPKFILE"))
																		{
																			this.setSecondaryCertificateStoreTypeCode(14);
																		}
																		else
																		{
																			if (value.equalsIgnoreCase("PPKBLOB"))
																			{
																				this.setSecondaryCertificateStoreTypeCode(15);
																			}
																			else
																			{
																				if (value.equalsIgnoreCase("XMLFILE"))
																				{
																					this.setSecondaryCertificateStoreTypeCode(16);
																				}
																				else
																				{
																					if (value.equalsIgnoreCase("XMLBLOB"))
																					{
																						this.setSecondaryCertificateStoreTypeCode(17);
																					}
																					else
																					{
																						throw new ApiException("The Enum string value '" + value + "' is invalid.");
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateStorePath()
	{
		return core.getSecondaryCertificate().getPassword2();
	}
	public void setSecondaryCertificateStorePath(String value)
	{
		try
		{
			core.getSecondaryCertificate().setPassword(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateStoreRoot()
	{
		return core.getSecondaryCertificate().getAlias();
	}
	public void setSecondaryCertificateStoreRoot(String value)
	{
		try
		{
			core.getSecondaryCertificate().setThumbprint(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateStoreName()
	{
		return core.getSecondaryCertificate().getKeyUsageNamesText();
	}
	public String getSecondaryCertificateStoreDomain()
	{
		return core.getSecondaryCertificate().getSubjectKeyId();
	}
	public String getSecondaryCertificateStoreServer()
	{
		return core.getSecondaryCertificate().getAuthorityKeyId();
	}
	public String getSecondaryCertificateStoreShare()
	{
		return core.getSecondaryCertificate().getThumbprint();
	}
	public int getSecondaryCertificateStoreVersion()
	{
		return core.getSecondaryCertificate().getKeyUsageBits();
	}
	public void setSecondaryCertificateStoreVersion(int value)
	{
		try
		{
			core.getSecondaryCertificate().setKeyUsageBits(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getSecondaryCertificateStoreTag()
	{
		return core.getSecondaryCertificate().getSignature();
	}
	/**
	 * The tertiary accessors read and write fields of whatever object
	 * core.getTertiaryCertificate() returns; no method in this class installs or clears that
	 * object.
	 */
	public String getTertiaryCertificatePassword()
	{
		return core.getTertiaryCertificate().getNotBefore();
	}
	public byte[] getTertiaryCertificateData()
	{
		return core.getTertiaryCertificate().getEncoded();
	}
	public void setTertiaryCertificateData(byte[] data)
	{
		try
		{
			core.getTertiaryCertificate().setCertBytes((data != null) ? data.clone() : null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setTertiaryCertificateData(byte[] data, int offset, int length)
	{
		try
		{
			core.getTertiaryCertificate().setCertBytes(ByteUtils.copyRange(data, offset, length));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setTertiaryCertificatePath(String value)
	{
		try
		{
			// getBytes() uses the platform default charset, and a null value fails with an
			// uncaught NullPointerException.
			core.getTertiaryCertificate().setCertBytes(value.getBytes());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateFileName()
	{
		return core.getTertiaryCertificate().getPassword();
	}
	public String getTertiaryCertificatePath()
	{
		return core.getTertiaryCertificate().getExtendedKeyUsage();
	}
	public void setTertiaryCertificateAlias(String value)
	{
		try
		{
			core.getTertiaryCertificate().setDisplayName(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateAlias()
	{
		return core.getTertiaryCertificate().getMd5Fingerprint();
	}
	public String getTertiaryCertificateSubject()
	{
		return core.getTertiaryCertificate().getIssuerName();
	}
	public String getTertiaryCertificateIssuer()
	{
		return core.getTertiaryCertificate().getDisplayName();
	}
	public void setTertiaryCertificateIssuer(String value)
	{
		try
		{
			core.getTertiaryCertificate().setIssuer(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateSerial()
	{
		return core.getTertiaryCertificate().getPrivateKeyText();
	}
	public boolean isTertiaryCertificateLoaded()
	{
		return core.getTertiaryCertificate().hasPrivateKey();
	}
	public String getTertiaryCertificateThumbprint()
	{
		return core.getTertiaryCertificate().getPublicKeyInfo();
	}
	public String getTertiaryCertificateCommonName()
	{
		return core.getTertiaryCertificate().getPublicKeyText();
	}
	public String getTertiaryCertificateFriendlyName()
	{
		return core.getTertiaryCertificate().getKeyAlgorithm();
	}
	public void setTertiaryCertificateFriendlyName(String value)
	{
		try
		{
			core.getTertiaryCertificate().setCertificateName(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getTertiaryCertificateFlags()
	{
		return core.getTertiaryCertificate().getVersion();
	}
	public String getTertiaryCertificateKeyContainer()
	{
		return core.getTertiaryCertificate().getSerialNumber();
	}
	public String getTertiaryCertificateProvider()
	{
		return core.getTertiaryCertificate().getSignatureAlgorithm();
	}
	public byte[] getTertiaryCertificateKeyBytes()
	{
		return core.getTertiaryCertificate().getStoreBytes();
	}
	public void setTertiaryCertificateKeyBytes(byte[] data)
	{
		try
		{
			core.getTertiaryCertificate().setStoreBytes((data != null) ? data.clone() : null);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setTertiaryCertificateKeyBytes(byte[] data, int offset, int length)
	{
		try
		{
			core.getTertiaryCertificate().setStoreBytes(ByteUtils.copyRange(data, offset, length));
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setTertiaryCertificateKeyText(String value)
	{
		try
		{
			core.getTertiaryCertificate().setStoreBytes(value.getBytes());
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateKeyText()
	{
		return core.getTertiaryCertificate().getStoreBytesText();
	}
	public void setTertiaryCertificateKeyString(String value)
	{
		try
		{
			core.getTertiaryCertificate().setStoreBytesText(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public int getTertiaryCertificateStoreTypeCode()
	{
		return core.getTertiaryCertificate().getCertType();
	}
	/**
	 * Same code-to-name table as the primary and secondary store type getters.
	 */
	public String getTertiaryCertificateStoreType()
	{
		try
		{
			int code = this.getTertiaryCertificateStoreTypeCode();
			switch (code)
			{
				case 0:
				{
					return "USER";
				}
				case 1:
				{
					return "MACHINE";
				}
				case 2:
				{
					return "PFXFILE";
				}
				case 3:
				{
					return "PFXBLOB";
				}
				case 4:
				{
					return "JKSFILE";
				}
				case 5:
				{
					return "JKSBLOB";
				}
				case 6:
				{
					return "PEMKEY_FILE";
				}
				case 7:
				{
					return "PEMKEY_BLOB";
				}
				case 8:
				{
					return "PUBLIC_KEY_FILE";
				}
				case 9:
				{
					return "PUBLIC_KEY_BLOB";
				}
				case 10:
				{
					return "SSHPUBLIC_KEY_BLOB";
				}
				case 11:
				{
					return "P7BFILE";
				}
				case 12:
				{
					return "P7BBLOB";
				}
				case 13:
				{
					return "SSHPUBLIC_KEY_FILE";
				}
				case 14:
				{
					return "PPKFILE";
				}
				case 15:
				{
					return "PPKBLOB";
				}
				case 16:
				{
					return "XMLFILE";
				}
				case 17:
				{
					return "XMLBLOB";
				}
				default:
				{
					throw new ApiException("The Enum value '" + code + "' is invalid.");
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setTertiaryCertificateStoreTypeCode(int value)
	{
		try
		{
			core.getTertiaryCertificate().setCertType(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Same name-to-code table, stored through setTertiaryCertificateStoreTypeCode.
	 */
	public void setTertiaryCertificateStoreType(String value)
	{
		try
		{
			if (value == null)
			{
				throw new ApiException("The Enum string value can't be null.");
			}
			else
			{
				if (value.equalsIgnoreCase("USER"))
				{
					this.setTertiaryCertificateStoreTypeCode(0);
				}
				else
				{
					if (value.equalsIgnoreCase("MACHINE"))
					{
						this.setTertiaryCertificateStoreTypeCode(1);
					}
					else
					{
						if (value.equalsIgnoreCase("PFXFILE"))
						{
							this.setTertiaryCertificateStoreTypeCode(2);
						}
						else
						{
							if (value.equalsIgnoreCase("PFXBLOB"))
							{
								this.setTertiaryCertificateStoreTypeCode(3);
							}
							else
							{
								if (value.equalsIgnoreCase("JKSFILE"))
								{
									this.setTertiaryCertificateStoreTypeCode(4);
								}
								else
								{
									if (value.equalsIgnoreCase("JKSBLOB"))
									{
										this.setTertiaryCertificateStoreTypeCode(5);
									}
									else
									{
										if (value.equalsIgnoreCase("PEMKEY_FILE"))
										{
											this.setTertiaryCertificateStoreTypeCode(6);
										}
										else
										{
											if (value.equalsIgnoreCase("PEMKEY_BLOB"))
											{
												this.setTertiaryCertificateStoreTypeCode(7);
											}
											else
											{
												if (value.equalsIgnoreCase("PUBLIC_KEY_FILE"))
												{
													this.setTertiaryCertificateStoreTypeCode(8);
												}
												else
												{
													if (value.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
													{
														this.setTertiaryCertificateStoreTypeCode(9);
													}
													else
													{
														if (value.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
														{
															this.setTertiaryCertificateStoreTypeCode(10);
														}
														else
														{
															if (value.equalsIgnoreCase("P7BFILE"))
															{
																this.setTertiaryCertificateStoreTypeCode(11);
															}
															else
															{
																if (value.equalsIgnoreCase("P7BBLOB"))
																{
																	this.setTertiaryCertificateStoreTypeCode(12);
																}
																else
																{
																	if (value.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
																	{
																		this.setTertiaryCertificateStoreTypeCode(13);
																	}
																	else
																	{
																		if (value.equalsIgnoreCase("PPKFILE"))
																		{
																			this.setTertiaryCertificateStoreTypeCode(14);
																		}
																		else
																		{
																			if (value.equalsIgnoreCase("PPKBLOB"))
																			{
																				this.setTertiaryCertificateStoreTypeCode(15);
																			}
																			else
																			{
																				if (value.equalsIgnoreCase("XMLFILE"))
																				{
																					this.setTertiaryCertificateStoreTypeCode(16);
																				}
																				else
																				{
																					if (value.equalsIgnoreCase("XMLBLOB"))
																					{
																						this.setTertiaryCertificateStoreTypeCode(17);
																					}
																					else
																					{
																						throw new ApiException("The Enum string value '" + value + "' is invalid.");
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateStorePath()
	{
		return core.getTertiaryCertificate().getPassword2();
	}
	public void setTertiaryCertificateStorePath(String value)
	{
		try
		{
			core.getTertiaryCertificate().setPassword(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateStoreRoot()
	{
		return core.getTertiaryCertificate().getAlias();
	}
	public void setTertiaryCertificateStoreRoot(String value)
	{
		try
		{
			core.getTertiaryCertificate().setThumbprint(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateStoreName()
	{
		return core.getTertiaryCertificate().getKeyUsageNamesText();
	}
	public String getTertiaryCertificateStoreDomain()
	{
		return core.getTertiaryCertificate().getSubjectKeyId();
	}
	public String getTertiaryCertificateStoreServer()
	{
		return core.getTertiaryCertificate().getAuthorityKeyId();
	}
	public String getTertiaryCertificateStoreShare()
	{
		return core.getTertiaryCertificate().getThumbprint();
	}
	public int getTertiaryCertificateStoreVersion()
	{
		return core.getTertiaryCertificate().getKeyUsageBits();
	}
	public void setTertiaryCertificateStoreVersion(int value)
	{
		try
		{
			core.getTertiaryCertificate().setKeyUsageBits(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getTertiaryCertificateStoreTag()
	{
		return core.getTertiaryCertificate().getSignature();
	}
	public long getExpiresAt()
	{
		return core.getLastSync();
	}
	public void setExpiresAt(long value)
	{
		try
		{
			core.setStartByte(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Reads the core property that the constructor set to 60.
	 */
	public int getPollInterval()
	{
		return core.getPollInterval();
	}
	public void setPollInterval(int value)
	{
		try
		{
			core.setPollInterval(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getDeltaLink()
	{
		return core.getDriveUrl();
	}
	/**
	 * Writes the base URL property through the core setter the constructor used for its default,
	 * so a call here replaces that default.
	 */
	public void setDeltaLink(String value)
	{
		try
		{
			core.setBaseUrl(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public boolean isIncremental()
	{
		return core.isResuming();
	}
	public void setIncremental(boolean flag)
	{
		try
		{
			core.setResuming(flag);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * From here through importFrom, each method makes one call on core (dispose makes it only when
	 * core is non-null) and turns ApiException into CodedException3; return values come back
	 * unchanged.
	 */
	public void resetDeltaState()
	{
		try
		{
			core.reset6();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void flushCache()
	{
		try
		{
			core.getItem();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void disconnect()
	{
		try
		{
			core.downloadFile();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void connect()
	{
		try
		{
			core.pollCopyStatus();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void refresh()
	{
		try
		{
			core.getDriveInfo();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void save()
	{
		try
		{
			core.refreshItemMetadata();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void load()
	{
		try
		{
			core.refreshUploadStatus();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void clear3()
	{
		try
		{
			core.clear();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void commit()
	{
		try
		{
			core.listDelta();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void flush()
	{
		try
		{
			core.listDrives();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void close()
	{
		try
		{
			core.listChildren();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void reinitialize()
	{
		try
		{
			core.updateItemMetadata();
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * The only method here that checks core for null before calling it.
	 */
	public void dispose()
	{
		try
		{
			if (core != null)
			{
				core.dispose();
			}
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getMappedPath(String fileName)
	{
		try
		{
			return core.getMappedPath(fileName);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Passes both paths to core in the order local, remote.
	 */
	public void setPathMapping(String local, String remote)
	{
		try
		{
			core.setPathMapping(local, remote);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getResolvedPath(String fileName)
	{
		try
		{
			return core.createFolder(fileName);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String getErrorText(boolean chaining)
	{
		try
		{
			return core.createSharingLink(chaining);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void addPathMapping(String local, String remote)
	{
		try
		{
			core.copyItem(local, remote);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public String resolveRemoteName(String fileName)
	{
		try
		{
			return core.uploadFile(fileName);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setBaseFolder(String value)
	{
		try
		{
			core.moveItem(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	public void setTempDirectory(String value)
	{
		try
		{
			core.searchItems(value);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Hands the stream to core; this method neither closes it nor keeps a reference in this class,
	 * so its lifetime stays with the caller and core.
	 */
	public void exportTo(OutputStream stream)
	{
		try
		{
			core.setDownloadStream(stream);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * Same handling as exportTo, for the input side: the stream is passed on and not closed here.
	 */
	public void importFrom(InputStream stream)
	{
		try
		{
			core.setUploadStream(stream);
		}
		catch (ApiException ex)
		{
			throw new CodedException3(ex);
		}
	}
	/**
	 * The notify methods forward their arguments unchanged to the listener's matching write method
	 * and return without effect when no listener is set; none of them catch exceptions thrown by
	 * the listener.
	 */
	public void notifyText(String text)
	{
		if (listener != null)
		{
			listener.writeText(text);
		}
	}
	public void notifyCode(int code)
	{
		if (listener != null)
		{
			listener.writeCount(code);
		}
	}
	public void notifyMessage(int code, String message)
	{
		if (listener != null)
		{
			listener.writeNamed(code, message);
		}
	}
	/**
	 * The compress array is passed by reference and not copied, so the listener works on the
	 * caller's array.
	 */
	public void notifyFlags(int flags, int mode, boolean[] compress)
	{
		if (listener != null)
		{
			listener.writeRange(flags, mode, compress);
		}
	}
	/**
	 * Forwards all six values in the same order; the password and passphrase strings reach the
	 * listener as given.
	 */
	public void notifyTransfer(String fileName, String password, String passphrase, int passphraseLength, String fileHash, long fileSize)
	{
		if (listener != null)
		{
			listener.writeRecord(fileName, password, passphrase, passphraseLength, fileHash, fileSize);
		}
	}
	/**
	 * hmacKey and chars are passed by reference without a copy, unlike the byte-array setters
	 * above, which clone.
	 */
	public void notifyData(byte[] hmacKey, String cipherName, String hashName, String sequence, boolean[] chars)
	{
		if (listener != null)
		{
			listener.writeBytes(hmacKey, cipherName, hashName, sequence, chars);
		}
	}
	public void notifyEvent(String extension, int level, String unitName, String entryName)
	{
		if (listener != null)
		{
			listener.writeEntryStart(extension, level, unitName, entryName);
		}
	}
	public void notifyStep(int calendar)
	{
		if (listener != null)
		{
			listener.writeCode(calendar);
		}
	}
	/**
	 * nonce is forwarded by reference without cloning, so later changes by either side are visible
	 * to the other.
	 */
	public void notifyBlock(int mode, long hardwareConcurrency, int parallelismFactor, byte[] nonce)
	{
		if (listener != null)
		{
			listener.writeBlock(mode, hardwareConcurrency, parallelismFactor, nonce);
		}
	}
	
}
