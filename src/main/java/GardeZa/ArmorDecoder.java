package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes PGP ASCII armor. It works either on a whole buffer (parseArmor/writeArmor) or
 * as a stream (startReading/readBytesChunked, startWriting/writeBytesChunked/finishWriting). State
 * moves in order through values 0 to 5, and streaming keeps decoded data in readBuffer and raw
 * lines in chunkBuffer.
 */
class ArmorDecoder extends MimeBodyBase implements ReadableSource, ChunkSink
{
   // 0..6 index the labels of getArmorLabel, 99 marks non-armored (raw) data
   private int armorType;
   private StringList headerNames = new StringList();
   private StringList headerValues = new StringList();
   private ByteBuffer2 payload = new ByteBuffer2();
   private ByteBuffer2 hashList = new ByteBuffer2();
   private ByteBuffer2 lineBuffer = new ByteBuffer2();
   // 0 = BEGIN line, 1 = headers, 2 = signed cleartext, 3 = base64 body, 4 = checksum seen, 5 = END line read
   private int state;
   private int lineWidth;
   private boolean firstLine;
   private boolean wrapHeaders;
   /**
    * Sized 1572864 bytes. When reading it holds decoded output, and when writing it holds plain
    * bytes that wait for base64 encoding.
    */
   private byte[] readBuffer = new byte[1572864];
   /**
    * Holds overflow that did not fit in readBuffer when reading, and base64 text shorter than a
    * full line when writing.
    */
   private ByteBuffer2 pendingOutput = new ByteBuffer2();
   private int readPos;
   private int readLimit;
   /**
    * Holds raw input read from the stream for readLine. When writing, it holds signed cleartext
    * bytes instead.
    */
   private byte[] chunkBuffer = new byte[1572864];
   private int chunkPos;
   private int chunkLimit;
   private int crc24;
   private InputStream input;
   private OutputStream output;
   private ProgressListener listener;
   private static final byte[] lineBreak = { '\r', '\n' };

   public ArmorDecoder()
   {
      // The Version header added below must come after reset, because reset clears the header
      // lists.
      reset();
      String version = ArmorUtil.getVersion();

      if (!ByteUtil2.isNullOrEmpty(version))
      {
         headerNames.add("Version");
         headerValues.add(version);
      }

      readPos = 0;
      readLimit = 0;
      chunkPos = 0;
      chunkLimit = 0;
      crc24 = 0;
      input = null;
      output = null;
      listener = null;
   }

   public int getHeaderCount()
   {
      return headerNames.size();
   }

   public void setHeaderCount(int count)
   {
      headerNames.truncate(count);
      headerValues.truncate(count);
   }

   public String getHeaderName(int i)
   {
      return headerNames.get(i);
   }

   public void setHeaderName(int i, String name)
   {
      headerNames.set(i, name);
   }

   public String getHeaderValue(int i)
   {
      return headerValues.get(i);
   }

   public void setHeaderValue(int i, String value)
   {
      headerValues.set(i, value);
   }

   public int getArmorType()
   {
      return armorType;
   }

   public void setArmorType(int armorType)
   {
      this.armorType = armorType;
   }

   public void setWrapHeaders(boolean wrapHeaders)
   {
      this.wrapHeaders = wrapHeaders;
   }

   public String getLineBuffer()
   {
      return lineBuffer.asString();
   }

   public void setLineBuffer(String text)
   {
      lineBuffer.setText(text);
   }

   public String getHashes()
   {
      return hashList.asString();
   }

   public void setHashes(String value)
   {
      hashList.setText(value);
   }

   public byte[] getPayload()
   {
      return payload.bytes();
   }

   public int getPayloadLength()
   {
      return payload.length();
   }

   public void setPayload(byte[] data, int length)
   {
      payload.setBytes(data, length);
   }

