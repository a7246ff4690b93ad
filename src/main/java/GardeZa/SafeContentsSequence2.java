/*
 * Encodes a sequence of ContentInfoReader children into a single tagged packet. Each child is
 * encoded into a shared buffer, which is then tagged and appended to the output.
 */
package GardeZa;

class SafeContentsSequence2 extends DecoderChain {
  public SafeContentsSequence2() {
    this.expectedTag = 48;
  }

  @Override
  public void encodeTo(BerCodec output) throws ApiException {
    BerCodec content = new BerCodec();

    for(int index = 0; index < this.children.size(); ++index) {
      // Every child must be a ContentInfoReader, or encoding stops with error 222.
      if (!(this.children.get(index) instanceof ContentInfoReader)) {
        throw new ApiException(222, "Type validation error in SafeContents.");
      }

      ((ContentInfoReader)this.children.get(index)).encodeTo(content);
    }

    // The tag is set only after all children are written into the buffer.
    content.setIdentifier(this.expectedTag);
    output.appendPacket(content.buildPacket());
  }

  @Override
  protected GeneralNameValue createChild() {
    return new ContentInfoReader();
  }
}
