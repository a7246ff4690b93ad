/*
 * Declares an empty subclass of FileCreationTime that adds no members of its own.
 */
package GardeZa;

public class AbstractValueBase extends FileCreationTime
{

}
