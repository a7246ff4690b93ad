package LanneTro;

import java.security.interfaces.ECPublicKey;

/**
 * Writes an ECDSA public key in the SSH wire layout into a packet.
 */
class EcPublicKeyWriter
{
	/**
	 * Writes the key type "ecdsa-sha2-&lt;curve&gt;", the curve name and the uncompressed point.
	 * Writes nothing if the key or the packet is null.
	 */
	public static void write(ECPublicKey key, PacketBuffer ps)
	{
		if ((key != null) && (ps != null)) {
			int curveSize = EccKeyData.getCurveIndex(key.getParams());
			String ecdsaType = EccKeyData.oidToCurveName(EccEngine.namedCurveOid(curveSize));
			ps.writeString("ecdsa-sha2-" + ecdsaType);
			ps.writeString(ecdsaType);
			byte[] coordX = EccKeyData.toByteArray(key.getW().getAffineX());
			byte[] coordY = EccKeyData.toByteArray(key.getW().getAffineY());
			ps.writeLengthPrefixed(EccKeyData.encodeUncompressedPoint(coordX, coordY, curveSize));
		}
	}
}
