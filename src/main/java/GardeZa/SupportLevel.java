package GardeZa;

/**
 * How much of a query the data source can run itself: all of it, part of it, or none.
 */
public enum SupportLevel {
  Complete, None, Partial;
}
