package GardeZa;

import java.security.SecureRandom;
import java.util.Random;

/**
 *  Generates random bytes and random ints scaled into [min, max).
 *  Default values are max=100, min=0, randLength=16.
 * <p>
 *  Modes: 0 uses rc4Engine, 1 is unsupported for generation, 2 uses java.util.Random,
 *  3 uses SecureRandom, 4 uses cryptoEngine.
 *
 *  @see  java.util.Random
 */
public class RandomGenerator3 extends SecurityConfig
{

    /**
     * The generator mode.
     */
    private int mode;

    /**
     * The maximum value.
     */
    private int maxValue;

    /**
     * The minimum value.
     */
    private int minValue;

    /**
     * The length of the random bytes.
     */
    private int randLength;

    /**
     * The seed for the generator.
     */
    private Buffer seed = new Buffer();

    /**
     * The current random bytes.
     */
    private ByteBuffer2 randBuffer = new ByteBuffer2();

    /**
     * The public output buffer
     */
    private ByteBuffer2 outBuffer = new ByteBuffer2();

    /**
     * The current random int value.
     */
    private int current;

    /**
     * If the object was initialized.
     */
    private int initialized;

    /**
     * The engine for mode 0.
     */
    private Rc4Cipher2 rc4Engine;

    /**
     * The engine for mode 4.
     */
    private Rc4Cipher2 cryptoEngine;

    /**
     * The engine for mode 1.
     */
    private ByteTransformer providerEngine;

    /**
     * Random object for mode 2.
     */
    Random javaRandom;

    /**
     * SecureRandom object for mode 3.
     */
    SecureRandom secureRandom;

    /**
     * The owner object, kept when it is an Identifiable.
     */
    private Identifiable source = null;

    /**
     * The code for the output encoding.
     */
    private int outputEncoding;

    public RandomGenerator3(Object ref, Object parent)
    {
        super(parent);

        if (ref instanceof Identifiable) {
            this.source = (Identifiable)ref;
        }

        resetState();
        outputEncoding = 0;
    }

    public void setMode(int i)
    {
        // Switching mode only forces re-initialisation if the mode actually changes.
        if (mode != i) {
            invalidate();
            mode = i;
        }
    }

    public int getMode()
    {
        return mode;
    }

    public void setMaxValue(int i)
    {
        maxValue = i;
    }

    public int getMaxValue()
    {
        return maxValue;
    }

    public void setMinValue(int i)
    {
        minValue = i;
    }

    public int getMinValue()
    {
        return minValue;
    }

    public void setRandLength(int i)
    {
        randLength = i;
    }

    public int getRandLength()
    {
        return randLength;
    }

    public void setSeed(byte[] b)
    {
        // A new seed forces the engine to be rebuilt on next use.
        invalidate();
        seed.setBytes(b);
    }

    public byte[] getSeed()
    {
        return seed.getBytes();
    }

    public int getCurrent()
    {
        return current;
    }

    public byte[] generateBytes( )
    {
        outBuffer.clear();
        CodecUtil2.transcodeEncode(randBuffer, outputEncoding, outBuffer);
        return outBuffer.getBytes();
    }

    public void fillBuffer( )
    {
        // A zero length is allowed and yields an empty buffer.
        if (randLength < 0) {
            throw new CodedException2(105, "RandBytesLength must not be negative.");
        }
        // The engine is built lazily, at most once per invalidation.
        if (initialized == 0) {
            initEngine();
            initialized = 1;
        }
        if (randBuffer.length() != randLength) {
            randBuffer.setLength(randLength);
        }
        byte[] newBytes = randBuffer.getBytes();
        switch ( mode) {
            case 0:
                rc4Engine.nextBytes(newBytes);
                randBuffer.setBytes(newBytes);
                break;
            // Mode 1 builds an engine in initEngine but cannot generate.
            case 1:
                throw new CodedException2(101, "Unsupported algorithm.");
            case 2:
                javaRandom.nextBytes(newBytes);
                randBuffer.setBytes(newBytes);
                break;
            case 3:
                secureRandom.nextBytes(newBytes);
                randBuffer.setBytes(newBytes);
                break;
            case 4:
                cryptoEngine.nextBytes(newBytes);
                randBuffer.setBytes(newBytes);
                break;
            default:
                throw new CodedException2(101, "Unsupported algorithm.");
        }
    }

