/*
 * Parses the binary frames of a video channel into a value object. The two-argument constructor
 * reads the fixed 36-byte header. The caller then runs the readExtensionFlag methods over the
 * extension bytes, with offsets it works out from the header flags, and finally sets the payload
 * and any leftover extension bytes. An extension reader that finds too few bytes leaves its fields
 * unchanged, so a short block yields a frame with defaults rather than an exception. Several
 * public fields and getters are aliases for one FrameInfo2 or one value.
 */
package app.model;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One frame of a video channel: the 36-byte header, the header extensions and the payload (an
 * encoded still image, normally a JPEG).
 *
 * <p>Header layout, all integers little-endian:
 * <pre>
 *  0  16  video id GUID: UUID bytes 3,2,1,0,5,4,7,6 then 8..15 as they are
 * 16   8  time stamp, ms since the epoch
 * 24   4  frame number
 * 28   4  payload size in bytes
 * 32   2  header size including these 36 bytes and all extensions
 * 34   2  extension flags
 * </pre>
 * The extensions follow in flag-bit order:
 * <pre>
 * 0x001  48  frame info (see {@link FrameInfo2}): source width, source height, crop left, top,
 *            right, bottom, frame width, frame height, flags, resampling factor (in 1/1000 when
 *            the extended resampling factor is supported, else a whole factor), 8 reserved
 * 0x002   8  int64 sequence number of the recording the frame belongs to
 * 0x004   8  statistics: int32 frames received, int32 period in ms
 * 0x008   n  int32 n (the block length including this field), then n-4 bytes of UTF-8
 *            "Key=Value" lines (Codec, Mode, Type, Command, Statistics)
 * 0x010   8  int32 number of images in the payload, 4 reserved
 * 0x020  48  geo block (read by nobody here)
 * 0x040  52  display info: the first ten int32 of the 0x001 layout, 12 reserved
 * 0x080  24  reserved
 * 0x100  16  reserved
 * 0x200  16  resolution: int32 width, height, source width, source height
 * </pre>
 * Any bytes after the known extensions are kept as extension data.
 */
public class VideoFrame {

    /** Size of the fixed header. */
    public static final int HEADER_SIZE = 36;

    /**
     * Bytes the 0x001 reader requires; the byte-reading FrameInfo2 constructor reads only the
     * first 40 of them.
     */
    private static final int FRAME_INFO_SIZE = 48;
    /**
     * Bytes the 0x040 reader requires before it parses; like 0x001, only the first 40 are read.
     */
    private static final int DISPLAY_INFO_SIZE = 52;

    private final String videoId;

    private long timeStamp = 0;
    /**
     * Held as a long, so an unsigned 32-bit frame number above 2147483647 stays positive.
     */
    private long frameNumber = 0;
    /**
     * The announced payload size, as a signed int; it is not compared with the length of data.
     */
    private int dataSize = 0;
    /**
     * Defaults to 36, so a frame built without header bytes still reports the fixed size.
     */
    private int headerSize = HEADER_SIZE;
    /**
     * A short, so the top bit makes it negative: 0x8000 reads back as -32768, and masking with
     * 0xFFFF gives the unsigned value.
     */
    private short extensionFlags = 0;

    private byte[] data = null;
    private byte[] extensionData = null;

    private long sequence = 0;
    /**
     * -1 means the frame had no 0x010 extension; getImageCount then falls back to the payload
     * length.
     */
    private int imageCount = -1;

    /** The whole variable extension block (flag 0x008), length field included. */
    public byte[] variableExtension = null;

    /** The "Key=Value" entries of the variable extension; null when the frame had none. */
    public Map<String, String> format = null;

