/*
 * Adds no members to SignatureAlgorithm, so it behaves exactly like its superclass under another
 * type name.
 */
package GardeZa;

class StatementWrapper extends SignatureAlgorithm
{
}
