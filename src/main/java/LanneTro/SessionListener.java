/*
 * Callbacks for messages, status and code values, text, warnings, info, progress amounts, and
 * prompts carrying an authentication id, instruction and tips.
 */
package LanneTro;

public interface SessionListener
{
	void onMessage(String message, int code, String detail);

	void onStatus(int status);

	void onCodeMessage(int code, String message);

	void onText(String text);

	void onWarning(int code, String message);

	void onPrompt(byte authenticationId[], String instruction, String prompt, String tips, boolean tipsAllowed[]);

	void onInfo(String info);

	void onCode(int code);

	void onProgress(int code, long amount, int total);
}
