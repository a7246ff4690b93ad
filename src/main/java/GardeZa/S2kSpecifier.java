/*
 * Holds a string-to-key specifier (type, hash id, salt and count) and turns a passphrase into key
 * bytes. A new instance defaults to the iterated and salted type with hash id 2, count 96 and 8
 * random salt bytes. parse and write use the same layout: a type byte, a hash byte, 8 salt bytes
 * from type 1 upward, and a count byte only for type 3.
 */
package GardeZa;

public class S2kSpecifier extends MimeBodyBase {

    // 0 = simple, 1 = salted, 3 = iterated and salted
    private int s2kType;
    private int hashAlgorithm;
    private int count;
    private ByteBuffer2 salt = new ByteBuffer2();
    private ByteBuffer2 text = new ByteBuffer2();

    public S2kSpecifier() {
        s2kType = 3;
        hashAlgorithm = 2;
        count = 96;
        salt.clear();
        ArmorUtil.randomBytes(salt, 8);
    }

    public int parse(byte[] data, int pos) throws CodedException2 {
        if(data == null || data.length <= pos) throw new CodedException2(105, ArmorUtil.errorMessage(105));
        // len counts the bytes consumed: 2 for type 0, 10 for type 1 and 11 for type 3. The type
        // byte is masked to 0..255, so the hash byte is always read.
        int len = 1;
        s2kType = data[pos++] & 0xFF;
        if(s2kType >= 0){
            len++;
            hashAlgorithm = (int) data[pos++] & 0xFF;
        }
        if(s2kType >= 1){
            len += 8;
            salt.setBytes(ByteArrays3.slice(data, pos, 8), 8);
            pos += 8;
        }
        if(s2kType == 3){
            len++;
            count = data[pos] & 0xFF;
        }
        return len;
    }

    public void write(ByteBuffer2 os) throws CodedException2 {
        os.writeByte((byte) (s2kType & 0xFF));
        if(s2kType >= 0){
            os.writeByte((byte) (hashAlgorithm & 0xFF));
        }
        if(s2kType >= 1){
            os.writeBytes(salt.toByteArray(), salt.size());
        }
        if(s2kType == 3){
            os.writeByte((byte) (count & 0xFF));
        }
    }

    public void generateKey(ByteBuffer2 output, String passphrase, int keySizeInBits) throws CryptoException {
        ByteBuffer2 temp = new ByteBuffer2();
        if(s2kType >= 1){
            temp.writeBuffer(salt);
        }
        ArmorUtil.writeString(temp, passphrase);
        ByteBuffer2 kb = new ByteBuffer2();
        HashAlgorithm hash;
        // Each round hashes i zero bytes before the data and appends one digest, until kb holds
        // enough bits; with a 20-byte digest, a 256-bit key takes two rounds.
        for(int i = 0; kb.size() * 8 < keySizeInBits; i++){
            byte[] prefix = new byte[i];
            hash = ArmorUtil.digestFor(hashAlgorithm);
            ArmorUtil.update(hash, prefix, prefix.length);
            ArmorUtil.update(hash, temp.toByteArray(), temp.size());
            if(s2kType == 3){
                // The count byte expands to the total number of bytes to hash. For 96 that is (16
                // + 0) << (6 + 6) = 65536, minus the salt and passphrase already hashed once; the
                // loop repeats them and cuts the last copy short.
                int bytes = ((16 + (count & 15)) << ((count >> 4) + 6)) - temp.size();
                while(bytes > 0){
                    ArmorUtil.updateRange(hash, temp.toByteArray(), 0, temp.size() > bytes ? bytes : temp.size());
                    bytes -= temp.size();
                }
            }
            ArmorUtil.update(hash, new byte[0], 0);
            ArmorUtil.finish(hash, kb);
        }
        // Only the needed bytes are written, so 128 bits gives 16 bytes and 129 bits gives 17.
        output.writeBytes(kb.toByteArray(), (keySizeInBits + 7) / 8);
    }

    @Override
    public String toString() {
        text.clear();
        text.appendLabel("Type: ");
        if(s2kType == 0){
            text.append("Simple S2K");
        } else if(s2kType == 1){
            text.append("Salted S2K");
        } else if(s2kType == 3){
            text.append("Iterated and Salted S2K");
        } else {
            return "Unknown S2K!!!";
        }
        if(s2kType >= 0){
            text.append(", Hash: ");
            text.append(ArmorUtil.hashName(hashAlgorithm));

        }
        if(s2kType >= 1){
            text.append(", Salt: ");
            ArmorUtil.appendHex(salt.toByteArray(), salt.size(), text);
        }
        if(s2kType == 3){
            text.append(", Count: ");
            text.append(count);
            text.append(", real is: ");
            text.append((16 + (count & 15)) << ((count >> 4) + 6));
        }
        return text.asString();
    }

}
