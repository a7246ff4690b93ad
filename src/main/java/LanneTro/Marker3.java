/*
 * Empty marker interface that declares no methods.
 */
package LanneTro;

public abstract interface Marker3
{
}
