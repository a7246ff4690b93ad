/*
 * Abstract SymmetricCipher subclass that declares no members of its own.
 */
package LanneTro;

public abstract class BaseSslHandler2 extends SymmetricCipher {
}
