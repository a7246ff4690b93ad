package GardeZa;

class SshEdKeyFactory extends EdDsaKey2 {

  /**
   * Deserialize an SSH-formatted EdDSA public key.
   * 
   * @param stream
   *            The packet buffer containing the SSH-formatted key data.
   */
  public SshEdKeyFactory(PacketBuffer stream, String instanceId) {
    // Defaults to key length 3, which reads an Ed25519 key.
    this(stream, 3,instanceId);
  }

  /**
   * Deserialize an SSH-formatted EdDSA public key.
   * 
   * @param keyLength
   *            The key length; 3 = Ed25519.
   * @param stream
   *            The packet buffer containing the SSH-formatted key data.
   */
  public SshEdKeyFactory(PacketBuffer stream, int keyLength,String instanceId) {
    // The key bytes are the next length-prefixed field of the stream.
    super(keyLength,stream.readLengthPrefixed(), null, "", instanceId);
  }

  /**
   * Serialize an EdDSA key in SSH format.
   * 
   * @param key
   *            The key.
   * @param stream
   *            The buffer to be written to.
   */
  public static void applyKeyType(SecurityParameters2 key, PacketBuffer stream) {
    // A null key or stream writes nothing.
    if (key == null || stream == null) {
      return;
    }

    // Key length 3 selects ssh-ed25519; any other value is written as ssh-ed448.
    String algName = key.keyLength == 3 ? "ssh-ed25519" : "ssh-ed448";

    // The name must come before the key bytes, matching the order read back by the constructor.
    stream.writeString(algName);
    stream.writeLengthPrefixed(key.sharedSecret);
  }
}
