/*
 * Sets up TLS on an existing socket. Setters hold the protocol, identity, key store, cipher list
 * and minimum strength, and connect wraps the socket, enables the chosen suites and runs the
 * handshake. Several setters call invalidate hooks when a value changes; those hooks, wrapSocket,
 * trace and onError have empty bodies in this class. The handshake runs on its own thread when an
 * owner is set and inline otherwise, and both paths end in finishHandshake under the inherited
 * lock. checkError raises and clears any pendingError.
 */
package LanneTro;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

class SslConnection extends BaseControl
{
	/**
	 * Both arrays have six entries. Each mask is two adjacent bits shared with no other entry, and
	 * the default cipherMask of 4032 is the union of the first three masks, 192, 768 and 3072.
	 */
	static final String[] protocols = {"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", ""};
	static final int[] strengthMasks = {192, 768, 3072, 48, 12, 3};
	protected String protocol = "TLS";
	protected String identification = "";
	protected boolean dhePreferred = false;
	protected boolean useEnabledCiphers;
	protected String keyManagerAlgorithm = "SunX509";
	protected String trustManagerAlgorithm = keyManagerAlgorithm;
	protected String keyPassword = "";
	protected int minStrength;
	protected int cipherMask = 4032;
	protected String[] cipherSuites = { "*" };
	protected CertificateInfo3 keyManager = null;
	protected CertificateInfo3 trustManager = null;
	protected ComponentBase owner;
	protected Socket socket;
	protected SSLSocket sslSocket;
	protected CertificateInfo3 keyStore = null;

	// Derives the key strength of a cipher suite from its name.
	private int cipherStrength(String suite)
	{
		String upper = suite.toUpperCase();
		int result = 0;
		// Names without _WITH_ score 0.
		int pos = upper.indexOf("_WITH_");
		if (pos != -1)
		{
			String scheme = "_WITH_";
			pos = pos + scheme.length();
			String substring = upper.substring(pos);
			int advance = -1;
			if (substring.startsWith("FORTEZZA_CBC"))
			{
				String name = "FORTEZZA_CBC";
				advance = pos + name.length();
				result = 96;
			}
			else if (substring.startsWith("IDEA_CBC"))
			{
				String name = "IDEA_CBC";
				advance = pos + name.length();
				result = 128;
			}
			else if (substring.startsWith("RC2_CBC"))
			{
				String name = "RC2_CBC";
				advance = pos + name.length();
			}
			else if (substring.startsWith("RC4"))
			{
				String name = "RC4";
				advance = pos + name.length();
			}
			else if (substring.startsWith("DES40_CBC"))
			{
				String name = "DES40_CBC";
				advance = pos + name.length();
				result = 40;
			}
			else if (substring.startsWith("DES_CBC"))
			{
				String name = "DES_CBC";
				advance = pos + name.length();
				result = 56;
			}
			else if (substring.startsWith("3DES_EDE_CBC"))
			{
				String name = "3DES_EDE_CBC";
				advance = pos + name.length();
				result = 168;
			}
			// A matched prefix presets the result and moves advance past that prefix; with no
			// match, advance stays -1 and the whole name is tokenized. Each all-digit token after
			// that overwrites the result, and other tokens fall to the empty catch. So
			// TLS_RSA_WITH_RC4_128_MD5 gives 128, TLS_RSA_WITH_3DES_EDE_CBC_SHA keeps 168, and
			// TLS_RSA_WITH_AES_256_CBC_SHA gives 256 from the full-name scan.
			StringTokenizer st = new StringTokenizer(upper.substring(advance + 1), "_");
			while (st.hasMoreTokens())
			{
				try
				{
					result = Integer.parseInt(st.nextToken());
				}
				catch (Exception e)
				{
				}
			}
		}
		return result;
	}

	private String[] selectCipherSuites()
	{
		// An empty list is returned as is. A first entry of "*" replaces the whole list with the
		// socket's enabled or supported suites, and any further entries are ignored.
		if (cipherSuites.length == 0)
		{
			return cipherSuites;
		}
		String[] temp = cipherSuites;
		if (cipherSuites[0].equals("*"))
		{
			if (useEnabledCiphers)
			{
				temp = sslSocket.getEnabledCipherSuites();
			}
			else
			{
				temp = sslSocket.getSupportedCipherSuites();
			}
		}
		// A nonzero minStrength keeps only suites whose cipherStrength reaches it. With 128, a
		// 3DES suite (168) stays and a DES_CBC suite (56) goes; names scoring 0 are dropped for
		// any positive minimum.
		if (minStrength != 0)
		{
			Vector v = new Vector();
			for (int i = 0; i < temp.length; i++)
			{
				String s = temp[i];
				if (cipherStrength(s) >= minStrength)
				{
					v.addElement(s);
				}
			}
			return (String[])v.toArray(new String[v.size()]);
		}
		else
		{
			return temp;
		}
	}

