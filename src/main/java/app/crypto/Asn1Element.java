/*
 * A plain mutable result holder; any field a reader leaves unfilled keeps its default of 0 or
 * null.
 */
package app.crypto;

/**
 * One DER element as read by app.codec.ByteCodec.
 */
public final class Asn1Element {
    public int tagNumber;
    public int contentLength;
    // bytes read: header only, or header and content for the readers that copy the content
    public int consumed;
    public int intValue;
    public byte[] content;
}
