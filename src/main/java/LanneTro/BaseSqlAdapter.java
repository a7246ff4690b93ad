/*
 * Declares a package-private BaseAdapter subclass that adds no fields or methods of its own.
 */
package LanneTro;

class BaseSqlAdapter extends BaseAdapter {
}
