/*
 * Adds no members to CodeMessageListener, so implementing it means implementing that interface's
 * methods.
 */
package GardeZa;

public interface ResultSetSource extends CodeMessageListener {

}