   public void parseArmor(ByteBuffer2 armored, boolean lenient) throws CoreException
   {
      int pos;

      if (armored.length() <= 0)
      {
         throw new CoreException(101, ArmorUtil.errorMessage(101));
      }

      reset();

      pos = 0;
      ByteBuffer2 line = new ByteBuffer2();
      ByteBuffer2 decoded = new ByteBuffer2();
      String text = armored.asString();

      // Splits the text on "\n" one line at a time. pos stops at the newline, or at the end when
      // there is none, and the pos++ at the bottom steps past it.
      do
      {
         int start = pos;
         int end = text.indexOf("\n", start);
         pos = ((end < 0) ? armored.length() : end);
         line.setText(text.substring(start, pos));
         ArmorUtil.stripLineEnding(line);
         decoded.clear();
         processLine(line, decoded);

         switch (state)
         {
            case 2:
               lineBuffer.append(decoded.bytes(), decoded.length());
               break;

            case 3:
               payload.append(decoded.bytes(), decoded.length());
               break;

            // The checksum line has been reached. The whole payload is base64-decoded in place
            // here, and its CRC-24 must match the four characters after "=".
            case 4:
               ByteBuffer2 expected = new ByteBuffer2();
               payload.decodeBase64();
               writeChecksum(payload, expected);

               if (!expected.equalsText(decoded.asString()))
               {
                  throw new CoreException(103, ArmorUtil.errorMessage(103));
               }
               break;
         }

         pos++;
      }
      while (pos <= armored.length() && state != 5);

      // A missing END line is an error. In lenient mode, input that never passed state 0 (no BEGIN
      // line) is accepted instead.
      if (state != 5 && (!lenient || state != 0))
      {
         throw new CoreException(101, ArmorUtil.errorMessage(101));
      }

      if (lenient)
      {
         // In lenient mode the consumed armor block is removed from the input, so another block
         // after it can be parsed next.
         armored.removeFirst(pos);
      }
   }

   public void writeArmor(ByteBuffer2 out)
   {
      ByteBuffer2 checksum = new ByteBuffer2();
      int type = armorType;

      // For a signed message, the cleartext is written first and then a "PGP SIGNATURE" block that
      // holds the payload.
      if (type == 6)
      {
         writeHeaders(type, out, true);
         int pos = 0;

         do
         {
            int start = pos;
            int newline = lineBuffer.indexOf("\n", start);
            pos = ((newline < 0) ? lineBuffer.length() : newline);
            ByteBuffer2 formatted = new ByteBuffer2();
            formatted.setText(lineBuffer.substringFrom(start), pos - start);
            formatLine(formatted);
            out.append(formatted.asString());
         }
         while (++pos <= lineBuffer.length());

         type = 5;
      }

      writeHeaders(type, out, false);
      out.appendBase64(payload.bytes(), payload.length());

      // Adds a line break only if the base64 text does not already end with one, so the checksum
      // line always starts on its own line.
      if (out.charAt(out.length() - 1) != '\n')
      {
         out.append("\r\n");
      }

      out.append("=");
      writeChecksum(payload, checksum);
      out.append(checksum.asString());
      out.append("\r\n");
      out.append("-----END ");
      out.append(getArmorLabel(type));
      out.append("-----");
      out.append("\r\n");
   }

   public int indexOfHeader(String name)
   {
      if (ArmorUtil.isEmpty(name))
      {
         return -1;
      }

      for (int i = 0; i < getHeaderCount(); i++)
      {
         if (name.equals(getHeaderName(i)))
         {
            return i;
         }
      }

      return -1;
   }

   public void setListener(ProgressListener listener)
   {
      this.listener = listener;
   }

   public void startReading(InputStream stream, boolean allowEmpty) throws CoreException
   {
      reset();
      input = stream;
      // CRC-24 initial value
      crc24 = 11994318;
      byte[] oneByte = new byte[1];

      try
      {
         int read = input.read(oneByte, 0, 1);

         if (!allowEmpty && read < 1)
         {
            throw new CoreException(141, ArmorUtil.errorMessage(141));
         }

         reportProgress(read);

         // If the first byte cannot begin armor, the data is treated as raw (type 99), and that
         // byte is kept as the first byte to be read.
         if (read < 1 || !ArmorUtil.isArmorStart((byte)(oneByte[0] & 0xFF)))
         {
            if (read >= 1)
            {
               readBuffer[readLimit++] = (byte)(oneByte[0] & 0xFF);
            }
            armorType = 99;
            return;
         }
      }
      catch (IOException e)
      {
         throw new CoreException(115, "An I/O exception has occurred: " + CoreException.messageOf(e));
      }

      ByteBuffer2 line = new ByteBuffer2();
      line.setBytes(oneByte, 1);
      ByteBuffer2 decoded = new ByteBuffer2();

      do
      {
         if (readLine(line) < 0)
         {
            throw new CoreException(101, ArmorUtil.errorMessage(101));
         }

         processLine(line, decoded);
         line.clear();
         decoded.clear();
      }
      while (state != 2 && state != 3 && state != 4);
   }

