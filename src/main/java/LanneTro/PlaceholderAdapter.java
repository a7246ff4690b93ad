/*
 * Adds nothing to KeyAlgorithmParser; it gives that same behavior a class name of its own.
 */
package LanneTro;

class PlaceholderAdapter extends KeyAlgorithmParser {
}
