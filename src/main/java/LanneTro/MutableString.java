package LanneTro;

/**
 * Text that is cut down in place while it is parsed, such as a distinguished name.
 */
public class MutableString extends TextBuffer3
{
	public int assign(TextBuffer3 source) { return copyFrom(source); }
}
