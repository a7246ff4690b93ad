/*
 * Accepts row bytes plus entry, category and digest, with either two ints or a flag.
 */
package LanneTro;

public interface RowWriter {
	public void writeRow(byte[] row, String entry, String category, String digest, int r1, int r2);
	public void writeRowFlag(byte[] row, String entry, String category, String digest, boolean retract);
}
