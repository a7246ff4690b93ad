/*
 * A concrete GroupBase with no members of its own, so all of its behavior is inherited.
 */
package GardeZa;

class DefaultGroup extends GroupBase
{
}