   public int readInto(byte[] buf, int len) throws CoreException
   {
      return readBytesChunked(buf, len, false);
   }

   /**
    * Returns -1 only if no byte is available at all. Otherwise it returns the number copied, which
    * can be less than len at end of input.
    */
   public int readBytesChunked(byte[] buf, int len, boolean signed) throws CoreException
   {
      int value = readNextByte(signed);

      if (value == -1)
      {
         return value;
      }

      buf[0] = (byte)value;
      int count = 1;
      len--;

      while (len > 0)
      {
         if (readPos >= readLimit)
         {
            fillReadBuffer(signed);

            if (readLimit == 0)
            {
               return count;
            }
         }

         int chunk = (len < (readLimit - readPos)) ? len : (readLimit - readPos);
         ArmorUtil.copy(readBuffer, readPos, buf, count, chunk);
         len -= chunk;
         readPos += chunk;
         count += chunk;
      }

      return count;
   }

   public int readByte() throws CoreException
   {
      return readNextByte(false);
   }

   public int getLength() throws CoreException { return readByte(); }

   public int readNextByte(boolean signed) throws CoreException
   {
      int eof = -1;

      if (readPos >= readLimit)
      {
         fillReadBuffer(signed);

         if (readLimit == 0)
         {
            return eof;
         }
      }

      return readBuffer[readPos++] & 0xFF;
   }

   public void startWriting(OutputStream stream) throws CoreException
   {
      output = stream;
      pendingOutput.clear();
      readPos = 0;
      readLimit = 0;
      chunkPos = 0;
      chunkLimit = 0;
      crc24 = 11994318;

      if (armorType == 99)
      {
         return;
      }

      // A signed message starts in cleartext mode (state 2), and any other type starts with the
      // base64 body (state 3).
      state = (armorType == 6) ? 2 : 3;
      ByteBuffer2 header = new ByteBuffer2();
      writeHeaders(armorType, header, armorType == 6);
      writeRaw(header.bytes(), 0, header.length());
   }

   public void finishWriting(boolean signed) throws CoreException
   {
      if (armorType == 99)
      {
         return;
      }

      // Encodes whatever is still buffered. After that, any last partial base64 line is written
      // with its own line break.
      flushChunk(false);

      if (pendingOutput.length() > 0)
      {
         pendingOutput.append("\r\n");
         writeRaw(pendingOutput.bytes(), 0, pendingOutput.length());
         pendingOutput.clear();
      }

      ByteBuffer2 trailer = new ByteBuffer2();
      ByteBuffer2 checksum = new ByteBuffer2();
      trailer.append("=");
      encodeCrc24(crc24, checksum);
      trailer.append(checksum.asString());
      trailer.append("\r\n");
      trailer.append("-----END ");
      // The trailer of a signed message ends the "PGP SIGNATURE" block, not the "SIGNED MESSAGE"
      // label.
      trailer.append(getArmorLabel((armorType == 6) ? 5 : armorType));
      trailer.append("-----");
      trailer.append("\r\n");
      writeRaw(trailer.bytes(), 0, trailer.length());
      state = 5;
   }

   public void writeBytes(byte[] buf, int len) throws CoreException
   {
      writeBytesChunked(buf, len, false);
   }

   public void write(byte[] buf, int len) throws CoreException { writeBytes(buf, len); }

   public void finish(boolean forRestart) throws CoreException { finishWriting(forRestart); }

   public void writeBytesChunked(byte[] buf, int len, boolean signed) throws CoreException
   {
      int offset;
      int chunk;

      if (armorType == 99)
      {
         writeRaw(buf, 0, len);
      }
      else
      {
         offset = 0;

         while (len > 0)
         {
            // Signed cleartext goes into chunkBuffer and body bytes into readBuffer. A full buffer
            // is flushed before more is copied in.
            if ((signed ? chunkLimit : readLimit) >= 1572864)
            {
               flushChunk(signed);
            }

            chunk = ArmorUtil.min(len, 1572864 - (signed ? chunkLimit : readLimit));
            ArmorUtil.copy(buf, offset, signed ? chunkBuffer : readBuffer, signed ? chunkLimit : readLimit, chunk);

            if (signed)
            {
               chunkLimit += chunk;
            }
            else
            {
               readLimit += chunk;
            }

            len -= chunk;
            offset += chunk;
         }
      }
   }

