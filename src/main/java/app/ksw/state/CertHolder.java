/*
 * A mutable static slot that stays null until a certificate is chosen; nothing here synchronizes
 * it.
 */
package app.ksw.state;

import app.certstore.CertEntry;

/** The certificate chosen on the list, read by the password screen and the export screen. */
public final class CertHolder {
    public static CertEntry cert = null;
}
