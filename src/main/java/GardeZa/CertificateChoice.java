package GardeZa;

/**
 *
 * Implements a CMS API choices element type where more than one kind of object
 * is permitted. The definitions for this class are not sequential.
 * 
 * <pre>
 *     CertificateChoices ::= CHOICE 
 *     	{
 *     		certificate an X509Certificate,
 *     		extendedCertificate [0] IMPLICIT ExtendedCertificate -- Obsolete
 *     	}
 *     
 *  </pre>
 */
class CertificateChoice extends BaseStreamHandler {
	private boolean decoded = false;

	/**
	 * Initializes a new instance of the CertificateChoice class.
	 */
	public CertificateChoice() {
	}

	/**
	 * When both choices are set, only the certificate is encoded.
	 */
	@Override
	public void encodeTo(BerCodec encoder) throws ApiException {
		if ((this.certificate == null) && (this.extendedCertificate == null))
			throw new ApiException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");

		if (this.certificate != null)
			certificate.encodeTo(encoder);

		else if (this.extendedCertificate != null)
			extendedCertificate.encodeTo(encoder);
	}

	/**
	 * Decoding can be resumed. The kind of choice is fixed by the first byte only once, and later
	 * calls continue with the same child and copy its lengths and completion.
	 */
	@Override
	public int decodeAt(byte[] data, int dataSize) {
		if (this.done)
			return dataSize;

		if (!this.decoded) {
			this.certificate = null;
			this.extendedCertificate = null;

			// Returns without progress when there is no byte left to inspect.
			if (dataSize >= data.length)
				return dataSize;

			// 160 is a context tag [0] and 48 is a SEQUENCE.
			if (unsignedByteAt(data, dataSize) == 160) {
				this.extendedCertificate = new GeneralNameValue();
				this.extendedCertificate.setExpectedTag(160);
				this.decoded = true;
			} else if (unsignedByteAt(data, dataSize) == 48) {
				this.certificate = new Sequence();
				this.decoded = true;
			} else
				throw new ApiException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
		}

		if (this.extendedCertificate != null) {
			dataSize = this.extendedCertificate.decodeAt(data, dataSize);
			this.headerLength = extendedCertificate.headerLength;
			this.length = extendedCertificate.length;
			this.done = extendedCertificate.done;
		} else if (this.certificate != null) {
			dataSize = this.certificate.decodeAt(data, dataSize);
			this.headerLength = certificate.headerLength;
			this.length = certificate.length;
			this.done = certificate.done;
		}

		return dataSize;
	}

	/**
	 * The certificate property gets/sets value associated with the certificate.
	 */
	Sequence certificate = null;

	/**
	 * The extendedCertificate property gets/sets value associated with the
	 * extended certificate.
	 */
	GeneralNameValue extendedCertificate = null;
}
