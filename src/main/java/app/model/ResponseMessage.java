/*
 * Reads a length from a frame's bytes with the inherited readInt. Once parseHeader is called, it
 * also reads a nested header holding a count, flags and an optional body value.
 */
package app.model;

public class ResponseMessage extends VideoFrame {
    private int length = 0;
    private Header2 header = null;

    public ResponseMessage(String name, byte[] data) {
        super(name, data);
        length = readInt(data, 36);
    }

    public int getLength() {
        return length;
    }

    public Header2 getHeader() {
        return header;
    }

    public void parseHeader(byte[] data, int offset) {
        header = new Header2(data, offset);
    }

    public class Header2 {
        private int count = 0;
        private int flags = 0;
        private BodyData body = null;

        public Header2(byte[] data, int offset) {
            // A null array, a negative offset or too few bytes leave count and flags at 0 and no
            // body. For example, offset 4 needs at least 20 bytes.
            if (data == null || offset < 0 || data.length < offset + 16)
                return;
            count = readInt(data, offset + 8);
            flags = readInt(data, offset + 12);
            // A body is read only for a nonzero count with zero flags, at offset + 32; otherwise
            // getBodyValue returns 0.
            if (count == 0 || flags != 0)
                return;
            body = new BodyData(data, offset + 32);
        }

        public int getBodyValue() {
            return body != null ? body.getValue() : 0;
        }

        public class BodyData {
            private int value = 0;

            public BodyData(byte[] data, int offset) {
                value = readInt(data, offset);
            }

            public int getValue() {
                return value;
            }
        }

    }


}
