/*
 * Stand-in for the management server (not the server itself): the media it sends. Video frames are
 * JPEG images drawn here (camera name and frame time) behind the 36-byte little-endian frame header
 * the app's video channel reads; audio is a stream of MPEG-1 Layer III frames.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Media {
    static final int HEADER_SIZE = 36;

    /**
     * One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, stereo, no CRC: 417 bytes. Side information
     * and main data are all zero (no Huffman data, global gain 0), which a decoder plays as silence:
     * the stand-in's microphones hear nothing.
     */
    static final byte[] MP3_FRAME = new byte[417];
    /** Duration of one such frame: 1152 samples at 44.1 kHz, in microseconds. */
    static final long MP3_FRAME_MICROS = 1152L * 1000000L / 44100L;

    static {
        MP3_FRAME[0] = (byte) 0xFF;
        MP3_FRAME[1] = (byte) 0xFB;
        MP3_FRAME[2] = (byte) 0x90;
        MP3_FRAME[3] = (byte) 0x00;
    }

    private Media() {
    }

    /** Draws a frame: the camera's name, the frame's time, the mode and (for PTZ) the position. */
    static byte[] drawFrame(String cameraName, long time, String mode, String ptz, int width, int height) {
        int w = Math.max(64, Math.min(width, 1920));
        int h = Math.max(48, Math.min(height, 1080));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(20, 40, 60));
        g.fillRect(0, 0, w, h);
        // A bar that moves with the time, so that consecutive frames differ visibly.
        int x = (int) ((time / 40) % w);
        g.setColor(new Color(60, 120, 180));
        g.fillRect(x, 0, Math.max(4, w / 40), h);
        int size = Math.max(10, h / 14);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        g.drawString(cameraName, size / 2, size * 3 / 2);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, size));
        g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)), size / 2, size * 3);
        g.drawString(mode, size / 2, size * 9 / 2);
        if (ptz != null) {
            g.drawString("PTZ: " + ptz, size / 2, size * 6);
        }
        g.dispose();
        return encode(img, "jpg");
    }

    /** A plain placeholder map tile: one colour, its border, and its z/x/y. */
    static byte[] drawTile(int z, int x, int y) {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(222, 230, 214));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(150, 160, 140));
        g.drawRect(0, 0, 255, 255);
        g.setColor(new Color(60, 70, 60));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString(z + "/" + x + "/" + y, 8, 20);
        g.dispose();
        return encode(img, "png");
    }

    /** A plain placeholder co-branding logo: a filled circle on white, size x size pixels. */
    static byte[] drawLogo(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(30, 90, 160));
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        return encode(img, "png");
    }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Header + payload, as one block to write at once. */
    static byte[] frame(String videoId, long timestamp, int frameNumber, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(guidBytes(UUID.fromString(videoId)));
        b.putLong(timestamp);
        b.putInt(frameNumber);
        b.putInt(payload.length);
        b.putShort((short) HEADER_SIZE);
        b.putShort((short) 0);
        b.put(payload);
        return b.array();
    }

    /**
     * A playback frame: header, the frame info extension (0x001) with the camera's source size, the shown
     * region of the source (all of it), the frame's size and its flags, then the picture. At a time with no recording the payload is empty and the flags carry 0x0020 (no video
     * at the requested time).
     */
    static byte[] playbackFrame(String videoId, long timestamp, int frameNumber, byte[] payload, int width,
            int height, int sourceWidth, int sourceHeight, int flags) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + 48 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(guidBytes(UUID.fromString(videoId)));
        b.putLong(timestamp);
        b.putInt(frameNumber);
        b.putInt(payload.length);
        b.putShort((short) (HEADER_SIZE + 48));
        b.putShort((short) 0x001);
        b.putInt(sourceWidth).putInt(sourceHeight).putInt(0).putInt(0).putInt(sourceWidth).putInt(sourceHeight);
        b.putInt(width).putInt(height).putInt(flags).putInt(0).putLong(0);
        b.put(payload);
        return b.array();
    }

    /** The id in the byte order of the header: first three groups little-endian, the rest as is. */
    static byte[] guidBytes(UUID id) {
        ByteBuffer be = ByteBuffer.allocate(16);
        be.putLong(id.getMostSignificantBits());
        be.putLong(id.getLeastSignificantBits());
        byte[] u = be.array();
        return new byte[] { u[3], u[2], u[1], u[0], u[5], u[4], u[7], u[6],
                u[8], u[9], u[10], u[11], u[12], u[13], u[14], u[15] };
    }

    /** Reads the 36-byte header of an uploaded block: {payload size, header size}. */
    static int[] readHeader(byte[] block) {
        if (block.length < HEADER_SIZE) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        return new int[] { b.getInt(28), b.getShort(32) & 0xFFFF };
    }
}
