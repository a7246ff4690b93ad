package LanneTro;

/**
 * The div formatter: the same as divide; everything comes from ShellChannelBase.
 */
public class DefaultShellChannel extends ShellChannelBase
{
}
