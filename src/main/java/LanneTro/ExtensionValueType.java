package LanneTro;

/**
 * The filesize formatter: the same as getfilesize; everything comes from FileSizeFunction.
 */
public class ExtensionValueType extends FileSizeFunction
{
}
