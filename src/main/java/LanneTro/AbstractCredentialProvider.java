package LanneTro;

/**
 * A public key algorithm that gives out its key material: CursorBase under the name its
 * signers extend.
 */
public abstract class AbstractCredentialProvider extends CursorBase
{
	/** The key material, with the private part when privateMaterial is true. */
	public abstract Object getCredentials(boolean privateMaterial) throws CryptoException2;
}