    /** The frame info of extension 0x001 (or of {@link #setSize(int, int)}); null without one. */
    public FrameInfo2 frameInfo = null;
    /** Same object as {@link #frameInfo}. */
    public FrameInfo2 info = null;
    /** Same object as {@link #frameInfo}. */
    public FrameInfo2 header = null;
    /** Same object as {@link #frameInfo}. */
    public FrameInfo2 image = null;
    /** The display info of extension 0x040, else the frame info. */
    public FrameInfo2 displayInfo = null;
    /** The resolution of extension 0x200, else the frame info. */
    public FrameInfo2 resolution = null;

    /** The statistics of extension 0x004; null without one. */
    public Stats stats = null;

    /**
     * An empty frame of a video channel.
     *
     * @param videoId the video channel id; may be null
     */
    public VideoFrame(String videoId) {
        this.videoId = videoId;
    }

    /**
     * A frame whose fixed header is at the start of {@code header}.
     *
     * @param videoId the video channel id
     * @param header  at least the 36 header bytes
     */
    public VideoFrame(String videoId, byte[] header) {
        this.videoId = videoId;
        // A null or short header leaves every field at its default, so the frame reports time 0,
        // frame 0 and header size 36.
        if (header == null || header.length < HEADER_SIZE) {
            return;
        }
        // The 16-byte video id at offset 0 is not read; the id comes from the videoId argument.
        timeStamp = readLong(header, 16);
        // Masked to keep the unsigned value: bytes FF FF FF FF give 4294967295, not -1.
        frameNumber = readInt(header, 24) & 0xFFFFFFFFL;
        dataSize = readInt(header, 28);
        // Masked the same way, so a header size of 0xFFFF reads as 65535.
        headerSize = readShort(header, 32) & 0xFFFF;
        extensionFlags = readShort(header, 34);
    }

