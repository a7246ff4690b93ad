/*
 * Extends ResultSink2 without declaring any member of its own.
 */
package LanneTro;

public interface ExtendedResultSink extends ResultSink2 {

}
