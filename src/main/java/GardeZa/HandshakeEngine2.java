package GardeZa;

/**
 * The TLS engine of a socket, under the names the socket uses; TlsEngine runs the handshake.
 */
public class HandshakeEngine2 extends TlsEngine
{
	public HandshakeEngine2(boolean clientMode, int flags)
	{
		super(clientMode, flags);
	}

	/**
	 * True for the curves the key agreement takes: the named curves and the two explicit ones
	 * (65281 and 65282).
	 */
	public static boolean isSupportedCurve(int curveId)
	{
		return HandshakeEngine.isNamedCurve(curveId) || curveId == 65281 || curveId == 65282;
	}

	public void setTls12SignatureAlgorithms(String value) { setSignatureAlgorithms(value); }

	public void setTls13SignatureAlgorithms(String value) { setSignatureSchemes(value); }

	public void setAlpn(String value) { setProtocolList(value); }

	public void setAllowWeakDhKeys(boolean value) { setAllowWeakDh(value); }

	public void setEnabledProtocols(int value) { setProtocols(value); }

	public void setServerName(String host) { setPeerHost(host); }

	public void setReuseSession(boolean value) { setSessionReuse(value); }

	public void setCipherSuites(String value) { setCipherFilter(value); }

	public void setEnableRenegotiation(boolean value) { setAllowRenegotiation(value); }
}