    public void generateInt( )
    {
        if (initialized == 0) {
            initEngine();
            initialized = 1;
        }

        // In mode 4 four bytes are ciphered and folded to one int through readInt.
        byte[] intBytes = new byte[4];
        switch ( mode) {
            case 0:
                current = rc4Engine.nextInt();
                break;
            case 1:
                throw new CodedException2(101, "Unsupported algorithm.");
            case 2:
                current = javaRandom.nextInt();
                break;
            case 3:
                current = secureRandom.nextInt();
                break;
            case 4:
                cryptoEngine.nextBytes(intBytes);
                current = CodecUtil2.readInt(intBytes, 0, intBytes.length);
                break;
            default:
                throw new CodedException2(101, "Unsupported algorithm.");
        }
        // Every mode's raw value is brought into [minValue, maxValue).
        current = scale( current, minValue, maxValue);
    }

    public void reinit()
    {
        resetState();
    }

    @Override
    protected String handleConfigProperty(KeyValueOption prop) throws CodedException2
    {
        // Reading RC4SArray returns the encoded S-box; writing it changes nothing.
        if (prop.matches( "RC4SArray")) {
            if (prop.isFlag()) {
                Buffer db = new Buffer();
                appendState(db);
                return "" + db.asString();
            }
        } else if (prop.matches( "OutputEncoding")) {
            // A flag query returns the current encoding; otherwise the property sets it.
            if (prop.isFlag()) {
                return "" + outputEncoding;
            }
            outputEncoding = prop.getInt();
        } else {
            return super.handleConfigProperty(prop);
        }

        return "";
    }

    protected void resetState( ) throws CodedException2
    {
        // A reset always forces the engine to rebuild with the defaults.
        invalidate();
        maxValue = 100;
        minValue = 0;
        seed.clear();
        randLength = 16;
        current = 0;
        randBuffer.clear();
    }

    private void ensureSeeded()
    {
        // An empty seed gets a value of 256 written in, so every engine has a key.
        if (seed.length() <= 0) {
            CodecUtil2.writeEncodedInt(seed, 256);
        }
    }

    private void initEngine( )
    {

        // Verify that min is less then max.
        if (minValue >= maxValue) {
            throw new CodedException2(105, "Min must be less than max.");
        }
        ensureSeeded();

        if ( mode == 0) {
            if (rc4Engine == null) {
                rc4Engine = new Rc4Cipher2();
            }
            rc4Engine.setKey(seed.getBytes());
        } else if ( mode == 2) {
            // The int form of the seed is used when nonzero, else its bytes as a long.
            long encodedSeed = seed.intValue() != 0 ? seed.intValue() : ByteUtil2.toLong( seed.getBytes(), 0, seed.length());
            javaRandom = new Random( encodedSeed);
        } else if ( mode == 3) {
            secureRandom = new SecureRandom( seed.getBytes());
        } else if ( mode == 4) {
            cryptoEngine = new Rc4Cipher2();
            cryptoEngine.setKey( seed.getBytes());
        } else if ( mode == 1) {
            providerEngine = BinaryCodec.findRandomGenerator( "RNG");
        }

    }

    /**
     * Scale the random value to the given range.
     *
     * @param value The int value to scale.
     * @param min   The min value.
     * @param max   The max value.
     * @return The scaled int value.
     */
    private int scale(int value, int min, int max)
    {

        // Verify that min is less then max.
        if (min >= max) {
            throw new CodedException2(105, "Min must be less than max.");
        }

        int ret = value;
        // Values already in range are kept unchanged.
        if (ret >= max || ret < min) {

            // Negative values are made positive before the modulus; with min 0, max 100, -250
            // becomes 50.
            ret = ret < 0 ? -ret : ret;
            ret = ret % (max - min);
            ret = ret + min;
        }

        return ret;
    }

    /**
     * Marks the engine for re-initialisation.
     */
    private void invalidate()
    {
        initialized = 0;
    }

    /**
     * Writes the S-box of the mode 4 engine to the given buffer.
     *
     * @param db The buffer.
     */
    private void appendState(Buffer db)
    {
        if ( mode == 4) {

            int[] sBox;
            // Before initialisation the S-box comes from a temporary engine keyed by the current
            // seed.
            Rc4Cipher2 cipherEngine = new Rc4Cipher2();
            if (initialized == 0) {
                cipherEngine.setKey(seed.getBytes());
                sBox = cipherEngine.getSBox();
            } else {
                sBox = cryptoEngine.getSBox();
            }


            if (sBox != null) {
                byte[] out = new byte[256];
                // Each S-box entry is cut to its low byte.
                for (int i = 0; i < 256; i++) {
                    out[i] = (byte)(sBox[i] & 0xff);
                }
                CodecUtil2.writeEncodedBytes( out, 256, db);
            }
        }
    }
}
