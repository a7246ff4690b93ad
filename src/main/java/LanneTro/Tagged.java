/*
 * Declares no members, so a class implements it only to carry this type.
 */
package LanneTro;

public interface Tagged {
}
