package GardeZa;

/**
 * Listener contract for reporting errors, warnings, info and debug lines, detailed diagnostics,
 * locations and binary data, with flushReport to push out whatever an implementation holds.
 */
public interface ReportSink extends java.util.EventListener
{
	void reportError(String fullyQualifiedCode, int level, String text);
	
	void reportWarning(int severity, String text);
	
    void reportInfo(int line,String text);
    
    void flushReport();
	
	void reportDebug(int line, String text);
	
	void reportDetails(String file, String unit, String fullyQualifiedCode, String text, int code, int severity, int line, String functionName, int[] subFunctionPath);
	
	void reportLocation(String name, int line, int track, String functionName);
	
	void reportBinary(int modelId,byte[] b, int off, int len, String unit, String status, int line);
}
