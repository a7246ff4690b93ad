/*
 * A concrete BaseNode subtype that declares no members of its own.
 */
package LanneTro;

public class SimpleNode extends BaseNode {
}
