/*
 * Interface with no members of its own beyond StatusCallback3.
 */
package LanneTro;

public interface ReadableSource extends StatusCallback3 {

}
