package io.evbenor.core.media

import android.graphics.Bitmap
import java.nio.ByteBuffer

class PixelBuffer(
    private val bytes: ByteArray,
) {

    /**
     * Uses the shared width and height, not the size the bytes came from. For ARGB_8888 the bytes
     * must cover width*height*4, e.g. 1280*720*4 = 3,686,400.
     */
    fun toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(this.toByteBuffer())
        return bitmap
    }
    companion object {
        /**
         * Shared by all instances and defaulting to 1280x720 until a setter runs.
         */
        private var width = 1280
        private var height = 720

        fun setHeight(heightCustom : Int){
            height = heightCustom
        }

        fun setWidth(widthCustom : Int){
            width = widthCustom
        }

        fun fromBitmap(bitmap: Bitmap): PixelBuffer {
            val byteBuffer = ByteBuffer.allocate(bitmap.byteCount)
            bitmap.copyPixelsToBuffer(byteBuffer)
            return fromByteBuffer(byteBuffer)
        }

        fun fromByteBuffer(byteBuffer: ByteBuffer): PixelBuffer {
            // array() returns the heap buffer's backing array and ignores the position left by the
            // copy.
            return PixelBuffer(byteBuffer.array())
        }
    }

    fun toByteBuffer(): ByteBuffer {
        // Wraps the same array, so writes through the buffer change this PixelBuffer.
        return ByteBuffer.wrap(bytes)
    }

}
