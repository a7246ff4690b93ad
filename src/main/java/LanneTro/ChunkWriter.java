package LanneTro;

/**
 * Marker interface; it adds nothing to ByteSink.
 */
interface ChunkWriter extends ByteSink
{
}