	void invalidateSession()
	{
	}

	void invalidateContext() throws ConfigException
	{
	}

	void invalidateCache()
	{
	}

	Object getSessionHolder()
	{
		return null;
	}

	void setSession(Object session)
	{
	}

	Object getSession()
	{
		if (sslSocket == null)
		{
			return null;
		}
		return sslSocket.getSession();
	}

	void wrapSocket(Socket socket, String peerAddress, Object session, boolean verifyPeer) throws ConfigException
	{
	}

	protected void applyCipherSuites(boolean useClientMode)
	{
		String[] selected = selectCipherSuites();
		if (isDhePreferred())
		{
			// Move the DHE suites to the front of the list.
			int resumeIndex = 0;
			// Each DHE suite is swapped into the next front slot. This keeps the DHE suites in
			// their order but can reorder the rest: [A, D1, B, D2] becomes [D1, D2, B, A]. ECDHE
			// names do not contain _DHE_. The swaps change the returned array in place, and that
			// array can be the stored cipherSuites itself.
			for (int i = 0; i < selected.length; i++)
			{
				String suite = selected[i];
				if (suite.contains("_DHE_"))
				{
					if (resumeIndex < i)
					{
						String temp = selected[resumeIndex];
						selected[resumeIndex] = selected[i];
						selected[i] = temp;
					}
					resumeIndex++;
				}
			}
		}
		StringBuffer display = new StringBuffer();
		for (int i = 0; i < selected.length; i++)
		{
			display.append(selected[i]);
			if (i < selected.length - 1)
			{
				display.append("; ");
			}
		}
		trace("Enabling requested cipher suites [" + display + "]");
		sslSocket.setEnabledCipherSuites(selected);
		sslSocket.setUseClientMode(useClientMode);
	}

	void checkError() throws ConfigException
	{
		// The field is cleared before the throw, so each pending error is raised only once.
		if (pendingError != null)
		{
			trace(pendingError.getMessage());
			ConfigException error = pendingError;
			pendingError = null;
			throw error;
		}
	}

	void setProtocol(String value)
	{
		String s = protocol;
		protocol = CommonUtils.normalize(value);
		// A "*" protocol is stored as TLS, and the cache hook runs only when the stored value
		// actually changes.
		if (protocol.equals("*"))
		{
			protocol = "TLS";
		}
		if (!protocol.equals(s))
		{
			invalidateCache();
		}
	}

	String getProtocol()
	{
		return protocol;
	}

	void setDhePreferred(boolean preferred)
	{
		dhePreferred = preferred;
	}

	boolean isDhePreferred()
	{
		return dhePreferred;
	}

	void setUseEnabledCiphers(boolean useEnabledCipherSuites)
	{
		useEnabledCiphers = useEnabledCipherSuites;
	}

	boolean isUseEnabledCiphers()
	{
		return useEnabledCiphers;
	}

	void setIdentification(String value) throws ConfigException
	{
		String s = identification;
		identification = CommonUtils.normalize(value);
		if (!identification.equals(s))
		{
			invalidateSession();
			invalidateContext();
			invalidateCache();
		}
	}

	String getIdentification()
	{
		return identification;
	}

	void setKeyStore(CertificateInfo3 info) throws ConfigException
	{
		CertificateInfo3 s = keyStore;
		keyStore = info;
		// The condition amounts to info != s by reference, so setting the same object again, or
		// null over null, invalidates nothing.
		if (info == null && s != null || info != null && info != s)
		{
			invalidateSession();
			invalidateContext();
			invalidateCache();
		}
	}

	public void setKeyManager(CertificateInfo3 info) throws ConfigException
	{
		keyManager = info;
	}

	CertificateInfo3 getTrustManager()
	{
		return trustManager;
	}

	void setMinStrength(int minCipherStrength)
	{
		minStrength = minCipherStrength;
	}

	int getMinStrength()
	{
		return minStrength;
	}

	void setCipherMask(int mask)
	{
		cipherMask = mask;
	}

	int getCipherMask()
	{
		return cipherMask;
	}

	void setCipherSuites(String value)
	{
		Vector v = new Vector();
		// Entries are split on ';' and trimmed. StringTokenizer skips empty tokens, so "a;;b"
		// gives two entries, but "a; ;b" leaves an empty middle entry after trimming.
		for (StringTokenizer st = new StringTokenizer(CommonUtils.normalize(value), ";"); st.hasMoreTokens();)
		{
			v.addElement(st.nextToken().trim());
		}
		cipherSuites = (String[])v.toArray(new String[v.size()]);
	}

