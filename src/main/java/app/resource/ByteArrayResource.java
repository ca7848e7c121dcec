/*
 * Wraps a copy of a byte array as a Glide Resource whose size is the array length.
 */
package app.resource;

import com.bumptech.glide.load.engine.Resource;

import java.util.Arrays;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] bytes;

    public ByteArrayResource(byte[] toCopy) {
        this.bytes = Arrays.copyOf(toCopy, toCopy.length);
    }

    @Override
    public byte[] get() {
        // Returns the internal copy, so writes to it change this resource.
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public void recycle() {
        // Do nothing
    }
}
