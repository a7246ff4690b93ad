package LanneTro;

import java.io.InputStream;

/**
 * Thin wrapper over the engine. Byte arrays are cloned on the way in, so later changes by the
 * caller do not reach the engine, and engine exceptions are rethrown unchecked.
 */
public class ByteContainer implements EngineCallback {
    private PgpEngine engine = null;
    private StatusListener11 listener = null;

    public ByteContainer() {
        this((StatusListener11)null);
    }

    public ByteContainer(StatusListener11 var1) {
        this.listener = var1;

        try {
            this.engine = new PgpEngine(this, this);
            // The initializing flag is set while defaults are applied and cleared afterwards.
            this.engine.initializing = true;
            this.engine.setEnabled(false);
            this.engine.setInputText("");
            this.engine.setInputBytes(new byte[0]);
            this.engine.setOutputText("");
            this.engine.setFlag(false);
            this.engine.setFinished(false);
        } catch (PgpException var3) {
            ;
        }

        // If the engine constructor itself throws, engine is still null here and this line throws.
        this.engine.initializing = false;
    }

    public void setListener(StatusListener11 var1) {
        this.listener = var1;
    }

    public String getText() {
        return this.engine.getInputText();
    }

    public void setText(String var1) {
        try {
            this.engine.setInputText(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getBytes() {
        return this.engine.getInputBytes();
    }

    public void setBytes(byte[] var1) {
        try {
            // Null is passed through as null rather than as an empty array.
            this.engine.setInputBytes((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setBytesRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.setInputBytes(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setEncodedText(String var1) {
        try {
            // Text is turned into bytes using the engine's own encoding, not the platform default.
            this.engine.setInputBytes(ByteUtils.encode(var1, this.engine.getEncoding()));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void resetInput() {
        try {
            // Null clears the key, unlike clearInput, which installs an empty key object.
            this.engine.setKey((ElGamalKey)null);
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void clearInput() {
        try {
            this.engine.setKey(new ElGamalKey());
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void setInput(byte[] var1, byte[] var2, byte[] var3) {
        try {
            this.engine.setKey(new ElGamalKey(var1 != null ? (var1.clone()) : null, var2 != null ? (var2.clone()) : null, var3 != null ? (var3.clone()) : null));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setInputQuad(byte[] var1, byte[] var2, byte[] var3, byte[] var4) {
        try {
            this.engine.setKey(new ElGamalKey(var1 != null ? (var1.clone()) : null, var2 != null ? (var2.clone()) : null, var3 != null ? (var3.clone()) : null, var4 != null ? (var4.clone()) : null));
        } catch (PgpException var6) {
            throw new WrappedRuntimeException(var6);
        }
    }

    public byte[] getPrimaryKey() {
        // Assumes a key has been set; with none, this call throws.
        return this.engine.getKey().getG();
    }

    public void setPrimaryKey(byte[] var1) {
        try {
            this.engine.getKey().setG((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setPrimaryKeyRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getKey().setG(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setPrimaryKeyText(String var1) {
        try {
            // This text overload uses the platform default charset, unlike setEncodedText.
            this.engine.getKey().setG(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getPrimaryIv() {
        return this.engine.getKey().getP();
    }

    public void setPrimaryIv(byte[] var1) {
        try {
            this.engine.getKey().setP((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setPrimaryIvRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getKey().setP(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setPrimaryIvText(String var1) {
        try {
            this.engine.getKey().setP(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public String getPrimaryIvText() {
        return this.engine.getKey().getPrivateKeyPem();
    }

    public void setPrimaryIvEncoded(String var1) {
        try {
            this.engine.getKey().importPrivateKeyPem(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public String getSecondaryText() {
        return this.engine.getKey().getPublicKeyPem();
    }

    public void setSecondaryText(String var1) {
        try {
            this.engine.getKey().importPublicKeyPem(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getSecondaryKey() {
        return this.engine.getKey().getX();
    }

    public void setSecondaryKey(byte[] var1) {
        try {
            this.engine.getKey().setX((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setSecondaryKeyRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getKey().setX(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setSecondaryKeyText(String var1) {
        try {
            this.engine.getKey().setX(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getSecondaryIv() {
        return this.engine.getKey().getY();
    }

    public void setSecondaryIv(byte[] var1) {
        try {
            this.engine.getKey().setY((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setSecondaryIvRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getKey().setY(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setSecondaryIvText(String var1) {
        try {
            this.engine.getKey().setY(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public String getHashText() {
        return this.engine.getOutputText();
    }

    public void setHashText(String var1) {
        try {
            this.engine.setOutputText(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getHashBytes() {
        return this.engine.getOutputBytes();
    }

    public boolean isReady() {
        return this.engine.isReady();
    }

    public void setFlag(boolean var1) {
        try {
            this.engine.setFlag(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void resetPrimary() {
        try {
            // Signing-key methods mirror the key methods above but act on a separate key object.
            this.engine.setSigningKey((ElGamalKey)null);
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void clearPrimary() {
        try {
            this.engine.setSigningKey(new ElGamalKey());
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void setPrimaryParts(byte[] var1, byte[] var2, byte[] var3) {
        try {
            this.engine.setSigningKey(new ElGamalKey(var1 != null ? (var1.clone()) : null, var2 != null ? (var2.clone()) : null, var3 != null ? (var3.clone()) : null));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setPrimaryPartsQuad(byte[] var1, byte[] var2, byte[] var3, byte[] var4) {
        try {
            this.engine.setSigningKey(new ElGamalKey(var1 != null ? (var1.clone()) : null, var2 != null ? (var2.clone()) : null, var3 != null ? (var3.clone()) : null, var4 != null ? (var4.clone()) : null));
        } catch (PgpException var6) {
            throw new WrappedRuntimeException(var6);
        }
    }

    public byte[] getTertiaryKey() {
        return this.engine.getSigningKey().getG();
    }

    public void setTertiaryKey(byte[] var1) {
        try {
            this.engine.getSigningKey().setG((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setTertiaryKeyRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getSigningKey().setG(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setTertiaryKeyText(String var1) {
        try {
            this.engine.getSigningKey().setG(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getTertiaryIv() {
        return this.engine.getSigningKey().getP();
    }

    public void setTertiaryIv(byte[] var1) {
        try {
            this.engine.getSigningKey().setP((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setTertiaryIvRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getSigningKey().setP(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setTertiaryIvText(String var1) {
        try {
            this.engine.getSigningKey().setP(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public String getTertiaryIvText() {
        return this.engine.getSigningKey().getPrivateKeyPem();
    }

    public void setTertiaryIvEncoded(String var1) {
        try {
            this.engine.getSigningKey().importPrivateKeyPem(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public String getQuaternaryText() {
        return this.engine.getSigningKey().getPublicKeyPem();
    }

    public void setQuaternaryText(String var1) {
        try {
            this.engine.getSigningKey().importPublicKeyPem(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getQuaternaryKey() {
        return this.engine.getSigningKey().getX();
    }

    public void setQuaternaryKey(byte[] var1) {
        try {
            this.engine.getSigningKey().setX((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setQuaternaryKeyRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getSigningKey().setX(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setQuaternaryKeyText(String var1) {
        try {
            this.engine.getSigningKey().setX(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public byte[] getQuaternaryIv() {
        return this.engine.getSigningKey().getY();
    }

    public void setQuaternaryIv(byte[] var1) {
        try {
            this.engine.getSigningKey().setY((var1 != null ? (var1.clone()) : null));
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void setQuaternaryIvRange(byte[] var1, int var2, int var3) {
        try {
            this.engine.getSigningKey().setY(ByteUtils.copyRange(var1, var2, var3));
        } catch (PgpException var5) {
            throw new WrappedRuntimeException(var5);
        }
    }

    public void setQuaternaryIvText(String var1) {
        try {
            this.engine.getSigningKey().setY(var1.getBytes());
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public boolean isFinished() {
        return this.engine.isFinished();
    }

    public void setFinished(boolean var1) {
        try {
            this.engine.setFinished(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public String encryptText(String var1) {
        try {
            return this.engine.encryptText(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void finishPrimary() {
        try {
            this.engine.createKey();
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void finishSecondary() {
        try {
            this.engine.decrypt();
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void finishTertiary() {
        try {
            this.engine.encrypt();
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void finishQuaternary() {
        try {
            this.engine.reset();
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void setStream(InputStream var1) {
        try {
            this.engine.setInputStream(var1);
        } catch (PgpException var3) {
            throw new WrappedRuntimeException(var3);
        }
    }

    public void flush() {
        try {
            // Guards against a null engine, left when the engine constructor throws.
            if (this.engine != null)
                this.engine.flush();
        } catch (PgpException var2) {
            throw new WrappedRuntimeException(var2);
        }
    }

    public void notifyStatus(int var1, String var2) {
        // Status events are dropped when no listener is set.
        if (this.listener != null)
            this.listener.onEvent(var1, var2);

    }
}
