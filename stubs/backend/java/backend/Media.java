// Part of the backend stand-in: the media files it serves, made from an item's data (its length, a quality's size, a caption's lines).
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A video is a WebM (Matroska) file with one VP8 track, a frame a second, each second a cluster
 * with its cue, so players can seek in it; an audio item is a 16-bit mono PCM WAV file; a live
 * session's recording is an HLS playlist of 10-second segments of ADTS (AAC) frames; captions are
 * WebVTT with a caption's lines spread over the video's length.
 */
final class Media {

    private Media() {
    }

    /** The picture size of a quality name ("720p": 1280x720); 360p when it names none. */
    static byte[] webm(int seconds, String quality) {
        int height = quality != null && quality.matches("\\d+p") ? Integer.parseInt(quality.replace("p", "")) : 360;
        byte[] info = element(0x1549A966, concat(element(0x2AD7B1, uint(1_000_000)),
                element(0x4489, ByteBuffer.allocate(8).putDouble(seconds * 1000.0).array())));
        byte[] tracks = element(0x1654AE6B, element(0xAE, concat(element(0xD7, uint(1)), element(0x73C5, uint(1)),
                element(0x83, uint(1)), element(0x86, "V_VP8".getBytes(StandardCharsets.US_ASCII)),
                element(0xE0, concat(element(0xB0, uint(height * 16 / 9)), element(0xBA, uint(height)))))));
        byte[][] clusters = new byte[seconds][];
        for (int s = 0; s < seconds; s++) {
            byte[] frame = ByteBuffer.allocate(12).put(new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}).putInt(s).putInt(height).array();
            clusters[s] = element(0x1F43B675, concat(element(0xE7, uint(s * 1000L)), element(0xA3, frame)));
        }
        int cueSize = element(0xBB, concat(element(0xB3, uint(0)), element(0xB7, concat(element(0xF7, uint(1)), element(0xF1, uint(0)))))).length;
        long position = info.length + tracks.length + 12L + (long) cueSize * seconds;
        ByteArrayOutputStream cues = new ByteArrayOutputStream();
        for (int s = 0; s < seconds; s++) {
            cues.writeBytes(element(0xBB, concat(element(0xB3, uint(s * 1000L)), element(0xB7, concat(element(0xF7, uint(1)), element(0xF1, uint(position)))))));
            position += clusters[s].length;
        }
        byte[] header = element(0x1A45DFA3, concat(element(0x4286, uint(1)), element(0x42F7, uint(1)), element(0x42F2, uint(4)),
                element(0x42F3, uint(8)), element(0x4282, "webm".getBytes(StandardCharsets.US_ASCII)), element(0x4287, uint(2)),
                element(0x4285, uint(2))));
        return concat(header, element(0x18538067, concat(info, tracks, element(0x1C53BB6B, cues.toByteArray()), concat(clusters))));
    }

    /** Silence, 8 kHz mono. */
    static byte[] wav(int seconds) {
        int data = seconds * 8000 * 2;
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data).array();
    }

    /** The playlist of a recording: its segments "0.aac", "1.aac", ..., each asked for with the given query. */
    static String hlsPlaylist(int seconds, String query) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int s = 0; s < seconds; s += 10)
            m3u8.append("#EXTINF:").append(Math.min(10, seconds - s)).append(".0,\n").append(s / 10).append(".aac?").append(query).append('\n');
        return m3u8.append("#EXT-X-ENDLIST\n").toString();
    }

    /** One segment: AAC-LC frames at 8 kHz mono, 1024 samples each. */
    static byte[] adtsSegment(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 7 + 4;
        for (int i = 0; i < seconds * 8000 / 1024; i++)
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x6C, (byte) (0x40 | (length >> 11)), (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC, 0x21, 0x10, 0x04, 0x60});
        return out.toByteArray();
    }

    /** The lines one after another, sharing the length evenly. */
    static String vtt(int seconds, java.util.List<String> lines) {
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        long each = seconds * 1000L / Math.max(1, lines.size());
        for (int i = 0; i < lines.size(); i++)
            vtt.append('\n').append(time(i * each)).append(" --> ").append(time((i + 1) * each)).append('\n').append(lines.get(i)).append('\n');
        return vtt.toString();
    }

    private static String time(long ms) {
        return String.format("%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** An EBML element: its id, its size in 8 bytes, its payload. */
    private static byte[] element(int id, byte[] payload) {
        byte[] idBytes = id > 0xFFFFFF ? new byte[] {(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id}
                : id > 0xFFFF ? new byte[] {(byte) (id >> 16), (byte) (id >> 8), (byte) id}
                : id > 0xFF ? new byte[] {(byte) (id >> 8), (byte) id} : new byte[] {(byte) id};
        return concat(idBytes, ByteBuffer.allocate(8).putLong(payload.length | 0x0100_0000_0000_0000L).array(), payload);
    }

    private static byte[] uint(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }
}
