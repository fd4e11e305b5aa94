/*
 * Glide DataRewinder for ByteBuffer data that resets the buffer position to zero before each
 * handout, so every consumer reads from the start. The nested Factory builds one rewinder per
 * buffer.
 */
package app.bytes;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferFetcher implements DataRewinder<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferFetcher(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer rewindAndGet() {
        // Called through Buffer so the call does not bind to the covariant ByteBuffer.position(int)
        ((Buffer) buffer).position(0);
        // Only the position is reset; the limit is left as is, so reads stop wherever the limit
        // already sits.
        return buffer;
    }

    /**
     * Registered by data class: getDataClass tells Glide this factory handles ByteBuffer inputs.
     */
    public static class Factory implements DataRewinder.Factory<ByteBuffer> {
        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return new ByteBufferFetcher(data);
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }
    }

    @Override
    public void cleanup() {

    }
}
