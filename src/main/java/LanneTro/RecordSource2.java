/*
 * A marker interface that adds no members to StatusCallback3.
 */
package LanneTro;

public interface RecordSource2 extends StatusCallback3 {
}
