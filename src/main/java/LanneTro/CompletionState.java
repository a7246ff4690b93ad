/*
 * Lists three completion states: Complete, None and Partial.
 */
package LanneTro;

public enum CompletionState {
  Complete, None, Partial;
}
