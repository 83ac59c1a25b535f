/*
 * Writes frames byte for byte in the stream layout and reads them back in the same steps as the
 * stream reader, checking each value taken from the header, the extensions and the payload. The
 * read helper first checks the sync pattern, then builds the frame from the 36-byte header, then
 * reads as many extension bytes as the header size adds beyond 36, and finally reads the data. The
 * last test covers a frame that has no stream behind it.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.Test;

/**
 * A frame written the way the server sends it (36-byte little-endian header, extensions, JPEG) is
 * read back the way VideoStream reads it.
 */
public class VideoFrameTest {

    private static final String VIDEO_ID = "0a1b2c3d-4e5f-6789-abcd-ef0123456789";
    private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F',
            0, (byte) 0xFF, (byte) 0xD9 };

    /** The video id in the byte order of the stream: the first three groups byte-swapped. */
    private static byte[] guidBytes(String id) {
        UUID uuid = UUID.fromString(id);
        ByteBuffer be = ByteBuffer.allocate(16);
        be.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        byte[] b = be.array();
        // For this id the stream begins 3d 2c 1b 0a 5f 4e 89 67, and the last eight bytes stay in
        // order.
        return new byte[] { b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13],
                b[14], b[15] };
    }

    /**
     * The 36 bytes are the 16-byte id, an 8-byte time, then 4-byte number, 4-byte payload length,
     * 2-byte header size and 2-byte flags, where the header size includes the extensions: with 56
     * extension bytes it is 92.
     */
    private static byte[] frame(long time, int number, short flags, byte[] extensions, byte[] payload) {
        ByteBuffer header = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        header.put(guidBytes(VIDEO_ID));
        header.putLong(time);
        header.putInt(number);
        header.putInt(payload.length);
        header.putShort((short) (36 + extensions.length));
        header.putShort(flags);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array(), 0, 36);
        out.write(extensions, 0, extensions.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** The comparison of VideoStream.findSyncPattern at offset 0. */
    private static boolean syncMatches(byte[] data, byte[] p) {
        // The same reordering as guidBytes undoes its swap, so this matches only if
        // createSyncPattern gives the id's bytes in plain big-endian order.
        int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
        for (int i = 0; i < 16; i++) {
            if (data[order[i]] != p[i]) {
                return false;
            }
        }
        return true;
    }

    /** Reads one frame as VideoStream.run does, for the extensions 0x001 and 0x004. */
    private static VideoFrame read(DataInputStream in) throws IOException {
        byte[] header = new byte[36];
        in.readFully(header);
        assertTrue("sync pattern", syncMatches(header, VideoFrame.createSyncPattern(VIDEO_ID)));
        VideoFrame vf = new VideoFrame(VIDEO_ID, header);
        short flags = vf.getExtensionFlags();
        // Extension bytes are read only when a flag is set, and their count is the header size
        // minus the fixed 36.
        if (flags != 0) {
            byte[] ext = new byte[vf.getHeaderSize() - 36];
            in.readFully(ext);
            int offset = 0;
            if ((flags & 1) == 1) {
                vf.readExtensionFlag1(ext, false);
                // Extension 1 takes 48 bytes, twelve ints, so when both are present extension 4
                // starts right after it.
                offset += 48;
            }
            if ((flags & 4) == 4) {
                vf.readExtensionFlag4(ext, offset);
                offset += 8;
            }
        }
        // With a data size of zero no data is read and the frame gets none.
        if (vf.getDataSize() != 0) {
            byte[] data = new byte[vf.getDataSize()];
            in.readFully(data);
            vf.setData(data);
        }
        return vf;
    }

    @Test
    public void headerAndJpegAreParsed() throws IOException {
        // A time above the int range shows that all eight bytes of the timestamp are read.
        long time = 1765791234567L;
        byte[] bytes = frame(time, 42, (short) 0, new byte[0], JPEG);

        VideoFrame vf = read(new DataInputStream(new ByteArrayInputStream(bytes)));

        assertEquals(time, vf.getTimeStamp());
        assertEquals(time, vf.getTimestamp());
        assertEquals(42L, vf.getFrameNumber());
        assertEquals(JPEG.length, vf.getDataSize());
        assertEquals(36, vf.getHeaderSize());
        assertArrayEquals(JPEG, vf.getData());
        assertEquals(JPEG.length, vf.getSize());
        assertEquals(1, vf.getImageCount());
        assertEquals(VIDEO_ID, vf.getVideoId());
        assertNull("no frame info without extension 0x001", vf.frameInfo);
    }

    @Test
    public void extensionsFillFrameInfoAndStatistics() throws IOException {
        ByteBuffer ext = ByteBuffer.allocate(48 + 8).order(ByteOrder.LITTLE_ENDIAN);
        // source 1920x1080, crop (480,270)-(1440,810), frame 640x360, flags 0x40, factor 2
        ext.putInt(1920).putInt(1080).putInt(480).putInt(270).putInt(1440).putInt(810).putInt(640).putInt(360)
                .putInt(0x40).putInt(2).putInt(0).putInt(0);
        // Extension 4 is two ints, read back as the frame count and the duration.
        ext.putInt(25).putInt(1000);
        // 1 | 4 is 5, which sets both extension flags, and the header size field becomes 36 + 56 =
        // 92.
        byte[] bytes = frame(5L, 7, (short) (1 | 4), ext.array(), JPEG);

        VideoFrame vf = read(new DataInputStream(new ByteArrayInputStream(bytes)));

        VideoFrame.FrameInfo2 info = vf.frameInfo;
        assertNotNull(info);
        assertEquals(640, info.getWidth());
        assertEquals(360, info.getHeight());
        assertEquals(1920, info.getSourceWidth());
        assertEquals(1080, info.getSourceHeight());
        assertEquals(480, info.getCropLeft());
        assertEquals(810, info.getCropBottom());
        // The zoom width is the width of the crop, 1440 minus 480 = 960.
        assertEquals(960, info.getZoomWidth());
        assertEquals(0x40, info.getFlags());
        // The last non-zero int, 2, comes back as the float scale.
        assertEquals(2f, info.getScale(), 0f);
        // The check uses ==, so info and header are the very frameInfo object and not copies.
        assertTrue(vf.info == info && vf.header == info);
        assertEquals(25, vf.stats.getFrameCount());
        assertEquals(1000L, vf.stats.getDurationMillis());
        assertArrayEquals(JPEG, vf.getData());
    }

    @Test
    public void placeholderFrameHasTheGivenSize() {
        // The constructor that takes only the id gives a frame without data, so its size is set
        // directly and its length is 0.
        VideoFrame vf = new VideoFrame(VIDEO_ID);
        vf.setSize(16, 16);
        assertEquals(16, vf.getInfo().getWidth());
        assertEquals(16, vf.resolution.getHeight());
        assertEquals(0, vf.getLength());
    }
}
