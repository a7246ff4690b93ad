/*
 * Interface adding no members to ResultWriter2.
 */
package LanneTro;

public interface ExtendedFunctionSet extends ResultWriter2 {
}
