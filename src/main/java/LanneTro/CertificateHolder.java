package LanneTro;

/**
 * ExtendedCertificateOrCertificate ::= CHOICE { certificate Certificate, extendedCertificate [0]
 * ExtendedCertificate }, one element of ExtendedCertificatesAndCertificates. Only the plain
 * certificate (tag 48) is read.
 */
class CertificateHolder extends AbstractEncoder {
	LoginPacket certificate = null;

	@Override
	public void encodeTo(DerEncoder output) throws SshException {
		if (certificate == null)
			throw new SshException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
		certificate.encodeTo(output);
	}

	@Override
	public int decodeStep(byte[] data, int offset) throws SshException {
		if (complete)
			return offset;
		if (certificate == null) {
			// With no bytes available, decoding waits for more input.
			if (offset >= data.length)
				return offset;
			if (readTag(data, offset) != 48)
				throw new SshException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
			certificate = new LoginPacket();
		}
		offset = certificate.decodeStep(data, offset);
		// The tag, lengths and completion state are copied from the chosen element.
		tag = certificate.tag;
		headerLength = certificate.headerLength;
		length = certificate.length;
		complete = certificate.complete;
		return offset;
	}
}
