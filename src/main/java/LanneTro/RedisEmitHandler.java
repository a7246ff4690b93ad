/*
 * Declares twelve emit callbacks that hand over names, values, counts, codes, string lists and
 * flagged entries as strings, ints and a boolean, with no base interface.
 */
package LanneTro;

public interface RedisEmitHandler{
	void emitKey(String name);

	void emitValue(String value);
	void emitEntry(String name, String pass, String port, boolean gather);
	void emitCount(String count);
	void emitCode(int code, String description);
	void emitList(String caption, String[] info);
	void emitName(String name);
	void emitLabel(String label);
	void emitTag(String tag);
	void emitPair(String index, String param);
	void emitFlagged(String index, String listNumber, String param, boolean onUnlink);
	void emitField(String title, String author);

}
