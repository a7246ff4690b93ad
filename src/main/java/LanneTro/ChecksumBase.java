package LanneTro;

/**
 * Base type of the checksum adapters; it declares no members of its own.
 */
abstract class ChecksumBase
{
}
