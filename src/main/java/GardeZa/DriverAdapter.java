/*
 * Empty subclass that adds no members and takes all behaviour from IndexOfFunction.
 */
package GardeZa;

public class DriverAdapter extends IndexOfFunction { }