    /**
     * The 16 bytes that start each frame header of a channel, in the order VideoStream compares
     * them: the big-endian bytes of the video id UUID. An id that is not a UUID gives its first 16
     * UTF-8 bytes, zero padded.
     */
    public static byte[] createSyncPattern(String videoId) {
        byte[] pattern = new byte[16];
        // A null id gives 16 zero bytes.
        if (videoId == null) {
            return pattern;
        }
        try {
            UUID uuid = UUID.fromString(videoId);
            long msb = uuid.getMostSignificantBits();
            long lsb = uuid.getLeastSignificantBits();
            for (int i = 0; i < 8; i++) {
                // Writes each half most significant byte first, so for
                // 00112233-4455-6677-8899-aabbccddeeff the pattern runs 00, 11, 22 up to ff in
                // that order.
                pattern[i] = (byte) (msb >>> (8 * (7 - i)));
                pattern[8 + i] = (byte) (lsb >>> (8 * (7 - i)));
            }
        } catch (IllegalArgumentException e) {
            // A non-UUID id is copied as UTF-8 up to 16 bytes: a longer id is cut and a shorter
            // one keeps the zero padding, so ids that share their first 16 bytes give the same
            // pattern.
            byte[] text = videoId.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, pattern, 0, Math.min(text.length, pattern.length));
        }
        return pattern;
    }

    /** Reads a little-endian int32. */
    protected static int readInt(byte[] data, int offset) {
        // Each byte is masked with 0xFF before shifting, because Java bytes are signed and 0x80
        // would otherwise spread ones into the upper bits.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    /** Reads a little-endian int16. */
    protected static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    /** Reads a little-endian int64. */
    protected static long readLong(byte[] data, int offset) {
        // The low half is masked so its sign does not fill the upper 32 bits: bytes FF FF FF FF 00
        // 00 00 00 give 4294967295, where without the mask they would give -1.
        return (readInt(data, offset) & 0xFFFFFFFFL) | ((long) readInt(data, offset + 4)) << 32;
    }

    private static boolean fits(byte[] ext, int offset, int size) {
        // True only when size bytes starting at offset lie inside ext; a null array or a negative
        // offset always fails.
        return ext != null && offset >= 0 && offset + size <= ext.length;
    }

    /**
     * Gives the frame a frame info of the given size, for example a placeholder frame.
     */
    public void setSize(int width, int height) {
        // Uses the same size as both frame size and source size, so the crop covers the whole
        // image and the scale is 0.
        setFrameInfo(new FrameInfo2(width, height, width, height));
    }

    private void setFrameInfo(FrameInfo2 frameInfo) {
        this.frameInfo = frameInfo;
        this.info = frameInfo;
        this.header = frameInfo;
        this.image = frameInfo;
        // Display info and resolution fall back to the frame info only when unset, so a 0x040 or
        // 0x200 extension read earlier is kept, while one read later replaces the fallback.
        if (displayInfo == null) {
            displayInfo = frameInfo;
        }
        if (resolution == null) {
            resolution = frameInfo;
        }
    }

    /**
     * Extension 0x001, the frame info, at the start of the extension block.
     *
     * @param extendedResampling whether the resampling factor is sent in 1/1000
     */
    public void readExtensionFlag1(byte[] ext, boolean extendedResampling) {
        // Always reads from offset 0, unlike the other readers, which take an offset.
        if (!fits(ext, 0, FRAME_INFO_SIZE)) {
            return;
        }
        setFrameInfo(new FrameInfo2(ext, 0, extendedResampling));
    }

    /** Extension 0x002, the sequence number. */
    public void readExtensionFlag2(byte[] ext, int offset) {
        if (fits(ext, offset, 8)) {
            sequence = readLong(ext, offset);
        }
    }

    /** Extension 0x004, the statistics. */
    public void readExtensionFlag4(byte[] ext, int offset) {
        if (fits(ext, offset, 8)) {
            // The period is read as unsigned, while the frame count stays a signed int.
            stats = new Stats(readInt(ext, offset), readInt(ext, offset + 4) & 0xFFFFFFFFL);
        }
    }

    /**
     * Extension 0x008, the variable block. Afterwards {@link #variableExtension} holds the block;
     * a length that does not fit the extension bytes takes the rest of them.
     */
    public void readExtensionFlag8(byte[] ext, int offset) {
        // An unusable offset still leaves an empty block, so the field is not null after this
        // call; format keeps its earlier value in that case.
        if (ext == null || offset < 0 || offset > ext.length) {
            variableExtension = new byte[0];
            return;
        }
        // Uses the length field only when its 4 bytes are present, it is at least 4 and it fits;
        // otherwise takes every byte from offset to the end. A field of 20 at offset 8 in a
        // 40-byte block copies bytes 8 to 27, while a field of 100 copies the 32 remaining bytes.
        int length = fits(ext, offset, 4) ? readInt(ext, offset) : -1;
        if (length < 4 || !fits(ext, offset, length)) {
            length = ext.length - offset;
        }
        variableExtension = new byte[length];
        System.arraycopy(ext, offset, variableExtension, 0, length);
        // Replaces any earlier map; a block of 4 bytes or fewer leaves it empty rather than null.
        format = new HashMap<>();
        if (length > 4) {
            String text = new String(variableExtension, 4, length - 4, StandardCharsets.UTF_8);
            // Splits on any run of CR and LF, so blank lines vanish. A line without '=' or
            // starting with it is skipped, keys and values are trimmed, and a repeated key keeps
            // the last value, so "Codec = H264" stores Codec mapped to H264.
            for (String line : text.split("[\\r\\n]+")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    format.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
    }

    /** Extension 0x010, the image count. */
    public void readExtensionFlag16(byte[] ext, int offset) {
        // Requires the whole 8-byte block but uses only the first int; a negative count makes
        // getImageCount fall back as if none had been sent.
        if (fits(ext, offset, 8)) {
            imageCount = readInt(ext, offset);
        }
    }

    /**
     * Extension 0x040, the display info.
     *
     * @param extendedResampling whether the resampling factor is sent in 1/1000
     */
    public void readExtensionFlag64(byte[] ext, int offset, boolean extendedResampling) {
        if (fits(ext, offset, DISPLAY_INFO_SIZE)) {
            // Replaces any fallback that setFrameInfo put here.
            displayInfo = new FrameInfo2(ext, offset, extendedResampling);
        }
    }

    /** Extension 0x200, the resolution. */
    public void readExtensionFlag512(byte[] ext, int offset) {
        if (fits(ext, offset, 16)) {
            // Reads width, height, source width and source height; the resulting FrameInfo2 crops
            // nothing and has scale 0.
            resolution = new FrameInfo2(readInt(ext, offset), readInt(ext, offset + 4), readInt(ext, offset + 8),
                    readInt(ext, offset + 12));
        }
    }

    /** Extension bytes after the known extensions. */
    public void setExtensionData(byte[] extensionData) {
        this.extensionData = extensionData;
    }

    public byte[] getExtensionData() {
        return extensionData;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /** @return the number of payload bytes held */
    public int getLength() {
        // Counts the bytes actually held, which may differ from getDataSize, the size the header
        // announced.
        return data == null ? 0 : data.length;
    }

    /** Same as {@link #getLength()}. */
    public int getDataLength() {
        return getLength();
    }

    /** Same as {@link #getLength()}. */
    public int getSize() {
        return getLength();
    }

    /** @return the payload size announced by the header */
    public int getDataSize() {
        return dataSize;
    }

    public long getFrameNumber() {
        return frameNumber;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public short getExtensionFlags() {
        return extensionFlags;
    }

    /** @return the time stamp in ms since the epoch */
    public long getTime() {
        return timeStamp;
    }

    /** Same as {@link #getTime()}. */
    public long getTimeStamp() {
        return timeStamp;
    }

    /** Same as {@link #getTime()}. */
    public long getTimestamp() {
        return timeStamp;
    }

    public long getSequence() {
        return sequence;
    }

    public String getVideoId() {
        return videoId;
    }

    public FrameInfo2 getInfo() {
        return frameInfo;
    }

    private String formatValue(String key) {
        // Null both when the frame had no 0x008 block and when the key is absent.
        return format == null ? null : format.get(key);
    }

    /** @return the codec of the payload ("H264", "H265", ...), or null for a still image */
    public String getCodec() {
        return formatValue("Codec");
    }

    /** Same as {@link #getCodec()}. */
    public String getCodecName() {
        return getCodec();
    }

    /** @return the stream mode, for example "Transcoded" */
    public String getMode() {
        return formatValue("Mode");
    }

    /** @return the stream type, for example "Segmented" */
    public String getType() {
        return formatValue("Type");
    }

    /** @return the command the frame answers, if the server named it */
    public String getCommand() {
        return formatValue("Command");
    }

    /** @return the statistics text of the server, or null */
    public String getStatistics() {
        return formatValue("Statistics");
    }

    /** @return the number of images in the payload: as sent, else 1 for a non-empty payload */
    public int getImageCount() {
        // Example: with no 0x010 block, 5000 payload bytes give 1 and an empty payload gives 0.
        if (imageCount >= 0) {
            return imageCount;
        }
        return getLength() > 0 ? 1 : 0;
    }

    /** @return the encoded image, or null when the frame carries none */
    public Object getImage() {
        // Returns the same array as getData, not a decoded image, or null when it is empty.
        return getLength() > 0 ? data : null;
    }

    /** @return the size of the encoded image */
    public int getImageSize() {
        return getLength();
    }

    @Override
    public String toString() {
        return "VideoFrame { videoId: " + videoId + ", frame: " + frameNumber + ", time: " + timeStamp + ", size: "
                + dataSize + ", headerSize: " + headerSize + ", flags: " + extensionFlags + " }";
    }

    /**
     * The statistics of a frame: how many frames the server counted over which period.
     */
    public static class Stats {
        private final int frameCount;
        private final long durationMillis;

        public Stats(int frameCount, long durationMillis) {
            this.frameCount = frameCount;
            this.durationMillis = durationMillis;
        }

        public int getFrameCount() {
            return frameCount;
        }

        public long getDurationMillis() {
            return durationMillis;
        }
    }

    /**
     * The geometry of a frame: its size, the size of the source image, the region of the source
     * that the frame shows (crop), the state flags and the resampling factor.
     */
    public class FrameInfo2 {
        /**
         * FrameInfo2 is an inner class, so each instance is tied to the VideoFrame that created it
         * and needs one to be constructed.
         */
        private final int width;
        private final int height;
        private final int sourceWidth;
        private final int sourceHeight;
        private final int cropLeft;
        private final int cropTop;
        private final int cropRight;
        private final int cropBottom;
        private final int flags;
        private final float scale;

        /**
         * A frame that shows the whole source, with no flags; a scale of 0 fits it to the view.
         */
        public FrameInfo2(int width, int height, int sourceWidth, int sourceHeight) {
            this.width = width;
            this.height = height;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.cropLeft = 0;
            this.cropTop = 0;
            // The crop spans the whole source, so getZoomWidth equals sourceWidth.
            this.cropRight = sourceWidth;
            this.cropBottom = sourceHeight;
            this.flags = 0;
            this.scale = 0f;
        }

        FrameInfo2(byte[] ext, int offset, boolean extendedResampling) {
            // Follows the 0x001 field order: source size, crop box, frame size, flags, factor;
            // bytes past offset 40 are not read.
            sourceWidth = readInt(ext, offset);
            sourceHeight = readInt(ext, offset + 4);
            cropLeft = readInt(ext, offset + 8);
            cropTop = readInt(ext, offset + 12);
            cropRight = readInt(ext, offset + 16);
            cropBottom = readInt(ext, offset + 20);
            width = readInt(ext, offset + 24);
            height = readInt(ext, offset + 28);
            flags = readInt(ext, offset + 32);
            int factor = readInt(ext, offset + 36);
            // With extended resampling a factor of 1500 becomes 1.5; without it a factor of 2
            // becomes 2.0, so no fraction can be sent.
            scale = extendedResampling ? factor / 1000f : factor;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getSourceWidth() {
            return sourceWidth;
        }

        public int getSourceHeight() {
            return sourceHeight;
        }

        /** @return the resampling factor; 0 means fit to the view */
        public float getScale() {
            return scale;
        }

        public int getFlags() {
            return flags;
        }

        public int getCropLeft() {
            return cropLeft;
        }

        public int getCropTop() {
            return cropTop;
        }

        public int getCropRight() {
            return cropRight;
        }

        public int getCropBottom() {
            return cropBottom;
        }

        /** Same as {@link #getCropLeft()}. */
        public int getLeft() {
            return cropLeft;
        }

        /** Same as {@link #getCropTop()}. */
        public int getTop() {
            return cropTop;
        }

        /** Same as {@link #getCropRight()}. */
        public int getRight() {
            return cropRight;
        }

        /** Same as {@link #getCropBottom()}. */
        public int getBottom() {
            return cropBottom;
        }

        /** Same as {@link #getCropLeft()}. */
        public int getZoomLeft() {
            return cropLeft;
        }

        /** Same as {@link #getCropTop()}. */
        public int getZoomTop() {
            return cropTop;
        }

        /** @return the width of the shown source region */
        public int getZoomWidth() {
            // Example: crop left 100 and right 740 give 640.
            return cropRight - cropLeft;
        }

        /** @return the height of the shown source region */
        public int getZoomHeight() {
            return cropBottom - cropTop;
        }

        /** Same as {@link #getSourceWidth()}. */
        public int getFrameWidth() {
            // Returns sourceWidth, not the width field.
            return sourceWidth;
        }

        /** Same as {@link #getSourceHeight()}. */
        public int getFrameHeight() {
            return sourceHeight;
        }
    }
}
