/*
 * Abstract base that adds no members to ElementBase2.
 */
package GardeZa;

public abstract class AbstractBlock extends ElementBase2 {
}
