package LanneTro;

/**
 * Holds key information with its certificate columns; issuer and extra fields are set after
 * construction.
 */
public final class ChainHolder {

	public final Column[] certificates;

	public final Query keyInfo;
	public RowBuffer issuer;

	public Column[] extraCertificates;
	public RowBuffer[] caCertificates;

	public ChainHolder(final Query keyInfo,
			final Column[] certificates) {
		this.keyInfo = keyInfo;
		this.certificates = certificates;
	}

}
