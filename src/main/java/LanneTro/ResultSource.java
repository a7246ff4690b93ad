/*
 * Extends ConnectionProperties2 with an SqlStatement source, count, index and options, plus load
 * and execute operations that may throw any Exception.
 */
package LanneTro;

public interface ResultSource extends ConnectionProperties2 
{
	public SqlStatement getSource();
	public int getCount();
	public int getIndex();
	public ParameterList getOptions();
	public void load(SqlStatement clause) throws Exception;
	public Connection3 execute(ClassTag script) throws Exception;
}
