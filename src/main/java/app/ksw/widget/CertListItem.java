/*
 * Computes the display strings once, at construction, from a CertEntry's certificate.
 */
package app.ksw.widget;

import app.certstore.CertEntry;

import java.io.UnsupportedEncodingException;

/** One row of the certificate list: the owner's name, the issuer and the expiry date. */
public final class CertListItem {
    public final boolean deleteMode;
    public final String name;
    public final String issuer;
    public final String expiry;

    /**
     * UnsupportedEncodingException can only come from the String constructors, and UTF-8 is always
     * supported.
     */
    public CertListItem(CertEntry entry, boolean deleteMode) throws UnsupportedEncodingException {
        this.deleteMode = deleteMode;
        // A missing common name becomes an empty string instead of failing.
        this.name = entry.certificate.subject.commonName == null ? "" : new String(entry.certificate.subject.commonName, "UTF-8");
        this.issuer = new String(entry.certificate.issuer.subject, "UTF-8");
        this.expiry = entry.certificate.getTimeField(1);
    }
}
