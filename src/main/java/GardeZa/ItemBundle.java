package GardeZa;

/**
 * A named bundle of a request's items (its input, result or metadata), under the name the
 * operations use; RsbItem holds the items.
 */
public class ItemBundle extends RsbItem {
    public ItemBundle(String name) {
        super(name);
    }
}
