package GardeZa;

import java.util.Vector;

/**
 * This class represents WebSocket frame.
 *
 */
class WebSocketFrame extends LineConstants {
    // Data
    private int state = 0;
    /**
     * Parse state: 0 header byte, 1 length byte, 2 extended length, 3 mask key, 4 payload, 5
     * waiting on continuation frames, 6 finished.
     */
    private boolean fin = false;
    private boolean rsv1 = false;
    private boolean rsv2 = false;
    private boolean rsv3 = false;
    private int opcode = 0;
    private boolean masked = false;
    /**
     * Length of this frame's own payload only; continuation frames hold their own lengths.
     */
    private long payloadLength = 0;
    private byte[] maskKey = EMPTY_BYTES;
    private byte[] payload = EMPTY_BYTES;

    // Children
    private Vector children = new Vector();

    // Options
    private int draft = 13;

    /**
     * Creates new WebSocketFrame.
     */
    public WebSocketFrame() {
    }

    /**
     * Creates new WebSocketFrame.
     *
     * @param draft The draft version.
     * @param opcode The opcode.
     * @param masked True if frame is masked.
     * @param data The data.
     * @param offset The start offset in the data.
     * @param length The length.
     * @param fragmentSize The fragment size.
     */
    public WebSocketFrame(int draft, int opcode, boolean masked, byte[] data,
            int offset, int length, int fragmentSize) {
        this.draft = draft;
        this.opcode = opcode;

        // Legacy frames are not fragmented
        if (this.draft == 0) {
            // Legacy frames carry the whole message in one frame with no length, mask or
            // fragments.
            this.payload = StringUtil4.subArray(data, offset, length);
            return;
        }

        // 1st (main) frame
        int fragLength = (fragmentSize > 0) ? Math.min(length, fragmentSize) : length;
        this.payload = StringUtil4.subArray(data, offset, fragLength);
        this.payloadLength = fragLength;
        offset += fragLength;
        length -= fragLength;

        this.masked = masked;
        if (this.masked) {
            // A fresh 4-byte key is drawn per frame; each child frame draws its own in its
            // constructor.
            this.maskKey = CryptoFactory.randomBytes(4);
        }
        // Continuation frames (opcode 0) are built by the loop below and must not fragment again,
        // or recursion would nest children.
        if (this.opcode != 0x0) {
            // The first frame is final only when it took all the data.
            this.fin = (length <= 0);

            // 2nd (children) frames
            WebSocketFrame last = null;
            while (length > 0) {
                // For example 10 bytes with fragment size 4 give a first frame of 4, then children
                // of 4 and 2, and only the last child has fin set.
                fragLength = (fragmentSize > 0) ? Math.min(length, fragmentSize)
                        : length;

                last = new WebSocketFrame(this.draft, 0x0, this.masked, data,
                        offset, fragLength, fragmentSize);
                children.add(last);
                offset += fragLength;
                length -= fragLength;
            }
            if (last != null) {
                last.fin = true;
            }
        }
    }

    /**
     * Resets all data in the entry.
     */
    public void reset() {
        // Data
        state = 0;
        fin = false;
        rsv1 = false;
        rsv2 = false;
        rsv3 = false;
        opcode = 0;
        masked = false;
        payloadLength = 0;
        maskKey = EMPTY_BYTES;
        payload = EMPTY_BYTES;

        // Children
        children.clear();
    }

    /**
     * Clears the payload of this frame and, recursively, of its last child.
     */
    public void clearPayloads() {
        // Only the last child branch is cleared; earlier children keep their payloads.
        payload = EMPTY_BYTES;
        if (getChildCount() > 0) {
            getChild(getChildCount() - 1).clearPayloads();
        }
    }

    /**
     * Sets/resets the final flag.
     *
     * @param ffin True to set the flag, False to reset it.
     */
    public void setFinal(boolean ffin) {
        fin = ffin;
    }

    /**
     * @return True if the whole message with all its fragments is parsed.
     */
    public boolean isMessageComplete() {
        // A message counts as complete once this frame or its final continuation is finished.
        if (isFinished()) {
            // The current frame is finished
            return true;
        }
        // In state 5 a non-empty payload already counts as complete, so partial messages can be
        // handed on before the final fragment.
        if (state == 5) {
            // Check if we have some payload or children
            if (payload != null && payload.length > 0) {
                return true;
            }
            if (getChildCount() > 0) {
                return getChild(getChildCount() - 1).isMessageComplete();
            }
        }
        return false;
    }

    /**
     * @return True if the parsing of this frame is finished.
     */
    public boolean isFinished() {
        return (state == 6);
    }

