package app.wire;

import com.google.firebase.messaging.f0_2;

import app.proto.ProtoField;

/**
 * Message with a single body field, built through EnvelopeBuilder.
 */
public final class Envelope {
    private static final Envelope DEFAULT = new EnvelopeBuilder().build();

    public static EnvelopeBuilder newBuilder() {
        return new EnvelopeBuilder();
    }

    private final Payload body;

    Envelope(Payload body) {
        this.body = body;
    }

    @ProtoField(tag = 1)
    public Payload getBody() {
        return this.body;
    }

    // Encodes this message into its protobuf wire form.
    public byte[] toByteArray() {
        return f0_2.a(this);
    }

    /**
     * The body stays null until setBody is called, and build() does not check it, so an envelope
     * may carry a null body.
     */
    public static final class EnvelopeBuilder {
        private Payload body = null;

        EnvelopeBuilder() {
        }

        public Envelope build() {
            return new Envelope(this.body);
        }

        public EnvelopeBuilder setBody(Payload body) {
            this.body = body;
            return this;
        }

    }
}
