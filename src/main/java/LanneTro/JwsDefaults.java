/*
 * Subclass of DirNameFormatter that declares no members of its own.
 */
package LanneTro;

public class JwsDefaults extends DirNameFormatter {
}
