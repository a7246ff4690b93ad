package LanneTro;

/**
 * Adds nothing; everything comes from EncryptorBase.
 */
public class DefaultEncryptor extends EncryptorBase
{
}
