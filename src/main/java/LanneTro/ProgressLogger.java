/*
 * Callback interface for reporting messages, codes, warnings and details, some with a symbol and
 * level.
 */
package LanneTro;

public interface ProgressLogger {

	void report(String symbol, String message, int level);

	void reportCode(int code, String message);

	void reportWarning(String warningSymbol, String message, int level);

	void reportMessage(String msgSymbol, String desc);

	void reportDetail(String symbol, String desc);
}