	String getCipherSuitesString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cipherSuites.length; i++)
		{
			sb.append(cipherSuites[i]);
			if (i < cipherSuites.length - 1)
			{
				sb.append("; ");
			}
		}
		return sb.toString();
	}

	Socket connect(Socket socket, String serverName, boolean useClientMode, boolean createNewSession, boolean requireAuth, Object session, boolean verifyPeer) throws ConfigException
	{
		this.socket = socket;
		// wrapSocket runs first because applyCipherSuites and the handshake both act on sslSocket.
		wrapSocket(socket, serverName, session, verifyPeer);
		applyCipherSuites(useClientMode);
		// If an error is already pending, the socket is returned without a handshake. Client
		// authentication is set only in server mode.
		if (getPendingError() != null)
		{
			return sslSocket;
		}
		else
		{
			if (!useClientMode)
			{
				sslSocket.setNeedClientAuth(requireAuth);
			}
			performHandshake(createNewSession);
			return sslSocket;
		}
	}

	private void finishHandshake(String cipherSuite, ConfigException error, boolean[] done)
	{
		// done[0] makes this take effect once per handshake. Every caller holds lock, which
		// notifyAll needs, and the notify wakes the wait loop in performHandshake. onError runs on
		// both outcomes, with a null error on success.
		if (done[0])
		{
			return;
		}
		done[0] = true;
		if (error == null)
		{
			trace("Ending handshake sequence. Negotiated SSL parameters: " + cipherSuite);
		}
		else
		{
			trace("Handshake failed. " + error.getMessage());
			handleException(error);
			if (owner != null)
				owner.setPendingError(error);
		}
		onError(error, socket, sslSocket);
		lock.notifyAll();
	}

	void performHandshake(boolean createNewSession) throws ConfigException
	{
		boolean[] done = new boolean[1];
		done[0] = false;
		trace("Starting handshake sequence.");
		// With an owner, startHandshake runs on a new thread and this method continues at once;
		// without one, it runs inline, so done is already set when it returns.
		if (owner != null)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						sslSocket.startHandshake();
						synchronized (lock)
						{
							String ss = sslSocket.getSession() == null ? null : sslSocket.getSession().getCipherSuite();
							finishHandshake(ss, null, done);
						}
					}
					catch (IOException e)
					{
						synchronized (lock)
						{
							String s = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
							ConfigException ex = new ConfigException(13003, s);
							finishHandshake(null, ex, done);
						}
					}
				}
			}.start();
		}
		else
		{
			try
			{
				sslSocket.startHandshake();
				synchronized (lock)
				{
					String ss = sslSocket.getSession() == null ? null : sslSocket.getSession().getCipherSuite();
					finishHandshake(ss, null, done);
				}
			}
			catch (IOException ioe)
			{
				synchronized (lock)
				{
					String s = "Cannot conclude ssl handshake. Cause: " + ioe.getMessage() + ".";
					ConfigException e1 = new ConfigException(13003, s);
					finishHandshake(null, e1, done);
				}
			}
		}
		// Raises any error already pending. If createNewSession is false, the method returns here,
		// possibly while the handshake thread is still running.
		checkError();
		if (!createNewSession)
		{
			return;
		}
		synchronized (lock)
		{
			// Polls until the handshake thread sets done; with an owner events are pumped as well,
			// and interrupts are ignored.
			while (true)
			{
				checkError();
				if (done[0])
				{
					break;
				}
				if (owner != null)
				{
					owner.doEvents();
				}
				try
				{
					// wait releases lock, which lets the handshake thread enter its synchronized
					// block and call finishHandshake; the 100 ms timeout paces event pumping.
					lock.wait(100);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		trace("Finishing handshake sequence.");
	}

	/**
	 * The certificate in Base64 for the certificate events; an empty string if encoding fails, so
	 * callers cannot tell failure from a value.
	 */
	protected String fingerprint(X509Certificate certificate)
	{
		try
		{
			// Digests the DER encoding with CommonUtils.digest and returns the digest as hex. Any
			// exception, including one from a null certificate, yields the empty string.
			byte[] toTransform = certificate.getEncoded();
			byte[] data = CommonUtils.digest(toTransform);
			return CommonUtils.toHex(data);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	boolean isSslSocket(Socket socket)
	{
		return socket instanceof SSLSocket;
	}

	void traceRead(byte[] data, String id, String src, String dest, boolean[] complete)
	{
	}

	void traceWrite(byte[] data, String id, String src, String dest, boolean[] complete)
	{
	}

	void trace(String message)
	{
	}

	void onError(ConfigException error, Object socket, Object sslSocket)
	{
	}

	SslConnection(ComponentBase c, Object sessionId)
	{
		super(sessionId);
		owner = c;
		// Set to true only when getJdkLevel() reports 5 or more. The no-argument constructor
		// leaves it false, so "*" then resolves to the socket's supported list.
		useEnabledCiphers = getJdkLevel() >= 5;
	}

	SslConnection() throws Exception
	{
		super(null);
		owner = null;
	}
}
