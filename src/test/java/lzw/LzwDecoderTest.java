package lzw;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Codes packed here decode to their text, including a code used in the same step it is defined. */
public class LzwDecoderTest {

    /** Packs 9-bit codes most significant bit first, as PDF LZW streams are. */
    private static byte[] pack(int... codes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int code : codes) {
            buffer = (buffer << 9) | code;
            bits += 9;
            while (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write((buffer << (8 - bits)) & 0xff);
        }
        return out.toByteArray();
    }

    @Test
    public void decodesCodesIntoText() {
        // clear, 'A', 'B', 258 ("AB", defined by the step before), 'A', 261 ("AA", defined by this step), end
        byte[] encoded = pack(256, 'A', 'B', 258, 'A', 261, 257);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();

        new LzwDecoder().decode(encoded, decoded);

        assertEquals("ABABAAA", new String(decoded.toByteArray(), StandardCharsets.US_ASCII));
    }
}
