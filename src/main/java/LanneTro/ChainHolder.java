/*
 * Holds a key entry and its certificates, both fixed at construction, plus issuer, extra and CA
 * certificate slots that can be set later.
 */
package LanneTro;

public final class ChainHolder {

	public final ColumnInfo2[] certificates;

	public final SqlStatement keyInfo;
	public RowBuffer issuer;

	public ColumnInfo2[] extraCertificates;
	public RowBuffer[] caCertificates;

	public ChainHolder(final SqlStatement keyInfo,
			final ColumnInfo2[] certificates) {
		this.keyInfo = keyInfo;
		this.certificates = certificates;
	}

}
