/*
 * A sequence with tag 48 whose children are created as SafeBagCodec. Encoding writes each child
 * into a nested encoder, then tags that encoder and emits its bytes.
 */
package LanneTro;

class SafeContentsSet extends TlvSequence {

  public SafeContentsSet() {
    expectedTag = 48;
  }

  @Override
  public void encodeTo(DerEncoder encoder) throws SshException {
    DerEncoder contents = new DerEncoder();
    for (int i = 0; i < children.size(); i++) {
      // A child of any other type stops encoding with error 222.
      if (!(children.get(i) instanceof SafeBagCodec)) {
        throw new SshException(222, "Type validation error in SafeContents.");
      }
      ((SafeBagCodec)(children.get(i))).encodeTo(contents);
    }
    contents.setTag(expectedTag);
    encoder.writeRawBytes(contents.buildEncoded());
  }

  @Override
  protected AbstractEncoder createChild() { return new SafeBagCodec(); }

}
