package GardeZa;

/**
 * A formatter or function that formats values with parameters and describes itself in an
 * rsb:info string. Implementations name these members differently: each name hands on to the
 * next one, so an implementation overrides one name of each member.
 */
public interface Formatter2
{
	/** The rsb:info description of this formatter. */
	default String getInfo() { return describe(); }
	default String describe() { return getDescription(); }
	default String getDescription() { return getHelp(); }
	default String getHelp() { return getDocumentation(); }
	default String getDocumentation() { return getXmlInfo(); }
	default String getXmlInfo() { return getHelpXml(); }
	default String getHelpXml() { return getDescriptor(); }
	default String getDescriptor() { return getSignature(); }
	default String getSignature() { return getInfo(); }

	/** Formats the attribute values with the formatter's parameters. */
	default String format(String[] values, String[] params) throws ApiException2 { return evaluate(values, params); }
	default String evaluate(String[] values, String[] params) throws ApiException2 { return execute(values, params); }
	default String execute(String[] values, String[] params) throws ApiException2 { return formatValues(values, params); }
	default String formatValues(String[] values, String[] params) throws ApiException2 { return formatAll(values, params); }
	default String formatAll(String[] values, String[] params) throws ApiException2 { return format(values, params); }

	/** Evaluates a function on its arguments. */
	default String evaluate(String[] args) throws ApiException2 { return invoke(args); }
	default String invoke(String[] args) throws ApiException2 { return apply(args); }
	default String apply(String[] args) throws ApiException2 { return format(args); }
	default String format(String[] args) throws ApiException2 { return evaluate(args); }
}
