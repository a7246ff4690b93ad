/*
 * Wraps a PgpEngine, passing this object in both of its constructor arguments, and exposes the
 * engine's input text and bytes, output, flags, an encryption key and a signing key as plain
 * properties. Each setter forwards to the engine and rethrows PgpException inside
 * WrappedRuntimeException, so callers see unchecked exceptions. Array setters pass clones, range
 * setters pass a slice, and text setters pass the string's bytes. Key parts are reached through
 * the engine's current key objects, which the reset, clear and set methods replace. The finish
 * methods run key creation, decryption, encryption or reset.
 */
package LanneTro;

import java.io.InputStream;

public class ByteContainer implements EngineCallback {
    /**
     * Every accessor in this class delegates to this engine.
     */
    private PgpEngine engine = null;
    /**
     * May be null, in which case status events are dropped.
     */
    private StatusListener11 listener = null;

    public ByteContainer() {
        this((StatusListener11)null);
    }

    public ByteContainer(StatusListener11 statusListener) {
        this.listener = statusListener;

        // Defaults are applied while the engine's initializing flag is set. A PgpException from
        // any default setter is ignored, and the flag is cleared after the try block.
        try {
            this.engine = new PgpEngine(this, this);
            this.engine.initializing = true;
            this.engine.setEnabled(false);
            this.engine.setInputText("");
            this.engine.setInputBytes(new byte[0]);
            this.engine.setOutputText("");
            this.engine.setFlag(false);
            this.engine.setFinished(false);
        } catch (PgpException ignored) {
            ;
        }

        this.engine.initializing = false;
    }

    /**
     * The listener can be replaced at any time; passing null stops forwarding.
     */
    public void setListener(StatusListener11 statusListener) {
        this.listener = statusListener;
    }

    /**
     * Text input and byte input are separate engine properties, and the constructor starts both as
     * empty.
     */
    public String getText() {
        return this.engine.getInputText();
    }

