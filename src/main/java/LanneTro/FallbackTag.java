/*
 * Extends RoundFunction without adding or overriding any members.
 */
package LanneTro;

public class FallbackTag extends RoundFunction
{

}