   public void flush() throws CoreException
   {
      if (readLimit >= 1572864)
      {
         flushChunk(false);
      }

      try
      {
         output.flush();
      }
      catch (IOException e)
      {
         ByteBuffer2 message = new ByteBuffer2();
         message.setText("An I/O exception has occurred: ");
         message.append(CoreException.messageOf(e));
         throw new CoreException(e, 116, message.asString());
      }
   }

   private void reset()
   {
      headerNames.clear();
      headerValues.clear();
      payload.clear();
      hashList.clear();
      lineBuffer.clear();
      armorType = 0;
      state = 0;
      lineWidth = 64;
      firstLine = true;
      wrapHeaders = true;
      pendingOutput.clear();
      readPos = 0;
      readLimit = 0;
      chunkPos = 0;
      chunkLimit = 0;
      crc24 = 0;
   }

   private void fillReadBuffer(boolean signed) throws CoreException
   {
      readPos = 0;
      readLimit = 0;

      if (armorType == 99)
      {
         try
         {
            // Raw data is read at most 101 bytes at a time. A read of -1 at end of input is stored
            // as 0, which callers take as EOF.
            readLimit = input.read(readBuffer, 0, 101);

            if (readLimit < 0)
            {
               readLimit = 0;
            }

            reportProgress(readLimit);
            return;
         }
         catch (IOException e)
         {
            throw new CoreException(115, "An I/O exception has occurred: " + CoreException.messageOf(e));
         }
      }

      if (input == null)
      {
         throw new CoreException(101, ArmorUtil.errorMessage(101));
      }

      if (pendingOutput.length() >= 1572864)
      {
         ArmorUtil.copy(pendingOutput.bytes(), 0, readBuffer, readLimit, 1572864);
         readLimit += 1572864;
         // The length removed is the new readLimit, which equals 1572864 here because readLimit
         // started at 0.
         pendingOutput.removeFirst(readLimit);
      }
      else if (pendingOutput.length() > 0)
      {
         ArmorUtil.copy(pendingOutput.bytes(), 0, readBuffer, readLimit, pendingOutput.length());
         readLimit += pendingOutput.length();
         pendingOutput.clear();
      }

      ByteBuffer2 line = new ByteBuffer2();
      ByteBuffer2 decoded = new ByteBuffer2();
      ByteBuffer2 checksumLine = new ByteBuffer2();

      // Keeps filling until the END line or a full buffer. In state 2 or 3 it goes on only if that
      // state matches the requested mode (signed means state 2).
      while (state != 5 && readLimit < 1572864 && (state != 3 && state != 2 || state == (signed ? 2 : 3)))
      {
         line.clear();
         decoded.clear();

         if (readLine(line) < 0)
         {
            if (state != 5)
            {
               throw new CoreException(101, ArmorUtil.errorMessage(101));
            }

            break;
         }

         processLine(line, decoded);

         if (state == 3 || state == 2)
         {
            int space = 1572864 - readLimit;

            if (decoded.length() > space)
            {
               // Decoded bytes that do not fit are kept in pendingOutput and copied in first on
               // the next fill.
               pendingOutput.setBytes(decoded.bytesFrom(space), decoded.length() - space);
            }
            else
            {
               space = decoded.length();
            }

            ArmorUtil.copy(decoded.bytes(), 0, readBuffer, readLimit, space);
            readLimit += space;
         }
         else if (state == 4)
         {
            checksumLine.append(decoded);
         }
      }

      // The buffer holds base64 text. It is decoded here, and the CRC-24 is updated over the
      // decoded bytes before they are moved back.
      if (!signed && readLimit > 0)
      {
         ByteBuffer2 crcBuf = new ByteBuffer2();
         crcBuf.setBytes(readBuffer, readLimit);
         crcBuf.decodeBase64();
         crc24 = crc24Of(crcBuf, crc24);
         ArmorUtil.copy(crcBuf.bytes(), 0, readBuffer, 0, crcBuf.length());
         readLimit = crcBuf.length();
      }

      if (checksumLine.length() > 0)
      {
         ByteBuffer2 expected = new ByteBuffer2();
         encodeCrc24(crc24, expected);

         // The checksum is checked only once the "=" line has been seen, against the CRC built up
         // over all decoded chunks.
         if (!checksumLine.equalsText(expected.asString()))
         {
            throw new CoreException(103, ArmorUtil.errorMessage(103));
         }
      }
   }

