/*
 * Parses reply lines by their first character: '-' becomes a FunctionException, '+' a simple
 * string, ':' an integer, '$' a bulk string whose body is read from a ChunkedReceiver, and '*' an
 * array whose elements are read line by line and parsed recursively. Each parser runs checkError
 * first, so an error reply throws whatever type the caller expected.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.List;

class RedisReplyParser {
	protected static void checkError(String line) throws FunctionException {
		// An empty line makes charAt throw StringIndexOutOfBoundsException.
		char firstByte = line.charAt(0);
		if (firstByte == '-') {
			String errorMessage = line.substring(1, line.length());
			throw new FunctionException("RedisResponseHandler", errorMessage);
		}
	}

	static String parseSimpleString(String line) throws FunctionException {
		checkError(line);
		char firstByte = line.charAt(0);
		if (firstByte == '+') {
			return line.substring(1, line.length());
		}
		// Any reply of another type returns null.
		return null;
	}

	static int parseInteger(String line) throws FunctionException {
		checkError(line);
		char firstByte = line.charAt(0);
		if (firstByte == ':') {
			return StringUtil.parseInt(line.substring(1, line.length()), 0);
		}
		// A reply of another type gives 0, the same as ":0".
		return 0;
	}

	static String parseBulkString(String line, ChunkedReceiver reader) throws FunctionException {
		checkError(line);
		// The '$' prefix is not checked; a negative length such as "$-1" returns null.
		int length = StringUtil.parseInt(line.substring(1, line.length()), 0);
		if (length < 0) {
			return null;
		}
		return reader.readBytes(length);
	}

	static List<Object> parseArray(String line, ChunkedReceiver reader) throws FunctionException {
		checkError(line);
		char firstByte = line.charAt(0);
		if (firstByte != '*') {
			return null;
		}
		List<Object> result = new ArrayList<Object>();
		// A negative count such as "*-1" runs no iterations and yields an empty list.
		int length = StringUtil.parseInt(line.substring(1, line.length()), 0);
		for (int i = 0; i < length; i++) {
			String element = reader.readLine();
			// Inside arrays only '$', '*' and ':' are accepted, so '+' and '-' elements throw.
			firstByte = element.charAt(0);
			if (firstByte == '$') {
				result.add(parseBulkString(element, reader));
			} else if (firstByte == '*') {
				// A nested array reads its own element lines from the same reader before the outer
				// loop continues.
				result.add(parseArray(element, reader));
			} else if (firstByte == ':') {
				result.add(Integer.valueOf(parseInteger(element)));
			} else {
				throw new FunctionException("CoreException", "unknown field in array");
			}
		}
		return result;
	}
}