    public void setText(String text) {
        try {
            this.engine.setInputText(text);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getBytes() {
        return this.engine.getInputBytes();
    }

    public void setBytes(byte[] bytes) {
        try {
            // A null array is passed through as null; otherwise a clone is passed, so the engine
            // never receives the caller's own array.
            this.engine.setInputBytes((bytes != null ? (bytes.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Passes only the slice starting at offset for length bytes, produced by ByteUtils.copyRange.
     */
    public void setBytesRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.setInputBytes(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Encodes the text with whatever encoding the engine reports at the time of the call.
     */
    public void setEncodedText(String text) {
        try {
            this.engine.setInputBytes(ByteUtils.encode(text, this.engine.getEncoding()));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Sets the engine key to null, unlike clearInput, which installs an empty ElGamalKey.
     */
    public void resetInput() {
        try {
            this.engine.setKey((ElGamalKey)null);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void clearInput() {
        try {
            this.engine.setKey(new ElGamalKey());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Builds a key from cloned p, g and y parts; a null part stays null.
     */
    public void setInput(byte[] p, byte[] g, byte[] y) {
        try {
            this.engine.setKey(new ElGamalKey(p != null ? (p.clone()) : null, g != null ? (g.clone()) : null, y != null ? (y.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Same as setInput, with x added as a fourth cloned part.
     */
    public void setInputQuad(byte[] p, byte[] g, byte[] y, byte[] x) {
        try {
            this.engine.setKey(new ElGamalKey(p != null ? (p.clone()) : null, g != null ? (g.clone()) : null, y != null ? (y.clone()) : null, x != null ? (x.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * The Primary and Secondary accessors below all act on the engine's getKey() object: Primary
     * key is G, Primary IV is P, Secondary key is X and Secondary IV is Y.
     */
    public byte[] getPrimaryKey() {
        return this.engine.getKey().getG();
    }

    public void setPrimaryKey(byte[] value) {
        try {
            this.engine.getKey().setG((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setPrimaryKeyRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getKey().setG(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * String.getBytes() uses the platform default charset, unlike setEncodedText.
     */
    public void setPrimaryKeyText(String text) {
        try {
            this.engine.getKey().setG(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getPrimaryIv() {
        return this.engine.getKey().getP();
    }

    public void setPrimaryIv(byte[] value) {
        try {
            this.engine.getKey().setP((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setPrimaryIvRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getKey().setP(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setPrimaryIvText(String text) {
        try {
            this.engine.getKey().setP(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Returns the key's private part as PEM text; the matching setter imports PEM.
     */
    public String getPrimaryIvText() {
        return this.engine.getKey().getPrivateKeyPem();
    }

    public void setPrimaryIvEncoded(String pem) {
        try {
            this.engine.getKey().importPrivateKeyPem(pem);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Public-key PEM counterpart of the private-key accessors above.
     */
    public String getSecondaryText() {
        return this.engine.getKey().getPublicKeyPem();
    }

    public void setSecondaryText(String pem) {
        try {
            this.engine.getKey().importPublicKeyPem(pem);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getSecondaryKey() {
        return this.engine.getKey().getX();
    }

    public void setSecondaryKey(byte[] value) {
        try {
            this.engine.getKey().setX((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setSecondaryKeyRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getKey().setX(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setSecondaryKeyText(String text) {
        try {
            this.engine.getKey().setX(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getSecondaryIv() {
        return this.engine.getKey().getY();
    }

    public void setSecondaryIv(byte[] value) {
        try {
            this.engine.getKey().setY((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setSecondaryIvRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getKey().setY(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setSecondaryIvText(String text) {
        try {
            this.engine.getKey().setY(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Output text and bytes are the engine's results; setHashText writes the output text directly.
     */
    public String getHashText() {
        return this.engine.getOutputText();
    }

    public void setHashText(String text) {
        try {
            this.engine.setOutputText(text);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getHashBytes() {
        return this.engine.getOutputBytes();
    }

    public boolean isReady() {
        return this.engine.isReady();
    }

    /**
     * Forwards the flag to the engine; the constructor starts it as false.
     */
    public void setFlag(boolean value) {
        try {
            this.engine.setFlag(value);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * The signing-key methods mirror the key methods above but act on getSigningKey(): Tertiary
     * key is G, Tertiary IV is P, Quaternary key is X and Quaternary IV is Y.
     */
    public void resetPrimary() {
        try {
            this.engine.setSigningKey((ElGamalKey)null);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Installs an empty ElGamalKey, whereas resetPrimary sets the signing key to null.
     */
    public void clearPrimary() {
        try {
            this.engine.setSigningKey(new ElGamalKey());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Builds a three-part signing key from cloned p, g and y; the quad form adds x.
     */
    public void setPrimaryParts(byte[] p, byte[] g, byte[] y) {
        try {
            this.engine.setSigningKey(new ElGamalKey(p != null ? (p.clone()) : null, g != null ? (g.clone()) : null, y != null ? (y.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setPrimaryPartsQuad(byte[] p, byte[] g, byte[] y, byte[] x) {
        try {
            this.engine.setSigningKey(new ElGamalKey(p != null ? (p.clone()) : null, g != null ? (g.clone()) : null, y != null ? (y.clone()) : null, x != null ? (x.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getTertiaryKey() {
        return this.engine.getSigningKey().getG();
    }

    public void setTertiaryKey(byte[] value) {
        try {
            this.engine.getSigningKey().setG((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setTertiaryKeyRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getSigningKey().setG(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setTertiaryKeyText(String text) {
        try {
            this.engine.getSigningKey().setG(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getTertiaryIv() {
        return this.engine.getSigningKey().getP();
    }

    public void setTertiaryIv(byte[] value) {
        try {
            this.engine.getSigningKey().setP((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setTertiaryIvRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getSigningKey().setP(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setTertiaryIvText(String text) {
        try {
            this.engine.getSigningKey().setP(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Private and public PEM accessors for the signing key, as for the encryption key.
     */
    public String getTertiaryIvText() {
        return this.engine.getSigningKey().getPrivateKeyPem();
    }

    public void setTertiaryIvEncoded(String pem) {
        try {
            this.engine.getSigningKey().importPrivateKeyPem(pem);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public String getQuaternaryText() {
        return this.engine.getSigningKey().getPublicKeyPem();
    }

    public void setQuaternaryText(String pem) {
        try {
            this.engine.getSigningKey().importPublicKeyPem(pem);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getQuaternaryKey() {
        return this.engine.getSigningKey().getX();
    }

    public void setQuaternaryKey(byte[] value) {
        try {
            this.engine.getSigningKey().setX((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setQuaternaryKeyRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getSigningKey().setX(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setQuaternaryKeyText(String text) {
        try {
            this.engine.getSigningKey().setX(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getQuaternaryIv() {
        return this.engine.getSigningKey().getY();
    }

    public void setQuaternaryIv(byte[] value) {
        try {
            this.engine.getSigningKey().setY((value != null ? (value.clone()) : null));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setQuaternaryIvRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.getSigningKey().setY(ByteUtils.copyRange(bytes, offset, length));
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setQuaternaryIvText(String text) {
        try {
            this.engine.getSigningKey().setY(text.getBytes());
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public boolean isFinished() {
        return this.engine.isFinished();
    }

    /**
     * Finished state starts as false from the constructor.
     */
    public void setFinished(boolean value) {
        try {
            this.engine.setFinished(value);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Returns the engine's string result for the given setting.
     */
    public String encryptText(String setting) {
        try {
            return this.engine.encryptText(setting);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * finishPrimary runs createKey, finishSecondary runs decrypt, finishTertiary runs encrypt and
     * finishQuaternary runs reset; failures surface as WrappedRuntimeException.
     */
    public void finishPrimary() {
        try {
            this.engine.createKey();
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void finishSecondary() {
        try {
            this.engine.decrypt();
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void finishTertiary() {
        try {
            this.engine.encrypt();
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void finishQuaternary() {
        try {
            this.engine.reset();
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Hands the stream to the engine as input.
     */
    public void setStream(InputStream stream) {
        try {
            this.engine.setInputStream(stream);
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Checks for a null engine before flushing.
     */
    public void flush() {
        try {
            if (this.engine != null)
                this.engine.flush();
        } catch (PgpException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * EngineCallback hook that forwards engine status codes and messages to the listener when one
     * is set.
     */
    public void notifyStatus(int code, String message) {
        if (this.listener != null)
            this.listener.onEvent(code, message);

    }
}