   /**
    * Returns the line length without its ending, or -1 when input ends and no bytes were gathered.
    * A final line with no newline still counts.
    */
   private int readLine(ByteBuffer2 line)
   {
      int result;

      while (true)
      {
         if (chunkPos < chunkLimit)
         {
            line.append(chunkBuffer[chunkPos]);

            if (chunkBuffer[chunkPos] == 10)
            {
               break;
            }
            chunkPos++;
         }
         else
         {
            chunkPos = 0;
            chunkLimit = 1572864;

            try
            {
               chunkLimit = input.read(chunkBuffer, 0, chunkLimit);
               reportProgress(chunkLimit);
            }
            catch (IOException e)
            {
               throw new CoreException(115, "An I/O exception has occurred: " + CoreException.messageOf(e));
            }

            if (chunkLimit <= 0)
            {
               break;
            }
         }
      }

      // The loop stopped on a newline, so the cursor is moved past it.
      if (chunkPos < chunkLimit)
      {
         chunkPos++;
         ArmorUtil.stripLineEnding(line);
         result = line.length();
      }
      else if (line.length() > 0)
      {
         result = line.length();
      }
      else
      {
         result = -1;
      }

      return result;
   }

   private void processLine(ByteBuffer2 line, ByteBuffer2 decoded)
   {
      // Cleartext lines keep their spaces, and all other states trim the line.
      if (state != 2)
      {
         line.trim();
      }

      switch (state)
      {
         case 0:
            if (line.length() > 0)
            {
               if (!line.startsWith("-----BEGIN "))
               {
                  throw new CoreException(101, ArmorUtil.errorMessage(101));
               }

               line.removeFirst(ArmorUtil.length("-----BEGIN "));

               for (armorType = 0; armorType < 7; armorType++)
               {
                  if (line.startsWith(getArmorLabel(armorType)))
                  {
                     if (armorType == 0 && line.startsWith(getArmorLabel(3)))
                     {
                        armorType = 3;
                     }
                     // Types 3 and 4 share a label. A "/" after it gives "PART x/y" (type 3), and
                     // without one the type is 4.
                     if (armorType == 3 || armorType == 4)
                     {
                        armorType = (line.indexOf("/") > 0) ? 3 : 4;
                     }
                     break;
                  }
               }

               if (armorType >= 7)
               {
                  throw new CoreException(102, ArmorUtil.errorMessage(102));
               }

               state = 1;
            }
            break;

         case 1:
            if (line.length() > 0)
            {
               int sep = line.indexOf(": ");

               if (sep < 0)
               {
                  throw new CoreException(101, ArmorUtil.errorMessage(101));
               }

               ByteBuffer2 name = new ByteBuffer2();
               ByteBuffer2 value = new ByteBuffer2();
               name.setText(line.asString(), sep);
               value.setText(line.substringFrom(sep + 2));

               if (armorType == 6)
               {
                  if (!name.equalsText("Hash"))
                  {
                     throw new CoreException(104, ArmorUtil.errorMessage(104));
                  }

                  if (hashList.length() > 0)
                  {
                     hashList.append(",");
                  }

                  hashList.append(value.asString());
               }
               else
               {
                  int index = indexOfHeader(name.asString());

                  // A repeated header name joins its value onto the first one, so the count of
                  // distinct names stays the same.
                  if (index >= 0)
                  {
                     ByteBuffer2 joined = new ByteBuffer2();
                     joined.setText(getHeaderValue(index));
                     joined.append(value.asString());
                     value.setText(joined.asString());
                  }
                  else
                  {
                     index = getHeaderCount();
                     setHeaderCount(index + 1);
                  }

                  setHeaderName(index, name.asString());
                  setHeaderValue(index, value.asString());
               }
            }
            else
            {
               // A blank line ends the headers.
               state = (armorType == 6) ? 2 : 3;
            }
            break;

         case 2:
            if (armorType != 6)
            {
               throw new CoreException(101, ArmorUtil.errorMessage(101));
            }

            if (line.startsWith("-----BEGIN "))
            {
               line.removeFirst(ArmorUtil.length("-----BEGIN "));

               if (!line.startsWith(getArmorLabel(5)))
               {
                  throw new CoreException(104, ArmorUtil.errorMessage(104));
               }

               armorType = 5;
               state = 1;
            }
            else
            {
               // Removes the "- " dash escape that formatLine adds to lines starting with "-".
               if (line.startsWith("- "))
               {
                  line.removeFirst(ArmorUtil.length("- "));
               }

               // Lines are joined with CRLF, so the final cleartext line has no line ending after
               // it.
               if (firstLine)
               {
                  firstLine = false;
               }
               else
               {
                  decoded.append("\r\n");
               }

               decoded.append(line.bytes(), line.length());
            }
            break;

         case 3:
            // A line of exactly "=" plus four characters is the CRC-24 checksum line, and decoded
            // then gets those four characters.
            if (line.startsWith("=") && line.length() == 5)
            {
               decoded.append(line.bytesFrom(1), 4);
               state = 4;
            }
            else
            {
               decoded.append(line.bytes(), line.length());
            }
            break;

         case 4:
            if (line.length() > 0)
            {
               if (!line.startsWith("-----END "))
               {
                  throw new CoreException(101, ArmorUtil.errorMessage(101));
               }

               line.removeFirst(ArmorUtil.length("-----END "));

               if (!line.startsWith(getArmorLabel(armorType)))
               {
                  throw new CoreException(101, ArmorUtil.errorMessage(101));
               }

               state = 5;

               // firstLine is false only after cleartext has been read, so the END of the
               // signature block marks the message as signed (type 6).
               if (!firstLine)
               {
                  armorType = 6;
               }
            }
            break;
      }
   }

