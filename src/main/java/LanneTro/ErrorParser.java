package LanneTro;

import java.util.Vector;

/**
 * Builds the message of a failed request from the response body. The body is read as JSON or as
 * XML, as the configured encoding or the response Content-Type names; the first value found at the
 * error code paths and the first at the error message paths make up "code:message". A retry rule
 * (path in its right side, value in its left) whose path holds its value, equal or contained with
 * the CONTAINS operator, is thrown instead, as a ComparisonError carrying the rule's details.
 */
class ErrorParser
{
	static String parse(String body, String encoding, String defaultCode, String errorMessage,
			Vector<String> messagePaths, Vector<String> codePaths, Vector<ComparisonError> retryRules)
			throws ComparisonError
	{
		String kind = (encoding == null) ? "" : encoding.toLowerCase();
		boolean json = kind.indexOf("json") >= 0;
		if ((body == null) || (body.length() == 0) || (!json && (kind.indexOf("xml") < 0)))
		{
			return errorMessage;
		}

		WriterEngine jsonParser = null;
		XmlNode3 xmlParser = null;
		try
		{
			if (json)
			{
				jsonParser = new WriterEngine(null, new Object());
				jsonParser.setFlushOnEnd(true);
				jsonParser.feedInput(body);
			}
			else
			{
				xmlParser = new XmlNode3(null, new Object());
				xmlParser.setBuildDom(true);
				xmlParser.parse(body);
				xmlParser.finishParse();
			}
		}
		catch (Exception e)
		{
			// A body that is not what its type says gives no details; the message stays as it was.
			return errorMessage;
		}

		String code = firstValue(jsonParser, xmlParser, codePaths);
		String message = firstValue(jsonParser, xmlParser, messagePaths);

		if (retryRules != null)
		{
			for (ComparisonError rule : retryRules)
			{
				String value = valueAt(jsonParser, xmlParser, rule.getRight());
				if (value == null)
				{
					continue;
				}
				boolean matches = "CONTAINS".equalsIgnoreCase(rule.getOperator()) ? value.contains(rule.getLeft())
						: value.equals(rule.getLeft());
				if (matches)
				{
					ComparisonError retry = new ComparisonError((code != null) ? code : defaultCode,
							(message != null) ? message : errorMessage);
					retry.copyFrom(rule);
					throw retry;
				}
			}
		}

		if (message == null)
		{
			return errorMessage;
		}
		return (code != null) ? code + ":" + message : message;
	}

	private static String firstValue(WriterEngine jsonParser, XmlNode3 xmlParser, Vector<String> paths)
	{
		if (paths != null)
		{
			for (String path : paths)
			{
				String value = valueAt(jsonParser, xmlParser, path);
				if (value != null)
				{
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * The text at the path, or null where the path is missing or empty. A JSON null counts as
	 * missing.
	 */
	private static String valueAt(WriterEngine jsonParser, XmlNode3 xmlParser, String path)
	{
		String text;
		if (jsonParser != null)
		{
			// matchesFilter: the path leads to a node; setXpathNotation makes it the current node,
			// getErrorMessage gives its text and getStackDepth its type (5 is null).
			if (!jsonParser.matchesFilter(path))
			{
				return null;
			}
			jsonParser.setXpathNotation(path);
			if (jsonParser.getStackDepth() == 5)
			{
				return null;
			}
			text = jsonParser.getErrorMessage();
		}
		else
		{
			if (!xmlParser.hasXPath(path))
			{
				return null;
			}
			xmlParser.setXPath(path);
			// getNodePath gives the text collected for the current node.
			text = xmlParser.getNodePath();
		}
		return (text.length() == 0) ? null : text;
	}
}
