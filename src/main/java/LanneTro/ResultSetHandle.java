/*
 * Wraps a CursorBase and forwards calls to it. getPosition and setPosition go through the
 * CryptoUtils3 prime-bit accessors and rethrow CryptoException2 as PgpException. The other methods
 * cast the cursor to DsaSigner, so they need a DsaSigner cursor or the cast throws
 * ClassCastException.
 */
package LanneTro;

class ResultSetHandle {
	
	private CursorBase cursor = null;
	private int position;
	
	ResultSetHandle(CursorBase cursor, int position){
		this.cursor = cursor;
		this.position = position;
	}
	
	public int getPosition() {
		try {
			// The position field is not read here; the value always comes from the cursor.
			return CryptoUtils3.getPrimeBits(cursor);
		} catch  (CryptoException2 ce) {
			throw new PgpException(ce);
		}
	}
	
	public void setPosition(int position) {
		try {
			CryptoUtils3.setPrimeBits(cursor, position);
			// The field is updated only after the cursor accepts the value, so a failed set leaves
			// it unchanged.
			this.position = position;
		} catch (CryptoException2 ce){
			throw new PgpException(ce);
		}
	}
	
	public void close() {
		((DsaSigner) cursor).reset();
	}
	
	public void importParameters(DsaKey3 key) throws CryptoException2 {
		((DsaSigner) cursor).importParameters(key);
	}
	
	public DsaKey3 getCredentials(boolean includePrivate) throws CryptoException2{ 
		// Public parameters are included by default.
		return getCredentials(includePrivate, true);
	}
	
	public DsaKey3 getCredentials(boolean includePrivate, boolean includePublic) throws CryptoException2 {
		return ((DsaSigner) cursor).exportParametersGenerating(includePrivate, includePublic);
	}
	
	public byte[] sign(byte[] dataToSign, String parameters, int SignatureFormat) throws CryptoException2 {
		((DsaSigner) cursor).setSignatureFormat(SignatureFormat);
		return ((DsaSigner) cursor).signWithAlgorithm(dataToSign, parameters);
	}
	
	public boolean verify(byte[] dataToSign, String parameters, byte[] signature) throws CryptoException2 {
		return ((DsaSigner) cursor).verifyWithAlgorithm(dataToSign, parameters, signature);
	}

}