   private void writeHeaders(int type, ByteBuffer2 out, boolean signed) throws CoreException
   {
      out.append("-----BEGIN ");
      out.append(getArmorLabel(type));
      out.append("-----");
      out.append("\r\n");

      if (signed)
      {
         if (hashList.length() > 0)
         {
            out.append("Hash");
            out.append(": ");
            out.append(hashList.asString());

            if (out.charAt(out.length() - 1) != '\n')
            {
               out.append("\r\n");
            }
         }
      }
      else
      {
         for (int i = 0; i < getHeaderCount(); i++)
         {
            ByteBuffer2 name = new ByteBuffer2();
            ByteBuffer2 value = new ByteBuffer2();
            name.setText(getHeaderName(i));
            value.setText(getHeaderValue(i));

            // Splits a long header value into lines of at most lineWidth (64 by default), with the
            // name repeated on each one. The value is never cut for a name that is already too
            // long.
            while (wrapHeaders && value.length() + name.length() + ArmorUtil.length(": ") > lineWidth
                   && lineWidth - name.length() - ArmorUtil.length(": ") > 0)
            {
               out.append(name.asString());
               out.append(": ");
               out.append(value.asString(), lineWidth - name.length() - ArmorUtil.length(": "));

               if (out.charAt(out.length() - 1) != '\n')
               {
                  out.append("\r\n");
               }

               value.removeFirst(lineWidth - name.length() - ArmorUtil.length(": "));
            }

            out.append(name.asString());
            out.append(": ");
            out.append(value.asString());

            if (out.charAt(out.length() - 1) != '\n')
            {
               out.append("\r\n");
            }
         }
      }

      out.append("\r\n");
   }

   private void writeRaw(byte[] buf, int offset, int count)
   {
      try
      {
         output.write(buf, offset, count);
      }
      catch (IOException e)
      {
         ByteBuffer2 message = new ByteBuffer2();
         message.setText("An I/O exception has occurred: ");
         message.append(CoreException.messageOf(e));
         throw new CoreException(e, 116, message.asString());
      }
   }