    /**
     * @return The opcode.
     */
    public int getOpcode() {
        return opcode;
    }

    /**
     * @return The number of child frames.
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns the child frame specified.
     *
     * @param index The index of the child frame.
     *
     * @return The child frame.
     */
    public WebSocketFrame getChild(int index) {
        return (WebSocketFrame) children.get(index);
    }

    /**
     * @return All frame payload, including children frames.
     */
    public byte[] getAllPayload() {
        ByteArrayBuilder b = new ByteArrayBuilder();
        b.append(this.payload);
        for (int i = 0; i < children.size(); i++) {
            b.append(((WebSocketFrame) children.get(i)).getAllPayload());
        }
        return b.toByteArray();
    }

    /**
     * @return The last payload buffer received, including the last child
     * frame.
     */
    public byte[] getLastPayload() {
        ByteArrayBuilder b = new ByteArrayBuilder();
        b.append(this.payload);
        if (getChildCount() > 0) {
            // Takes the whole last child subtree, not just the child's own payload.
            b.append(getChild(getChildCount() - 1).getAllPayload());
        }
        return b.toByteArray();
    }

    /**
     * @return This frame in the legacy format.
     */
    private byte[] encodeCloseFrame() {
        // Close frame?
        if (opcode == 8) {
            // The legacy close marker is the two bytes 0xFF 0x00.
            return new byte[] {
                (byte) 0xFF, (byte) 0x00
            };
        } else {
            ByteArrayBuilder b = new ByteArrayBuilder();
            // Legacy data frames are wrapped as 0x00, payload, 0xFF.
            b.appendByte((byte) 0x00); // 00
            b.append(this.payload); // payload
            b.appendByte((byte) 0xFF); // FF
            return b.toByteArray();
        }
    }

