/*
 * Declares no members, so implementing it only marks a type.
 */
package LanneTro;

interface Marker
{
}
