package LanneTro;

/**
 * An archive component that takes the bytes an encoder produces.
 */
interface ArchiveComponent {
  void writeBytes(byte[] bytes, int offset, int length);
}
