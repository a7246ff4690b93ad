package LanneTro;

/**
 * A ByteSink whose output goes on to another sink, set with setSink.
 */
interface ChunkWriter extends ByteSink
{
  void setSink(ByteSink target);
}
