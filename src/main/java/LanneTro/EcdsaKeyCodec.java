/*
 * Reads and writes ECDSA public keys in SSH wire form: a curve name string followed by a blob
 * holding the encoded point. The constructor reads the name and then the point from an SshBuffer
 * and finishes with generateKeys. Both static writers emit "ecdsa-sha2-" plus the curve name, then
 * the curve name again, then the uncompressed point, taking their input from either an ECPublicKey
 * or a CipherParams4.
 */
package LanneTro;

import java.security.interfaces.ECPublicKey;

class EcdsaKeyCodec extends EccKeyData
{
	public EcdsaKeyCodec(SshBuffer reader, String keyFileFormat)
	{
		String curveName;
		try {
			// Any failure reading or mapping the curve name is reported as error 280, the same
			// error as a bad point below.
			curveName = curveNameToOid(reader.readString());
		}
		catch (Exception ex3)
		{
			throw new ServiceException(280, "Error decoding key: password was incorrect.");
		}
		this.curveSpec = getNamedCurveSpec(curveName);
		try {
			this.publicPoint = decodePoint(reader.readBlob(), curveName);
		}
		catch (Exception ex) {
			throw new ServiceException(280, "Error decoding key: password was incorrect.");
		}
		generateKeys(keyFileFormat);
	}

	public static void writeEcdsaPublicKey(ECPublicKey key, SshBuffer writer)
	{
		// A null key or writer writes nothing.
		if ((key != null) && (writer != null)) {
			int curveSize = getCurveIndex(key.getParams());
			String ecdsaType = oidToCurveName(
					EccEngine.namedCurveOid(curveSize));

			writer.writeString("ecdsa-sha2-" + ecdsaType);
			writer.writeString(ecdsaType);
			byte[] coordX = toByteArray(key.getW().getAffineX());
			byte[] coordY = toByteArray(key.getW().getAffineY());
			writer.writeBlob(encodeUncompressedPoint(coordX, coordY, curveSize));
		}
	}

	public static void writeEcdsaPublicKey(CipherParams4 keyParams, SshBuffer writer)
	{
		if ((keyParams != null) && (writer != null)) {
			String ecdsaType = oidToCurveName(
					EccEngine.namedCurveOid(keyParams.length));

			writer.writeString("ecdsa-sha2-" + ecdsaType);
			// iv is used as the X coordinate and tag as the Y coordinate, with length as the curve
			// size.
			byte[] headerData = keyParams.iv;
			byte[] remainingData = keyParams.tag;
			writer.writeString(ecdsaType);
			writer.writeBlob(encodeUncompressedPoint(headerData, remainingData, keyParams.length));
		}
	}
}
