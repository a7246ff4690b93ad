/*
 * Marker interface adding nothing to ResultHandler3.
 */
package LanneTro;

public interface ReadableItem extends ResultHandler3 {}
