/*
 * Protobuf message that wraps a single MessagingClientEvent at field tag 1. Instances are made
 * through EnvelopeBuilder, and toByteArray hands the object to the library's proto encoder, which
 * reads the annotated getter. DEFAULT is a built instance with a null body.
 */
package app.wire;

import com.google.firebase.encoders.proto.Protobuf;
import com.google.firebase.messaging.ProtoEncoderDoNotUse;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

public final class Envelope {
    private static final Envelope DEFAULT = new EnvelopeBuilder().build();

    public static EnvelopeBuilder newBuilder() {
        return new EnvelopeBuilder();
    }

    private final MessagingClientEvent body;

    Envelope(MessagingClientEvent body) {
        this.body = body;
    }

    @Protobuf(tag = 1)
    public MessagingClientEvent getBody() {
        return this.body;
    }

    // Encodes this message into its protobuf wire form.
    public byte[] toByteArray() {
        return ProtoEncoderDoNotUse.encode(this);
    }

    /**
     * Mutable builder: body starts null, and build passes the current reference to a new Envelope.
     */
    public static final class EnvelopeBuilder {
        private MessagingClientEvent body = null;

        EnvelopeBuilder() {
        }

        public Envelope build() {
            return new Envelope(this.body);
        }

        public EnvelopeBuilder setBody(MessagingClientEvent body) {
            this.body = body;
            return this;
        }

    }
}
