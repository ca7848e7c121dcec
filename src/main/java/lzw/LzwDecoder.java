package lzw;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.error_messages.MessageLocalization;

import java.io.IOException;
import java.io.OutputStream;

/** LZW decoder class */
public class LzwDecoder {

   /** The LZW code table */
   byte[][] table;

   /** The decoded output */
   OutputStream output;

   /** The input encoded bytes */
   byte[] input = null;

   /** Next free entry in the table */
   int nextCode;

   /** The current code width */
   int codeWidth = 9;

   /** The current input position */
   int inputPos;

   /** 
    * Bit buffer from which we pick up the codes.
    */
   int bitBuffer = 0;

   /** 
    * The number of valid bits in the buffer (right aligned).
    */
   int bitCount = 0;

   /** Array of masks for extracting codes when the code width is 9-12 bits */
   int[] widthMasks = new int[] {0x01ff, 0x03ff, 0x07ff, 0x0fff};

   int outCount;

   /** Add one new entry at the end of the table */
   public void addEntry(byte[] entry) {
      table[nextCode++] = entry;
      // Width grows once nextCode reaches 511, 1023 and 2047, one short of 512, 1024 and 2048. So
      // the code read right after adding entry 510 is already 10 bits wide. Width never goes past
      // 12.
      switch(nextCode) {
         case 511:  codeWidth = 10; break;
         case 1023: codeWidth = 11; break;
         case 2047: codeWidth = 12; break;
      }
   }

   /** Add a new entry at the end of the table by concatenating the given bytes */
   public void addConcatenated(byte[] src, byte newByte) {
      byte[] concatenated = new byte[src.length + 1];
      System.arraycopy(src, 0, concatenated, 0, src.length);
      concatenated[concatenated.length - 1] = newByte;
      table[nextCode++] = concatenated;
      // These width steps must stay identical to addEntry, or the bit reader falls out of step
      // with the codes.
      switch(nextCode) {
         case 511:  codeWidth = 10; break;
         case 1023: codeWidth = 11; break;
         case 2047: codeWidth = 12; break;
      }
   }

   /** Return a copy of the given bytes with one byte appended */
   public byte[] appendByte(byte[] src, byte newByte) {
      byte[] appended = new byte[src.length + 1];
      System.arraycopy(src, 0, appended, 0, src.length);
      appended[appended.length - 1] = newByte;      
      return appended;
   }

   /**
    * Decode data.
    *
    * @param input the input bytes
    * @param output the output for decoded data
    */
   public void decode(byte[] input, OutputStream output) {
      // reject the unsupported LZW flavour
      if (input[0] == 0 && input[1] == 1) {
         throw new RuntimeException(MessageLocalization.getMessage("lzw.flavour.not.supported"));
      }

      // Starts every call from a fresh table at width 9, whatever a previous decode left behind.
      reset();
      this.input = input;
      this.output = output;
      inputPos = 0;
      outCount = 0;
      bitBuffer = 0;
      bitCount = 0;

      int prevCode = 0;
      while (true) {
         int code = readCode();
         // 257 ends decoding. readCode also returns it when input runs out, so a truncated stream
         // stops without error.
         if (code == 257) {
            break;
         }
         // After a clear, the first code is written as is and no entry is added, since there is no
         // previous string to extend.
         if (code == 256) {
            reset();
            prevCode = readCode();
            if (prevCode == 257) {
               break;
            }
            writeEntry(table[prevCode]);
         }
         else if (code < nextCode) {
            byte[] entry = table[code];
            writeEntry(entry);
            byte[] prevEntry = table[prevCode];
            addConcatenated(prevEntry, entry[0]);
            prevCode = code;
         }
         else {
            byte[] prevEntry = table[prevCode];
            byte[] entry = appendByte(prevEntry, prevEntry[0]);
            writeEntry(entry);
            addEntry(entry);
            prevCode = code;
         }
      }
   }

   /** Read the next <code>codeWidth</code> bits from input */
   public int readCode() {
      try {
         // bitCount stays below 8 between calls, so one or two new bytes always cover a 9-12 bit
         // code.
         bitBuffer = (bitBuffer << 8) | (input[inputPos++] & 0xff);
         bitCount += 8;
         int bitsToRead = codeWidth;
         if (bitCount < bitsToRead) {
            bitBuffer = (bitBuffer << 8) | (input[inputPos++] & 0xff);
            bitCount += 8;
         }
         // Example: width 9 with 16 bits buffered shifts right by 7, masks with 0x1ff and leaves 7
         // bits. Older bits above are dropped by the mask.
         int out = (bitBuffer >> (bitCount - bitsToRead)) & widthMasks[bitsToRead - 9];
         bitCount -= bitsToRead;
         return out;
      }
      catch (ArrayIndexOutOfBoundsException e) {
         // IndexOutOfBounds ==> End of stream
         return 257;
      }
   }

   /** Reset the table */
   public void reset() {
      // Codes 0-255 are single bytes. 256 and 257 are control codes, so the first free code is
      // 258.
      table = new byte[8192][];
      for (int code = 0; code < 256; ++code) {
         table[code] = new byte[1];
         table[code][0] = (byte) code;
      }
      nextCode = 258;
      codeWidth = 9;
   }

   /** Write an entry to the output */
   public void writeEntry(byte[] entry) {
      try {
         output.write(entry);
      }
      catch (IOException e)
      {
         throw new ExceptionConverter(e);
      }
   }
}
