package LanneTro;

/**
 * The schema metadata helpers under the name some callers use for them.
 */
public class ColumnFactory extends SchemaMetadata
{
}
