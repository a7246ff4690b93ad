package GardeZa;

/**
 * The split formatter: counts the tokens from the left, as lsplit does; everything comes from LeftSplitFormatter.
 */
public class SplitFormatter extends LeftSplitFormatter
{
}
