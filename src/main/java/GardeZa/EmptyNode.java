package GardeZa;

/**
 * Adds nothing to FileExtension; it is only a distinct type.
 */
public class EmptyNode extends FileExtension 
{
	public EmptyNode()
	{
	}
}
