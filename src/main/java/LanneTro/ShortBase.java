package LanneTro;

/**
 * Base of the small holders of short values (ShortFlags); it adds no members of its own.
 */
public abstract class ShortBase {
}
