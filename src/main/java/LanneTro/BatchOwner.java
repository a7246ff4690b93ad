package LanneTro;

/**
 * Receives the key and value pairs an UpdateBatch queued, when the batch is flushed.
 */
interface BatchOwner
{
  void write(String key, String value);
}
