package LanneTro;

/**
 * Base type of the key generators that the crypto providers create; BaseCommand builds on it.
 */
public abstract class CipherKeyHolder {
}
