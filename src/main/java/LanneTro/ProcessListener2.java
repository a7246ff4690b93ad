/*
 * Callback interface through which a process reports its start, finish, result codes, values, raw
 * hex data and close.
 */
package LanneTro;

public interface ProcessListener2 {

	void onBegin(final String maskedParams);

	void onFinish(final String status);

	void onResult(final int code, final String message);

	void onValue(final String rawValues);

	void onRawData(final String hexData);

	void onClose(final String summary);
}
