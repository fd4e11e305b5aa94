/*
 * Wraps a non-null byte array as a Glide Resource, reporting the array length as its size; recycle
 * does nothing because no pooled memory is held.
 */
package app.bytes;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ByteArrayData implements Resource<byte[]> {
    private final byte[] bytes;

    public ByteArrayData(byte[] bytes) {
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public void recycle() {

    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }
}
