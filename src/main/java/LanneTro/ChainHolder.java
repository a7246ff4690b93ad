package LanneTro;

/**
 * Holds key information with its certificate columns; issuer and extra fields are set after
 * construction.
 */
public final class ChainHolder {

	public final Column[] certificates;

	public final SqlStatement keyInfo;
	public RowBuffer issuer;

	public Column[] extraCertificates;
	public RowBuffer[] caCertificates;

	public ChainHolder(final SqlStatement keyInfo,
			final Column[] certificates) {
		this.keyInfo = keyInfo;
		this.certificates = certificates;
	}

}
