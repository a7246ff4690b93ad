/*
 * Joins ProgressListener4 and BlobHandler into one type that adds no members.
 */
package GardeZa;

public interface CombinedHandler extends ProgressListener4,  BlobHandler{

}
