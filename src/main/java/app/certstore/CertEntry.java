/*
 * Wraps one stored certificate: its raw bytes, the parsed Certificate, and file paths derived from
 * a base directory for its signature and key files, which are read from disk on demand. The path
 * getters keep a stored path unless it is null or contains the marker. In that case they rebuild
 * it from basePath, but only for entries that matchesKnownType rejects. getCertFile and getKeyFile
 * instead pick a label-based layout for entries it accepts. checkExpiry turns the certificate's
 * first time field into a three-way status. readDecrypted reads the key file and, when the shared
 * CertStoreBase.keyFlags ask for it, passes the bytes through KSNative.
 */
package app.certstore;

import app.crypto.Certificate;
import app.crypto.CipherUtil;
import app.crypto.StringDecoder;
import app.crypto.StringDecoder2;
import app.crypto.ExtensionValue;

import com.dalleria.crypto.KSNative;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class CertEntry {
    public byte[] raw;
    public String hash;
    public String cachedPath;
    public String basePath;
    public String keyPath;
    public String sigPath;
    public Certificate certificate = null;
    public String issuer;
    public String label;

    /**
     * Parsing comes first, so an exception from the Certificate constructor stops construction
     * before any path is set. keyPath and sigPath are still null at this point, so both are always
     * derived whenever basePath is non-null.
     */
    public CertEntry(byte[] data, String basePath) throws StoreException {
        this.raw = data;
        this.certificate = new Certificate(data);
        if (basePath != null) {
            this.basePath = basePath;
            if (this.keyPath == null) {
                this.keyPath = this.basePath + StringDecoder.decode("");
            }
            if (this.sigPath == null) {
                this.sigPath = this.basePath + StringDecoder.decode("");
            }
        }
        CipherUtil.digest(data, 2);
    }

    /**
     * The given paths are stored as they are, with no derivation; if basePath is null, the
     * getters' fallback can never rebuild a path.
     */
    public CertEntry(byte[] data, String basePath, String sigPath, String keyPath) throws StoreException {
        this.raw = data;
        this.certificate = new Certificate(data);
        this.basePath = basePath;
        this.sigPath = sigPath;
        this.keyPath = keyPath;
        CipherUtil.digest(data, 2);
    }

    /**
     * Replaces raw with the contents of the resolved signature path. On an IOException, raw
     * becomes null and null is returned. When no path resolves, the current raw is returned
     * unchanged.
     */
    public byte[] readData() {
        String filePath = getSigPath();
        if (filePath != null) {
            try {
                this.raw = ErrorMessages.readFile(filePath);
            } catch (IOException ex) {
                this.raw = null;
            }
        }
        return this.raw;
    }

    /**
     * Decodes the issuer's subject bytes with the platform default charset and caches the result
     * in issuer.
     */
    public String getIssuer() {
        this.issuer = new String(this.certificate.issuer.subject);
        return this.issuer;
    }

    /**
     * The stored keyPath wins unless it is null or contains the marker. A StoreException from
     * matchesKnownType keeps the stored value, which may be null.
     */
    public String getKeyPath() {
        String resultPath = this.keyPath;
        if (resultPath == null || resultPath.contains("")) {
            try {
                if (!matchesKnownType() && this.basePath != null) {
                    resultPath = this.basePath + StringDecoder.decode("");
                }
            } catch (StoreException ex) {
                // fall through
            }
        }
        return resultPath;
    }

    /**
     * Same rules as getKeyPath, applied to sigPath.
     */
    public String getSigPath() {
        String resultPath = this.sigPath;
        if (resultPath == null || resultPath.contains("")) {
            try {
                if (!matchesKnownType() && this.basePath != null) {
                    resultPath = this.basePath + StringDecoder.decode("");
                }
            } catch (StoreException ex) {
                // fall through
            }
        }
        return resultPath;
    }

    /**
     * Known-type entries are looked up under a label-based name, others under a fixed name inside
     * basePath. Returns null when the file is absent or cannot be read.
     */
    public byte[] getCertFile() {
        byte[] data = null;
        String filePath = null;
        try {
            if (matchesKnownType()) {
                filePath = this.basePath + StringDecoder.decode("") + getLabel() + StringDecoder.decode("");
            } else {
                filePath = this.basePath + StringDecoder.decode("");
            }
        } catch (StoreException ex) {
            ex.printStackTrace();
        }
        if (ErrorMessages.exists(filePath)) {
            try {
                data = ErrorMessages.readFile(filePath);
            } catch (IOException exIo) {
            }
        }
        return data;
    }

    /**
     * Mirrors getCertFile for the key file, with the same null result when the file is missing or
     * unreadable.
     */
    public byte[] getKeyFile() {
        byte[] data = null;
        String filePath = null;
        try {
            if (matchesKnownType()) {
                filePath = this.basePath + StringDecoder.decode("") + getLabel() + StringDecoder.decode("");
            } else {
                filePath = this.basePath + StringDecoder.decode("");
            }
        } catch (StoreException ex) {
            ex.printStackTrace();
        }
        if (ErrorMessages.exists(filePath)) {
            try {
                data = ErrorMessages.readFile(filePath);
            } catch (IOException exIo) {
            }
        }
        return data;
    }

    public String getSubject() {
        return this.certificate.getSubjectName();
    }

    // Returns -1 when expired, 0 when expiring within 31 days, 1 otherwise.
    public int checkExpiry() {
        int status = -2;
        String expiry = this.certificate.getTimeField(0);
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        // 15 characters: four-digit year; otherwise a two-digit year with a prefix
        if (expiry.length() == 15) {
            year = Integer.parseInt(expiry.substring(0, 4));
            // GregorianCalendar months start at zero, so a month field of 12 becomes 11, which is
            // December.
            month = Integer.parseInt(expiry.substring(4, 6)) - 1;
            day = Integer.parseInt(expiry.substring(6, 8));
            hour = Integer.parseInt(expiry.substring(8, 10));
            minute = Integer.parseInt(expiry.substring(10, 12));
            second = Integer.parseInt(expiry.substring(12, 14));
        } else {
            year = Integer.parseInt(StringDecoder.decode("") + expiry.substring(0, 2));
            month = Integer.parseInt(expiry.substring(2, 4)) - 1;
            day = Integer.parseInt(expiry.substring(4, 6));
            hour = Integer.parseInt(expiry.substring(6, 8));
            minute = Integer.parseInt(expiry.substring(8, 10));
            second = Integer.parseInt(expiry.substring(10, 12));
        }
        // Builds the time in the device's default time zone; the string's trailing characters
        // beyond the seconds are not read.
        GregorianCalendar expiryCal = new GregorianCalendar(year, month, day);
        expiryCal.set(Calendar.HOUR_OF_DAY, hour);
        expiryCal.set(Calendar.MINUTE, minute);
        expiryCal.set(Calendar.SECOND, second);
        long expiryTime = expiryCal.getTimeInMillis();
        if (hour < 9) {
            expiryTime += 86400000L;
        }
        long nowTime = new GregorianCalendar().getTimeInMillis();
        if (expiryTime - nowTime < 0L) {
            status = -1;
        } else {
            // Rounds the expiry down to a whole 86400000 ms day since the epoch, adds 53999999 ms
            // (15 h less 1 ms) and subtracts now. The threshold 2678400000 is 31 × 86400000, so a
            // 40-day margin gives 1 and a 10-day margin gives 0.
            long dayBoundary = (expiryTime / 86400000L) * 86400000L + 53999999L - nowTime;
            if (dayBoundary >= 2678400000L) {
                status = 1;
            } else {
                status = 0;
            }
        }
        return status;
    }

    public byte[] readDecrypted() {
        // Starts from getKeyPath. When the SLOT_PATH bit is set in keyFlags, basePath plus
        // sourceLabel of the flags replaces it.
        String filePath = getKeyPath();
        if ((CertStoreBase.keyFlags.value & CertStoreBase.KeyFlags.SLOT_PATH.value) == CertStoreBase.KeyFlags.SLOT_PATH.value) {
            filePath = this.basePath + CertificateStore.sourceLabel(CertStoreBase.keyFlags.value);
        }
        byte[] fileData = null;
        if (ErrorMessages.exists(filePath)) {
            try {
                fileData = ErrorMessages.readFile(filePath);
            } catch (IOException ex) {
                DebugLog.logException(ex);
            }
        }
        // The native step runs only when the NATIVE_PROTECTED bit is set and keyIndex is positive.
        // A non-empty native result is returned; an empty one also ends up returned, because
        // fileData now holds it. A StoreException yields null.
        if ((CertStoreBase.keyFlags.value & CertStoreBase.KeyFlags.NATIVE_PROTECTED.value) == CertStoreBase.KeyFlags.NATIVE_PROTECTED.value
                && CertStoreBase.keyIndex(CertStoreBase.keyFlags) > 0) {
            try {
                fileData = KSNative.getInstance().getPrivateKeyInfo(fileData, CertStoreBase.keyIndex(CertStoreBase.keyFlags));
                if (fileData.length > 0) {
                    return fileData;
                }
            } catch (StoreException ex2) {
                return null;
            }
        }
        return fileData;
    }

    /**
     * Reparses raw on every call, so the answer follows raw as last set by readData, not the
     * certificate parsed at construction.
     */
    public boolean matchesKnownType() throws StoreException {
        return new Certificate(this.raw).matchesKnownType();
    }

    /**
     * Decodes the authority-info extension value. A null decode or any exception switches to a
     * fallback string chosen by whether basePath contains a marker; either way the result is
     * cached in hash.
     */
    public String computeHash() {
        try {
            ExtensionValue ext = this.certificate.extensions.authorityInfo;
            byte[] extData = null;
            if (ext != null) {
                extData = ext.value;
            }
            this.hash = StringDecoder2.DEFAULT.decodeBytes(extData);
            if (this.hash == null) {
                throw new Exception();
            }
            return this.hash;
        } catch (Exception ex) {
            this.hash = this.basePath != null && this.basePath.indexOf("") != -1 ? "" : "";
            return this.hash;
        }
    }

    /**
     * Runs issuer formatting, subject lookup, optional-text concatenation and computeHash, and
     * discards their results. It returns false if any of them throws, so it tests that these
     * fields can be read; it also sets hash as a side effect.
     */
    public boolean verify() {
        try {
            Certificate cert = this.certificate;
            cert.formatName(cert.issuer);
            getSubject();
            new String(StringDecoder.decode("") + this.certificate.optionalText);
            computeHash();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * An absent common name gives an empty label. The label feeds the file names built in
     * getCertFile, getKeyFile and CertificateStore.deleteEntry.
     */
    public String getLabel() {
        if (this.certificate.subject.commonName == null) {
            this.label = "";
        } else {
            this.label = new String(this.certificate.subject.commonName);
        }
        return this.label;
    }
}
