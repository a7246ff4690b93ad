/*
 * Declares no members of its own; everything comes from DhParameters.
 */
package GardeZa;

class Placeholder extends DhParameters
{
}
