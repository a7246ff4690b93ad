/*
 * Carries up to six integer fields as a tagged payload inside a MessageFrame. serialize writes a
 * tag and value for each field not equal to -1, marks the frame as type 4 and lets the base class
 * frame it. parse lets the base class extract the payload, then reads pairs until the payload is
 * used up. A value of -1 means the field is absent, so a field holding -1 is never sent.
 */
package GardeZa;

class ProtoMessage extends MessageFrame {
  private int firstValue = -1;
  private int secondValue = -1;
  private int thirdValue = -1;
  private int fourthValue = -1;
  private int fifthValue = -1;
  private int sixthValue = -1;

  public int getFirstValue() {
    return firstValue;
  }

  public int getSecondValue() {
    return secondValue;
  }

  public int getThirdValue() {
    return thirdValue;
  }

  public int getFourthValue() {
    return fourthValue;
  }

  public int getFifthValue() {
    return fifthValue;
  }

  public int getSixthValue() {
    return sixthValue;
  }

  public void setThirdValue(int thirdValue) {
    this.thirdValue = thirdValue;
  }

  public void setFourthValue(int fourthValue) {
    this.fourthValue = fourthValue;
  }

  /**
   * The primary flag is bit 0 of the frame subtype.
   */
  public boolean isPrimaryFlagSet() {
    return (getSubtype() & 1) == 1;
  }

  /**
   * Sets bit 0 and keeps the other subtype bits.
   */
  public void setPrimaryFlag() {
    setSubtype(getSubtype() | 1);
  }

  @Override
  public byte[] serialize() {
    ByteStream bs = new ByteStream();
    if (firstValue != -1) {
      bs.writeTag(1);
      bs.writeInt(firstValue);
    }
    if (secondValue != -1) {
      bs.writeTag(2);
      bs.writeInt(secondValue);
    }
    if (thirdValue != -1) {
      bs.writeTag(3);
      bs.writeInt(thirdValue);
    }
    if (fourthValue != -1) {
      bs.writeTag(4);
      bs.writeInt(fourthValue);
    }
    if (fifthValue != -1) {
      bs.writeTag(5);
      bs.writeInt(fifthValue);
    }
    if (sixthValue != -1) {
      bs.writeTag(6);
      bs.writeInt(sixthValue);
    }
    // The type and payload must be set before super.serialize so the frame carries them.
    setType(4);
    setPayload(bs.toByteArray());
    return super.serialize();
  }

  @Override
  public void parse(byte[] src) {
    super.parse(src);
    ByteStream bs = new ByteStream(getPayload());
    // Unknown tags still consume one int so later fields stay aligned. Fields missing from the
    // payload keep their current values.
    while (bs.available() > 0) {
      switch(bs.readTag()) {
        case 1:
          firstValue = bs.readInt();
          break;
        case 2:
          secondValue = bs.readInt();
          break;
        case 3:
          thirdValue = bs.readInt();
          break;
        case 4:
          fourthValue = bs.readInt();
          break;
        case 5:
          fifthValue = bs.readInt();
          break;
        case 6:
          sixthValue = bs.readInt();
          break;
        default:
          // skip the value of an unknown field
          bs.readInt();
      }
    }
  }
}
