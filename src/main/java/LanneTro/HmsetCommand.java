/*
 * A CountingRule built from the given values with its command type set to HMSET.
 */
package LanneTro;

class HmsetCommand extends CountingRule {
	public HmsetCommand(String val[]) {
		super(val);
		commandType = CommandType.HMSET;
	}
}
