/*
 * Abstract subtype of ConnectionBase that adds no members.
 */
package LanneTro;

public abstract class AbstractRequestBase extends ConnectionBase {}
