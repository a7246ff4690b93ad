/*
 * Declares seven callbacks through which output, errors, results, status, properties, messages and
 * data blocks are emitted to an implementer.
 */
package LanneTro;

public interface SshClientApi {
    void emitOutput(int i, String s);
    void emitError(int stream, String s);
    void emitResult(String s, int i, String result);
    void emitStatus(int i, String s);
    void emitProperty(String s, String s1);
    void emitMessage(String s);
    void emitData(byte[] b, String commFlags, String owner, String group, String levelName, String fileName, boolean[]
     end);
}
