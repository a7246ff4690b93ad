package LanneTro;

/**
 * The split formatter: counts the tokens from the left, as lsplit does; everything comes from
 * SplitTokenFormatter.
 */
public class DefaultMessage extends SplitTokenFormatter
{
}
