/*
 * Walks a DER-encoded sequence of certificate extensions from a given index and keeps the value
 * bytes of each recognised extension in a public field. The constructor reads the outer header,
 * then loops over the inner extensions. For each one it compares the bytes after the extension
 * header with a fixed marker from EmptyConstants, steps over an optional BOOLEAN (tag 1) and
 * copies the content of the value element that follows. Extensions that match no marker are
 * skipped whole. When the walk passes the end of the outer element, length records the bytes used,
 * and Certificate.readOptionalField adds that to its offset.
 */
package app.crypto;

import app.certstore.StoreException;
import app.codec.ByteCodec;

public final class CertExtensions {
    /**
     * Content bytes of the matching extension's value element. Each field is null when that
     * extension is absent, and a later duplicate overwrites an earlier one.
     */
    public byte[] subjectKeyId;
    public byte[] authorityKeyId;
    public byte[] basicConstraints;
    /**
     * Unlike its neighbours, this value is wrapped in an ExtensionValue, whose value array
     * Certificate.decodeOid reads.
     */
    public ExtensionValue authorityInfo;
    public byte[] keyUsage;
    public byte[] extendedKeyUsage;
    public byte[] subjectAltName;
    public byte[] policies;
    /**
     * Bytes from index to the end of the last extension read, the outer header included; the
     * caller advances its offset by this amount.
     */
    public int length;

    /**
     * index must point at the outer header. Malformed lengths end in a StoreException or an
     * exception from ByteCodec or from the direct b[k] reads.
     */
    public CertExtensions(byte[] b, int index) throws StoreException {
        int i;
        int k;
        // LOCAL VARIABLES //
        Asn1Element header;
        Asn1Element ti;
        Asn1Element lg;

        // The header gives both the bytes its tag and length take (consumed) and the content size,
        // which together fix where the loop must stop.
        header = ByteCodec.readHeader(b, index);

        // get inital tag info
        i = index + header.consumed;

        // walk through the extensions
        for (;;) {
            // ti is the header of one extension; k moves past it to the start of that extension's
            // content, where the identifying marker sits.
            ti = ByteCodec.readHeader(b, i);
            k = i + ti.consumed;

            // subjectKeyIdentifier
            if (ByteCodec.compare(EmptyConstants.emptyArray12, 0, b, k, EmptyConstants.emptyArray12.length) == 0) {
                // Step over the marker, then read the next element; its content bytes become the
                // stored value and its consumed count moves k past it.
                k += EmptyConstants.emptyArray12.length;
                lg = ByteCodec.readValue(b, k);
                k += lg.consumed;
                subjectKeyId = new byte[lg.content.length];
                System.arraycopy(lg.content, 0, subjectKeyId, 0, lg.content.length);
            } else // authorityKeyIdentifier
                if (ByteCodec.compare(EmptyConstants.emptyArray13, 0, b, k, EmptyConstants.emptyArray13.length) == 0) {
                    k += EmptyConstants.emptyArray13.length;
                    lg = ByteCodec.readValue(b, k);
                    k += lg.consumed;
                    authorityKeyId = new byte[lg.content.length];
                    System.arraycopy(lg.content, 0, authorityKeyId, 0, lg.content.length);
                } else // basicConstraints
                    if (ByteCodec.compare(EmptyConstants.emptyArray14, 0, b, k, EmptyConstants.emptyArray14.length) == 0) {
                        k += EmptyConstants.emptyArray14.length;
                        // optional critical parameter
                        if (b[k] == 1) {
                            ti = ByteCodec.readValue(b, k);
                            k += ti.consumed;
                        }
                        lg = ByteCodec.readValue(b, k);
                        k += lg.consumed;
                        basicConstraints = new byte[lg.content.length];
                        System.arraycopy(lg.content, 0, basicConstraints, 0, lg.content.length);
                    } else // authorityInfo
                        if (ByteCodec.compare(EmptyConstants.emptyArray15, 0, b, k, EmptyConstants.emptyArray15.length) == 0) {
                            k += EmptyConstants.emptyArray15.length;
                            // optional critical parameter
                            if (b[k] == 1) {
                                ti = ByteCodec.readValue(b, k);
                                k += ti.consumed;
                            }
                            lg = ByteCodec.readValue(b, k);
                            k += lg.consumed;
                            authorityInfo = new ExtensionValue(lg.content);
                        } else // keyUsage
                            if (ByteCodec.compare(EmptyConstants.emptyArray16, 0, b, k, EmptyConstants.emptyArray16.length) == 0) {
                                k += EmptyConstants.emptyArray16.length;
                                // optional critical parameter
                                if (b[k] == 1) {
                                    ti = ByteCodec.readValue(b, k);
                                    k += ti.consumed;
                                }
                                lg = ByteCodec.readValue(b, k);
                                k += lg.consumed;
                                keyUsage = new byte[lg.content.length];
                                System.arraycopy(lg.content, 0, keyUsage, 0, lg.content.length);
                            } else // extendedKeyUsage
                                if (ByteCodec.compare(EmptyConstants.emptyArray17, 0, b, k, EmptyConstants.emptyArray17.length) == 0) {
                                    k += EmptyConstants.emptyArray17.length;
                                    // optional critical parameter
                                    if (b[k] == 1) {
                                        ti = ByteCodec.readValue(b, k);
                                        k += ti.consumed;
                                    }
                                    lg = ByteCodec.readValue(b, k);
                                    k += lg.consumed;
                                    extendedKeyUsage = new byte[lg.content.length];
                                    System.arraycopy(lg.content, 0, extendedKeyUsage, 0, lg.content.length);
                                } else // subjectAltName
                                    if (ByteCodec.compare(EmptyConstants.emptyArray18, 0, b, k, EmptyConstants.emptyArray18.length) == 0) {
                                        k += EmptyConstants.emptyArray18.length;
                                        // optional critical parameter
                                        if (b[k] == 1) {
                                            ti = ByteCodec.readValue(b, k);
                                            k += ti.consumed;
                                        }
                                        lg = ByteCodec.readValue(b, k);
                                        k += lg.consumed;
                                        subjectAltName = new byte[lg.content.length];
                                        System.arraycopy(lg.content, 0, subjectAltName, 0, lg.content.length);

                                        // certificatePolicies
                                    } else if (ByteCodec.compare(EmptyConstants.emptyArray19, 0, b, k, EmptyConstants.emptyArray19.length) == 0) {
                                        k += EmptyConstants.emptyArray19.length;
                                        // optional critical parameter
                                        if (b[k] == 1) {
                                            ti = ByteCodec.readValue(b, k);
                                            k += ti.consumed;
                                        }
                                        lg = ByteCodec.readValue(b, k);
                                        k += lg.consumed;
                                        policies = new byte[lg.content.length];
                                        System.arraycopy(lg.content, 0, policies, 0, lg.content.length);
                                    } else {
                                        // Unknown extension: k already sits just past this
                                        // extension's header, so adding its contentLength skips
                                        // the whole body.
                                        k += ti.contentLength;
                                    }
            // k now marks the end of this extension, so it becomes the start of the next one.
            i = k;
            // A negative position means the lengths read no longer describe the buffer, so parsing
            // stops with an exception.
            if (i < 0) {
                throw new StoreException(StringDecoder.decode(""));
            }
            // Stop once the bytes walked since index reach the outer header plus its content. For
            // example, with a 2-byte header and 30 content bytes the loop ends when i reaches
            // index + 32.
            if (i - index >= header.consumed + header.contentLength) {
                break;
            }
        }
        length = i - index;

    }
}