    /**
     * @return This frame as binary data.
     */
    public byte[] toBytes() {
        // Legacy format?
        if (this.draft == 0) {
            return encodeCloseFrame();
        }

        // Build the frame bytes
        ByteArrayBuilder b = new ByteArrayBuilder();
        byte v = 0;

        // FIN
        if (fin) {
            v |= 0x80;
        }
        if (rsv1) {
            v |= 0x40;
        }
        if (rsv2) {
            v |= 0x20;
        }
        if (rsv3) {
            v |= 0x10;
        }

        // Only the low four bits of the opcode are kept.
        v |= (byte) (opcode & 0x0F);
        b.appendByte(v);

        // MASK
        byte[] payloadLengthBytes = null;
        v = 0;
        if (masked) {
            v |= 0x80;
        }

        // Lengths over 65535 use marker 127 and 8 bytes; lengths from 126 to 65535 use marker 126
        // and 2 bytes; smaller ones fit in 7 bits. For example 300 is written as 0x7E, 0x01, 0x2C.
        if (payloadLength > 65535) {
            // 8 bytes
            v |= (byte) (0x7F);
            payloadLengthBytes = new byte[8];
            writeLong(payloadLength, payloadLengthBytes, 0, 8);
        } else if (payloadLength >= 0x7E) {
            // 2 bytes
            v |= (byte) (0x7E);
            payloadLengthBytes = new byte[2];
            writeLong(payloadLength, payloadLengthBytes, 0, 2);
        } else {
            v |= (byte) (payloadLength & 0x7F);
        }
        b.appendByte(v);
        if (payloadLengthBytes != null) {
            b.append(payloadLengthBytes);
        }

        // Masking
        if (masked) {
            b.append(maskKey);

            // Masks the payload in place, so calling toBytes twice would unmask it again.
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) (payload[i] ^ maskKey[i % 4]);
            }
        }

        b.append(payload);

        return b.toByteArray();
    }

    /**
     * Parses a frame in the legacy format.
     *
     * @param data The packet data to parse.
     * @param offset The start offset.
     *
     * @return The new offset.
     */
    private int parseLegacy(byte[] data, int offset) {
        if (this.state == 0) {
            // Must have at least 1 byte
            if ((data.length - offset) < 1) {
                return offset;
            }
            byte b = data[offset++];
            // Legacy frames start with 0x00 for text, or 0xFF for a length-prefixed frame; any
            // other byte is rejected.
            fin = !testBit(b, 7);
            if (fin && b != 0 || !fin && b != (byte) 0xFF) {
                throw new ProtocolException(4003,
                        "Invalid data packet.");
            }
            opcode = 1;
            masked = false;
            this.state = fin ? 4 : 2;
        }
        if (this.state == 2) {
            // Must have at least 1 byte
            if ((data.length - offset) < 1) {
                return offset;
            }
            byte b = data[offset++];
            payloadLength = 0;
            if (b != 0) {
                int start = offset;
                do {
                    // Each byte adds 7 bits, and a set high bit means another byte follows. For
                    // example 0x81 0x00 gives 128.
                    payloadLength = payloadLength * 128 + (b & 0x7F);
                    if (payloadLength > Integer.MAX_VALUE) {
                        throw new ProtocolException(1009,
                                "Invalid payload length.");
                    }
                    if (!testBit(b, 7)) {
                        break;
                    }
                    // The length is decoded from a local cursor, so when data runs out the offset
                    // stays at the length byte, and the next call decodes it again from the start.
                    if (start >= data.length) {
                        return offset - 1; // Needs more data
                    }
                    b = data[start++];
                } while (true);
                offset = start;
            }
            this.state = 4;
        }

        // Receive the payload
        if (this.state == 4) {
            // Length-prefixed payload
            if (!fin) {
                if ((data.length - offset) < payloadLength) {
                    return offset; // Needs more data
                }

                payload = StringUtil4.subArray(data, offset,
                        (int) payloadLength);
                offset += payloadLength;

                this.state = 6; // Parsing finished
            } else {
                // Payload terminated by 0xFF
                ByteArrayBuilder b = new ByteArrayBuilder();
                // Keeps the bytes gathered in earlier calls, so a text frame may arrive in pieces.
                b.append(payload);

                while (offset < data.length && this.state == 4) {
                    if ((data[offset] & 0xFF) != 0xFF) {
                        b.appendByte(data[offset++]);
                    } else {
                        this.state = 6; // Parsing finished
                        ++offset;
                    }
                }

                payload = b.toByteArray();
                payloadLength = b.length();
            }
        }

        return offset;
    }

    /**
     * Parses the frame.
     *
     * @param data The data to parse the frame from.
     * @param offset The offset to start parsing.
     *
     * @return The new offset, or 0 if there is no data.
     */
    public int parseFrame(byte[] data, int offset) {
        // Null or empty input gives 0, not the offset passed in.
        if ((data == null || data.length <= 0)) {
            return 0;
        }

        // The legacy draft uses a different packet format
        if (draft == 0) {
            return parseLegacy(data, offset);
        }

        // Minimum 1 byte is required
        if (this.state == 0) {
            // Must have at least 1 byte
            if ((data.length - offset) < 1) {
                // Each state returns the current offset when bytes are short, so the caller can
                // call again later with more data from that offset.
                return offset;
            }

            byte b = data[offset++];
            fin = testBit(b, 7);
            rsv1 = testBit(b, 6);
            rsv2 = testBit(b, 5);
            rsv3 = testBit(b, 4);
            opcode = (b & 0x0F);
            this.state = 1;
        }

        // Minimum 1 byte is required
        if (this.state == 1) {
            // Must have at least 1 byte
            if ((data.length - offset) < 1) {
                return offset;
            }

            byte b = data[offset++];
            masked = testBit(b, 7);
            payloadLength = (b & 0x7F);
            this.state = 2;
        }
        if (this.state == 2) {
            if (payloadLength >= 0x7E) {
                int bytes;
                // A marker of 127 means a 64-bit length and 126 a 16-bit one.
                if (payloadLength >= 0x7F) {
                    bytes = 8;
                } else {
                    bytes = 2;
                }

                // Must have all bytes of the extended payload length
                if (bytes > (data.length - offset)) {
                    return offset;
                }

                payloadLength = readLong(data, offset, bytes);
                // The payload has to fit in a Java array.
                if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE) {
                    throw new ProtocolException(1009,
                            "Invalid payload length.");
                }
                offset += bytes;
            }
            if (masked) {
                this.state = 3;
            } else {
                this.state = 4;
            }
        }

        // Frame started - Masked (4 bytes) - Can be all or none
        if (this.state == 3) {
            // Must have at least 4 bytes for the mask key
            if ((data.length - offset) < 4) {
                return offset;
            }

            maskKey = StringUtil4.subArray(data, offset, 4);
            offset += 4;
            this.state = 4;
        }

        // Receive the payload
        if (this.state == 4) {
            // The payload is taken in one piece or not at all.
            if ((data.length - offset) < payloadLength) {
                return offset; // Needs more data
            }

            payload = StringUtil4.subArray(data, offset,
                    (int) payloadLength);
            offset += payloadLength;

            // Unmask data
            if (masked) {
                for (int i = 0; i < payload.length; i++) {
                    // XOR with the repeating 4-byte key both masks and unmasks.
                    payload[i] = (byte) (payload[i] ^ maskKey[i % 4]);
                }
            }

            // Check if this frame is final
            if (fin || opcode == 0) {
                this.state = 6; // Parsing finished
            } else {
                this.state = 5; // Parsing finished (more frames left)
            }
        }
        if (this.state == 5) {
            WebSocketFrame frame = null;

            // If there are any child frames, forward the bytes to it
            if (children.size() <= 0) {
                // Child frames use the default draft of 13.
                frame = new WebSocketFrame();
                children.add(frame);
            } else {
                frame = (WebSocketFrame) children.get(children.size() - 1);

                // If the last child frame is finished then needs to create
                // new child frame to handle the new incoming data
                if (frame.isFinished()) {
                    frame = new WebSocketFrame();
                    children.add(frame);
                }
            }

            // Forward bytes to child frame for parsing
            offset = frame.parseFrame(data, offset);
            // Parsing ends only when a child frame finished with fin set.
            if (frame.isFinished() && frame.fin) {
                this.state = 6; // Parsing finished
            }
        }

        return offset;
    }

    /**
     * Converts the close frame code to string.
     *
     * @param closeCode The close frame code to get the text for.
     *
     * @return The string description that has been generated.
     */
    public static String closeCodeText(int closeCode) {
        switch (closeCode) {
            case 1000:
                return "Normal Closure";

            case 1001:
                return "Going Away";

            case 1002:
                return "Protocol Error";

            case 1003:
                return "Unsupported Data";

            case 1005:
                return "No Status Received";

            case 1006:
                return "Abnormal Closure";

            case 1007:
                return "Invalid Frame Payload Data";

            case 1008:
                return "Policy Violation";

            case 1009:
                return "Message Too Big";

            case 1010:
                return "Mandatory Extension Missing";

            case 1011:
                return "Internal Server Error";

            case 1015:
                return "TLS Handshake Error";

            default:
                return "";
        }
    }

    /**
     * Creates a close frame with status code and close reason.
     *
     * @param draft The draft version.
     * @param closeCode The status close code.
     * @param reason The close reason.
     * @param masked Specifies if the frame data is masked.
     *
     * @return A WebSocketFrame that represents a close frame.
     */
    public static WebSocketFrame createClose(int draft, int closeCode,
            String reason, boolean masked) {
        ByteArrayBuilder b = new ByteArrayBuilder();
        byte[] closeCodeBytes = new byte[2];
        // The close code goes first as 2 big-endian bytes, then the reason.
        writeLong(closeCode, closeCodeBytes, 0, closeCodeBytes.length);
        b.append(closeCodeBytes);
        b.append(StringUtil4.stringToBytes(reason));
        return new WebSocketFrame(draft,
                8, // 8 = Close
                masked, // Masked
                b.toByteArray(), 0, b.length(), -1);
    }

    // Utilities
    /**
     * Encodes the 64-bits value onto the byte array specified.
     *
     * @param value The value to encode.
     * @param data Byte array to encode on.
     * @param offset Offset in byte array to start encoding.
     * @param length Length of the data to be encoded.
     *
     */
    public static void writeLong(long value, byte[] data, int offset,
            int length) {
        StringUtil4.putLong(value, data, offset, length);
    }

    /**
     * Decodes 64-bits value from the byte array specified.
     *
     * @param data Byte array.
     * @param offset Offset from which the encoded number begins.
     * @param length Length in bytes.
     *
     * @return The decoded 64-bits value.
     */
    public static long readLong(byte[] data, int offset, int length) {
        return StringUtil4.getLong(data, offset, length);
    }

    /**
     * Returns true if the bit is set.
     *
     * @param value The byte to get the bit value from.
     * @param index The bit index.
     *
     * @return True if the bit is set.
     */
    private static boolean testBit(byte value, int index) {
        return (value & (1 << index)) != 0;
    }

    /**
     * Compares the given byte range with its converted form.
     *
     * @param maskKey The bytes to check.
     * @param payloadOffset The offset of the range.
     * @param payloadLength The length of the range.
     *
     * @return True if both are equal.
     */
    public static boolean verifyMask(byte[] maskKey, int payloadOffset,
            int payloadLength) {
        // True only when the range survives a round trip from bytes to string and back.
        return ByteArrayBuilder.regionEquals(maskKey, payloadOffset,
                StringUtil4.stringToBytes(StringUtil4.bytesToString(maskKey, payloadOffset, payloadLength)),
                0, payloadLength);
    }
}
