/*
 * Receives notices and details keyed by action, and counts keyed by phase.
 */
package GardeZa;

public interface StatusReporter
{
	public void reportNotice(String action, String message);
	public void reportDetails(String action, String details1, String details2);
	public void reportCode(int count, String phase);
}