   private void flushChunk(boolean signed) throws CoreException
   {
      if (chunkLimit > 0)
      {
         ByteBuffer2 line = new ByteBuffer2();
         line.append(pendingOutput);
         pendingOutput.clear();

         for (int i = 0; i < chunkLimit; i++)
         {
            line.append(chunkBuffer[i]);

            if (chunkBuffer[i] == 10)
            {
               formatLine(line);
               writeRaw(line.bytes(), 0, line.length());
               line.clear();
            }
         }

         chunkLimit = 0;

         // In signed mode an unfinished last line is held back, so a later chunk can complete it
         // before it is escaped.
         if (line.length() > 0)
         {
            if (signed)
            {
               pendingOutput.append(line);
            }
            else
            {
               formatLine(line);
               writeRaw(line.bytes(), 0, line.length());
            }
         }
         else if (!signed)
         {
            writeRaw(lineBreak, 0, 2);
         }
      }

      // When writing switches from cleartext to body, the signature block header is written here.
      if (!signed && state == 2)
      {
         ByteBuffer2 header = new ByteBuffer2();
         writeHeaders(5, header, false);
         writeRaw(header.bytes(), 0, header.length());
         state = 3;
      }

      if (readLimit > 0)
      {
         crc24 = updateCrc24(readBuffer, readLimit, crc24);
         pendingOutput.append(ByteUtil2.encodeBase64(readBuffer, 0, readLimit, false));
         readLimit = 0;
         int offset = 0;
         int pending = pendingOutput.length();
         byte[] pendingBytes = pendingOutput.bytes();

         // Writes only full lines of lineWidth characters. The remainder stays pending for the
         // next flush or for finishWriting.
         while (pending >= lineWidth)
         {
            writeRaw(pendingBytes, offset, lineWidth);
            writeRaw(lineBreak, 0, 2);
            offset += lineWidth;
            pending -= lineWidth;
         }

         pendingOutput.removeFirst(offset);
      }
   }

   private void formatLine(ByteBuffer2 line)
   {
      ArmorUtil.stripLineEnding(line);

      // Puts "- " before any line that starts with a dash, so it cannot be read as an armor
      // boundary.
      if (line.startsWith("-"))
      {
         ByteBuffer2 prefixed = new ByteBuffer2();
         prefixed.setText("- ");
         prefixed.append(line.asString());
         line.setText(prefixed.asString());
      }

      line.append("\r\n");
   }

   private void reportProgress(long count)
   {
      if (listener != null)
      {
         // A stream of unknown length has no percentage to give.
         listener.onProgress(count, 0);
      }
   }

   private static String getArmorLabel(int type)
   {
      switch (type)
      {
         case 0:
            return "PGP MESSAGE";

         case 1:
            return "PGP PUBLIC KEY BLOCK";

         case 2:
            return "PGP PRIVATE KEY BLOCK";

         case 3:
         case 4:
            return "PGP MESSAGE, PART ";

         case 5:
            return "PGP SIGNATURE";

         case 6:
            return "PGP SIGNED MESSAGE";

         default:
            return "";
      }
   }

   private static int crc24Of(ByteBuffer2 data, int crc)
   {
      return updateCrc24(data.bytes(), data.length(), crc);
   }

   private static int updateCrc24(byte[] bytes, int length, int crc)
   {
      int value = crc;

      if (length <= 0)
      {
         return value;
      }

      int pos = 0;

      while (pos < length)
      {
         // The table-driven CRC-24 step. The high bits above 24 are left in and only masked off in
         // encodeCrc24.
         value = (value << 8) ^ ArmorUtil.crc24Table[(value >> 16 ^ bytes[pos++]) & 0xFF];
      }

      return value;
   }

   private static void encodeCrc24(int crc, ByteBuffer2 out)
   {
      int masked = crc & 0xFFFFFF;
      ByteBuffer2 encoded = new ByteBuffer2();
      // The 24-bit CRC is written as 3 bytes, which base64-encode to exactly 4 characters.
      ArmorUtil.appendInt(encoded, masked, 3);
      out.clear();
      out.appendBase64(encoded.bytes(), 3);
   }

   private static void writeChecksum(ByteBuffer2 line, ByteBuffer2 out)
   {
      encodeCrc24(crc24Of(line, 11994318), out);
   }

   public static void armorEncode(ByteBuffer2 out, byte[] data, int length, int type)
   {
      ArmorDecoder armor = new ArmorDecoder();
      armor.setPayload(data, length);
      armor.setArmorType(type);
      armor.writeArmor(out);
   }
}
