package LanneTro;

/**
 * What a record reader hands the rows it parses to (ResultBuffer collects them for
 * DataSourceLoader).
 */
interface RecordConsumer2
{
}
