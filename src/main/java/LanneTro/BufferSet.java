package LanneTro;

/**
 * Adds nothing to SessionBuffers: the set of four buffers that holds one curve point while the
 * Ed25519 and Ed448 code works on it.
 */
class BufferSet extends SessionBuffers {}
