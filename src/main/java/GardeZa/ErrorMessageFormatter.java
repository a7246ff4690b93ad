package GardeZa;

import java.util.Vector;

/**
 * Builds the message of a failed request from the response body. The body is read as JSON or as
 * XML, as the configured encoding or the response Content-Type names; the first value found at the
 * error code paths and the first at the error message paths make up "code:message". A retry rule
 * whose path holds its value (equal, or contained with the CONTAINS operator) is thrown instead,
 * as a ConditionException that carries the rule's retry limit and wait time.
 */
class ErrorMessageFormatter
{
	static String format(String body, String encoding, String defaultCode, String errorMessage,
			Vector<String> messagePaths, Vector<String> codePaths, Vector<ConditionException> retryRules)
			throws ConditionException
	{
		String kind = (encoding == null) ? "" : encoding.toLowerCase();
		boolean json = kind.indexOf("json") >= 0;
		if ((body == null) || (body.length() == 0) || (!json && (kind.indexOf("xml") < 0)))
		{
			return errorMessage;
		}

		JsonReader jsonParser = null;
		XmlDocument2 xmlParser = null;
		try
		{
			if (json)
			{
				jsonParser = new JsonReader();
				jsonParser.parse(body);
			}
			else
			{
				xmlParser = new XmlDocument2(null, new Object());
				xmlParser.parse(body);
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
			for (ConditionException rule : retryRules)
			{
				String value = valueAt(jsonParser, xmlParser, rule.getValue());
				if (value == null)
				{
					continue;
				}
				boolean matches = "CONTAINS".equalsIgnoreCase(rule.getOperator()) ? value.contains(rule.getElement())
						: value.equals(rule.getElement());
				if (matches)
				{
					ConditionException retry = new ConditionException((code != null) ? code : defaultCode,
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

	private static String firstValue(JsonReader jsonParser, XmlDocument2 xmlParser, Vector<String> paths)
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
	 * The text at the path, or null where the path is missing or empty. JSON strings lose their
	 * quotes, and a JSON null counts as missing.
	 */
	private static String valueAt(JsonReader jsonParser, XmlDocument2 xmlParser, String path)
	{
		String text;
		if (jsonParser != null)
		{
			if (!jsonParser.hasXPath(path))
			{
				return null;
			}
			jsonParser.setXPath(path);
			text = jsonParser.getText();
			if ("null".equals(text))
			{
				return null;
			}
			if ((text.length() >= 2) && text.startsWith("\"") && text.endsWith("\""))
			{
				text = text.substring(1, text.length() - 1);
			}
		}
		else
		{
			if (!xmlParser.hasXPath(path))
			{
				return null;
			}
			xmlParser.setXPath(path);
			text = xmlParser.getText();
		}
		return (text.length() == 0) ? null : text;
	}
}
