/*
 * Formatter that applies a Java regular expression to an attribute value and returns one match,
 * picked by index, or a group of it. describe returns the markup that documents the parameters.
 * format reads the pattern, index, option and group from params, compiles the pattern, scans the
 * value and hands the chosen match to extractGroup.
 */
package LanneTro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFunction extends AttributeFormatter implements FunctionDescriptor {
	@Override
	public String describe() {
		String info;
		info = "";
		info += "<rsb:info title='[rss:attr | " + StringUtil.nameOf(this)
				+ "(pattern[, index][, option])]' "
				+ "desc='Searches the string represented by the attribute value for an occurrence of the regular expression supplied in the pattern parameter.'>"
				+ "<ns prefix=String         name=http://www.vendor.example/formatters/string />"
				+ "<input name='pattern' desc='The regular expression pattern to match.' required='true' />"
				+ "<input name='index'   desc='The optional numbered index of the match to return. The default is 0.' default='0'/>"
				+ "<input name='option'  desc='The optional comma-separated list of regular expression options. "
				+ "Some of the commonly used options are IgnoreCase, Multiline, Singleline, and IgnorePatternWhitespace.' default='' />"
				+ "<input name='group'   desc='The named group of the match to return.  Only valid if a name is provided in the regex.  "
				+ "Setting this value to \\'all\\' will return a comma-seperated list of all group matches in the specified index.' />"
				+ "<output                     desc='The result of the regular expression match.'/>" + "</rsb:info>";

		return info;
	}

	@Override
	public String format(String value, String[] params) throws FunctionException {
		if (params.length < 1) {
			throw new FunctionException(StringUtil.nameOf(this),
					"You must set at least one parameter.");
		}

		// An empty value is returned unchanged and an empty pattern gives an empty string, both
		// before any compilation.
		if (StringUtil.isEmpty(value)) {
			return value;
		}

		if (StringUtil.isEmpty(params[0])) {
			return "";
		}

		// -1 marks an absent index and selects the first match; a given index counts matches from
		// 0 and is parsed by StringUtil.toInt with 0 as its default.
		int index = -1;
		if (params.length > 1)
			index = StringUtil.toInt(params[1], 0);
		int flags = 0;
		if (params.length > 2) {
			// Options are found by substring in the lowered text, so "IgnoreCase,Multiline" sets
			// both CASE_INSENSITIVE and MULTILINE; IgnorePatternWhitespace maps to COMMENTS.
			String options = params[2].toLowerCase();
			// Singleline maps to DOTALL
			if (options.indexOf("singleline") >= 0)
				flags |= Pattern.DOTALL;
			if (options.indexOf("multiline") >= 0)
				flags |= Pattern.MULTILINE;
			if (options.indexOf("ignorecase") >= 0)
				flags |= Pattern.CASE_INSENSITIVE;
			if (options.indexOf("ignorepatternwhitespace") >= 0)
				flags |= Pattern.COMMENTS;
		}
		String group = null;
		if (params.length > 3) {
			group = params[3];
		}

		Pattern pattern = flags == 0 ? Pattern.compile(params[0]) : Pattern.compile(params[0], flags);

		Matcher matcher = pattern.matcher(value);

		if (index < 0) {
			return matcher.find() ? extractGroup(matcher, group) : "";
		} else {
			// Walks matches until the count reaches index. With value "a1b22c333", pattern \d+ and
			// index 1 the result is "22"; an index past the last match gives an empty string.
			int count = 0;
			while (matcher.find()) {
				if (count == index) {
					return extractGroup(matcher, group);
				}
				count++;
			}

		}
		return "";
	}

	private String extractGroup(Matcher matcher, String group) throws FunctionException {
		// An empty group returns the whole match. "all" returns groups 0 to groupCount joined by
		// commas, so (\w)(\d) on "a1" gives "a1,a,1", and StringBuilder writes "null" for a group
		// that did not take part. A numeric group returns that group, and any other name throws
		// FunctionException.
		if (StringUtil.isEmpty(group))
			return matcher.group();
		else if (StringUtil.equalsIgnoreCase(group, "all")) {
			int groupCount = matcher.groupCount() + 1;
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < groupCount; i++) {
				builder.append(matcher.group(i));
				if (i < groupCount - 1) {
					builder.append(',');
				}
			}
			return builder.toString();
		} else {
			if (StringUtil.isNumeric(group)) {
				return matcher.group(StringUtil.toInt(group, 0));
			} else {
				throw new FunctionException(StringUtil.nameOf(this),
						"Do not support named group on this platform.");
			}
		}
	}
}
