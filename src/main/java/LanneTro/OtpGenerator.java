/*
 * Produces and checks six-digit one-time codes. Each code is derived from an HMAC of the secret
 * over an eight-byte big-endian counter. The counter is either the stored counter or the current
 * time divided by timeStep. generatePassword creates a secret first if none is set, writes the
 * code into password, advances counter and records the generation time. validatePassword
 * recomputes codes and compares them with password. A CurrentTime override replaces the clock
 * until the next generation.
 */
package LanneTro;

/**
 * HOTP and TOTP one-time password generator.
 */
public class OtpGenerator extends CryptoBase2
{

  private TextBuilder secret = new TextBuilder();//Secret key
  private TextBuilder password = new TextBuilder();//otp
  private boolean counterBased;
  private long counter;
  private int timeStep;
  private int counterWindow;
  private HmacEngine hmacEngine;
  private long lastGenerationTime;
  private int secretLength;
  private long timeOverride;
  private CipherCallback listener = null;//Listener

  //----------------------------------------------------------------------------------------------
  public OtpGenerator(Object notifier, Object context)
  {
    super(context);
    // Any other notifier type leaves listener null, so onResult drops results.
    if (notifier instanceof CipherCallback)
      listener = (CipherCallback)notifier;

    hmacEngine = new HmacEngine(null, context);

    counterWindow = 1;
    timeOverride = 0;
    // Resets password, secret and counter, and sets a 30-second step and a secretLength of 32.
    clearState();
  }

  public String getSecret()
  {
    return secret.getText();
  }
  public void setSecret(String value)
  {
    secret.setText(value);
  }

  public long getCounter()
  {
    return counter;
  }
  public void setCounter(long value)
  {
    counter = value;
  }

  public int getTimeStep()
  {
    return timeStep;
  }
  public void setTimeStep(int value)
  {
    timeStep = value;
  }

  public int getDigits()
  {
    // Returns secretLength, which storePassword also uses to size a new secret.
    return secretLength;
  }

  public String getPassword()
  {
    return password.getText();
  }
  public void setPassword(String value)
  {
    password.setText(value);
  }

  public void setCounterBased(int value)
  {
    counterBased = (value != 0);
  }
  public int getCounterBasedFlag()
  {
    return counterBased ? 1 : 0;
  }

  public int getValidityTime()
  {
    if (counterBased)
      //In case of counter based OTP, the validity time makes no sense
      return 0;
    else
    {
      // For example, with timeStep 30 and lastGenerationTime 100, stepRemaining is 20. At time
      // 110, elapsed is 10, so this returns 30 - 20 = 10. At time 120, elapsed reaches 20 and the
      // result is 0.
      long elapsed = getCurrentTimeSeconds() - lastGenerationTime;
      int stepRemaining = timeStep - (int)(lastGenerationTime % timeStep);

      if (lastGenerationTime == 0 || elapsed < 0 || elapsed >= stepRemaining) //Uninitialized/Invalid/Expired
        return 0;
      else
      {
        int remaining = timeStep - (int)(getCurrentTimeSeconds() % timeStep);

        return remaining;
      }
    }
  }

  public void reset()
  {
    clearState();
  }

  public void generatePassword()
  {
    try
    {
      if (secret.length() == 0)
        //Create a secret when none is set
        storePassword(secret);

      // Counter mode uses the stored counter; time mode uses the current time step.
      generateOtp(secret, counterBased ? counter : getCurrentCounter(), password);
    }
    catch (ProcessingException ex)
    {
      // Any processing failure is reported as ConfigException 114, and generation state stays
      // unchanged.
      throw new ConfigException(114, "CreatePassword failed.");
    }

    lastGenerationTime = getCurrentTimeSeconds();
    // The counter is advanced in both modes.
    counter++;

    if (timeOverride != 0)
      //Use the local clock again from now on
      timeOverride = 0;
  }

  public boolean validatePassword()
  {
    try
    {
      boolean valid = false;
      // Passwords longer than six characters or containing a non-digit are rejected without
      // computing any code.
      if (!isNumericCode(password))
        return valid;

      TextBuilder candidate = new TextBuilder();
      
      // Counter mode tries counterWindow values starting at counter; time mode tries only the
      // current step. Validation never changes counter.
      long first = counterBased ? counter : getCurrentCounter();

      long end = first + (counterBased ? counterWindow : 1);

      for (long current = first; current < end; current++)
      {
        candidate.clear();
        generateOtp(secret, current, candidate);

        // The loop stops at the first matching candidate.
        if (candidate.contentEquals(password.getBuffer(), password.length()))
        {
          valid = true;

          break;
        }
      }
      return valid;
    }
    catch (ProcessingException ex)
    {
      throw new ConfigException(115, "Cannot validate password.");
    }
  }

