/*
 * An archive sink that also receives session reports and error codes with their messages.
 */
package GardeZa;

public interface ResultHandler2 extends ArchiveSink
{
	void reportSession(String sessionId, String username, String Database, String WebSite, int CommandType);
	void reportError(int code, String ErrorMessage);
}
