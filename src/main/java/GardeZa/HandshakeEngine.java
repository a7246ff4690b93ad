package GardeZa;

/**
 * Curve checks of the TLS handshake.
 */
class HandshakeEngine
{
	/**
	 * True for the named curves, TLS ids 1 to 25, that the key agreement maps to its own curves.
	 */
	public static boolean isNamedCurve(int curveId)
	{
		return curveId >= 1 && curveId <= 25;
	}
}
