/*
 * Declares no members; all behavior is inherited from MatchFormatter.
 */
package GardeZa;

public class ConnectionOptions
    extends MatchFormatter
{
}