  // Reads or writes the CurrentTime, ValidityTime and SecretLength properties ;
  // any other property is handled by the base class
  @Override
  protected String processProperty(ConnectionOption property) throws ConfigException
  {
    if (property.matchesKey("CurrentTime"))
    {
      if (property.isKeyOnly())
        return "" + timeOverride;
      else
        timeOverride = property.getLong();
    }
    else
      if (property.matchesKey("ValidityTime"))
      {
        if (property.isKeyOnly())
          return getValidityTime() + "";
      }
      else
        if (property.matchesKey("SecretLength"))
        {
          if (property.isKeyOnly())
            return "" + secretLength;
          else
            secretLength = property.getInt();
        }
        else
          return super.processProperty(property);

    // Writes, and reads of ValidityTime that are not key-only, return an empty string.
    return "";
  }
  protected void clearState() throws ConfigException
  {
    password.clear();
    secret.clear();

    counterBased = false;
    counter = 0;
    timeStep = 30;
    lastGenerationTime = 0;
    secretLength = 32;
  }

  //Generate a OTP for the given counter value
  private void generateOtp(TextBuilder password, long counter, TextBuilder buffer) throws ProcessingException
  {
    TextBuilder key = null;
    byte[] counterBytes = null;
    byte[] hash = null;
    HmacBase hmac = null;
    int index = 0;
    int code = 0;
    int offset = 0;
    long value = 0;

    key = new TextBuilder();

    hmacEngine.reset();
    hmacEngine.setFormat(13);
    hmacEngine.decodeUpdate(password.getBuffer(), 0, password.length());
    hmacEngine.decodeFinal();

    key.setBytes(hmacEngine.getDecoded());
    CodecUtil.writeLongBytes(new TextBuilder(), counter, 8);

    //Counter as 8 big-endian bytes
    counterBytes = new byte[8];
    value = counter;
    // Fills from the last byte backwards, so counter 1 becomes seven zero bytes followed by 0x01.
    for (index = 7; index >= 0; index--)
    {
      counterBytes[index] = (byte)(value & 0xFF);
      value >>>= 8L;
    }

    hmac = new Sha1Digest5();

    hmac.init(key.getBuffer());
    hmac.update(counterBytes, 0, counterBytes.length);
    hash = hmac.doFinal();

    // The low four bits of the last hash byte pick where four bytes are read, so offset is 0..15.
    offset = hash[hash.length - 1] & 0xF;

    // The top bit of the first byte is masked off, so code is a non-negative 31-bit value.
    code = (0x7F & hash[offset]) << 24;
    code = code | ((0xFF & hash[offset + 1]) << 16);
    code = code | ((0xFF & hash[offset + 2]) << 8);
    code = code | (0xFF & hash[offset + 3]);

    // 6-digit password
    buffer.fill(6, '0');
    buffer.append(code);
    buffer.removeFirst(buffer.length() - 6);
  }

  //----------------------------------------------------------------------------------------------
  private boolean isNumericCode(TextBuilder password)
  {
    if (password.length() > 6)
      return false;

    for (int index = 0; index < password.length(); index++)
    {
      char c = password.charAt(index);
      if (c < '0' || c > '9')
        return false;
    }

    return true;
  }

  private long getCurrentCounter()
  {
    // With a 30-second step, time 95 seconds gives counter 3.
    return getCurrentTimeSeconds() / timeStep;
  }

  private long getCurrentTimeSeconds()
  {
    // The override is divided by 1000 just like the clock, so it is taken in milliseconds; zero or
    // negative means use the clock.
    long seconds = timeOverride > 0 ? timeOverride : CodecUtil.currentTimeMillis();
    seconds /= 1000;

    return seconds;
  }
  private void storePassword(TextBuilder secret)
  {
    TextBuilder raw = new TextBuilder();
    CodecUtil.writeIntBytes(raw, getDigits());

    hmacEngine.reset();
    hmacEngine.setFormat(13);
    hmacEngine.encodeUpdate(raw.getBuffer(), 0, raw.length());
    hmacEngine.encodeFinal();

    // The encoded text, cut to getDigits() characters, becomes the secret.
    secret.setBytes(hmacEngine.getEncoded(), getDigits());
  }

  // Results reported through the base class go on to the listener given at construction.
  @Override
  public void onResult(int status, String msg)
  {
    if (listener != null)
      listener.notifyListener(status, msg);
  }
}
