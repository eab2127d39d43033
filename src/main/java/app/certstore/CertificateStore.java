/*
 * Manages certificate entries on device storage through a lazily created singleton. A source mask
 * and a storage mode choose the directories, which are resolved through ErrorMessages. loadEntries
 * builds and filters CertEntry lists, the install methods write certificate and key files, and
 * deleteEntry removes an entry's files and reports 0 or a negative code. Construction requires
 * SessionManager.checkFlags(1) to be non-negative and stores the Context in CertStoreBase.context.
 * The path-resolving instance methods read that shared context, so an instance must exist before
 * they run.
 */
package app.certstore;

import android.content.Context;
import android.os.Environment;

import app.crypto.Certificate;
import app.crypto.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class CertificateStore extends CertStoreBase {
    public static CertificateStore instance;
    /**
     * The three filter arrays are applied by loadEntries in the order name, path, extension.
     */
    public String[] nameFilters = null;
    public String[] pathFilters = null;
    public String[] extensionFilters = null;
    public boolean skipExpired = false;
    /**
     * Mode 4 selects one resolved root; any other value uses the external-storage location.
     */
    public int storageMode = 8;
    public String rootPath = null;
    /**
     * Bits 1 and 2 choose which readEntries calls loadEntries makes; bits 4 and 8 choose which
     * directories setSourceMask puts into sourceFiles. The default 11 is 1 + 2 + 8.
     */
    public int sourceMask = 11;
    public ArrayList sourceFiles = null;
    public ArrayList entries = null;

    /**
     * Returns false when storePath is null or on any exception, which is logged; true only after
     * both writes succeed. Known-type certificates are stored under a directory picked by the
     * prefix of optionalBytes and named by their common name. Others go under a path built from
     * the issuer and the subject DN.
     */
    public static boolean installCertificate(String storePath, byte[] certData, byte[] keyData, Context context) {
        boolean success = false;
        try {
            if (storePath != null) {
                File directory = new File(storePath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // Makes sure storePath ends with the separator suffix, so the names appended below
                // land inside it.
                if (!storePath.endsWith(StringDecoder.decode(""))) {
                    storePath += StringDecoder.decode("");
                }
                Certificate cert = new Certificate(certData);
                String certFileName;
                if (cert.matchesKnownType()) {
                    String subjectStr = new String(cert.optionalBytes);
                    String basePath;
                    if (subjectStr.startsWith(StringDecoder.decode(""))) {
                        basePath = storePath + StringDecoder.decode("");
                    } else {
                        basePath = storePath + StringDecoder.decode("");
                    }
                    String subjectName = new String(cert.subject.commonName);
                    File subjectDir = new File(basePath);
                    subjectDir.mkdirs();
                    // requireInside throws an IOException when the canonical target leaves
                    // storePath, for example a common name holding ".." segments. The catch below
                    // then turns that into false.
                    ErrorMessages.writeFile(requireInside(storePath, basePath + subjectName + StringDecoder.decode("")), certData, false);
                    certFileName = requireInside(storePath, basePath + subjectName + StringDecoder.decode(""));
                } else {
                    String issuerName = new String(cert.subject.subject);
                    String subjectDn = cert.getSubjectName();
                    ErrorMessages.prepareDirectory(storePath);
                    String basePath = requireInside(storePath, buildPath(storePath + "", issuerName, subjectDn));
                    File subjectDir = new File(basePath);
                    subjectDir.mkdirs();
                    ErrorMessages.writeFile(basePath + StringDecoder.decode(""), certData, false);
                    certFileName = basePath + StringDecoder.decode("");
                }
                // The key is written after the certificate, so a failure here leaves the
                // certificate file on disk while the method returns false.
                ErrorMessages.writeFile(certFileName, keyData, false);
                success = true;
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        return success;
    }

    /**
     * The SLOT_PATH value maps to a fixed label. Any other code is formatted with its offset from
     * SLOT_PATH, so SLOT_PATH + 2 is formatted with 2.
     */
    public static String sourceLabel(int sourceCode) {
        if (sourceCode == CertStoreBase.KeyFlags.SLOT_PATH.value) {
            return StringDecoder.decode("");
        }
        return String.format(StringDecoder.decode(""), sourceCode - CertStoreBase.KeyFlags.SLOT_PATH.value);
    }

    /**
     * rootPath set here is the directory that installBundle writes into.
     */
    public void setStorageMode(int mode) {
        String rootDir;
        if (mode == 4) {
            rootDir = ErrorMessages.resolvePath(StringDecoder.decode(""), StringDecoder.decode(""), CertStoreBase.context);
        } else {
            rootDir = ErrorMessages.resolvePath(Environment.getExternalStorageState(), StringDecoder.decode(""), CertStoreBase.context);
        }
        this.rootPath = rootDir;
        this.storageMode = mode;
    }

    /**
     * Chooses one of three deletion layouts. If basePath contains the marker, it deletes the sig
     * file, then the key file, returning -8052 or -8053 at the first failure. It then removes the
     * label-named companions only when both getCertFile and getKeyFile read back data.
     */
    public int deleteEntry(CertEntry entry) {
        int errorCode = -8052;
        String entryPath = entry.basePath;
        if (entryPath.contains("")) {
            if (!new File(entry.getSigPath()).delete()) {
                return -8052;
            }
            if (!new File(entry.getKeyPath()).delete()) {
                return -8053;
            }
            if (entry.getCertFile() != null && entry.getKeyFile() != null) {
                new File(entryPath + StringDecoder.decode("") + entry.getLabel() + StringDecoder.decode("")).delete();
                new File(entryPath + StringDecoder.decode("") + entry.getLabel() + StringDecoder.decode("")).delete();
            }
            return 0;
        } else {
            File sigFile = new File(entry.getSigPath());
            File keyFile = new File(entry.getKeyPath());
            File baseDir = new File(entry.basePath);
            // If neither path is a directory, every file found under basePath is deleted before
            // the directory itself. A failure during the loop or on the final delete gives -8053.
            if (!sigFile.isDirectory() && !keyFile.isDirectory()) {
                boolean deleted = true;
                List fileList = new LinkedList();
                collectFiles(baseDir, fileList);
                try {
                    Iterator iter = fileList.iterator();
                    while (iter.hasNext()) {
                        String filePath = (String) iter.next();
                        File f = new File(filePath);
                        if (f.isFile()) {
                            f.delete();
                        }
                    }
                } catch (Exception ex) {
                    deleted = false;
                }
                if (deleted && baseDir.delete()) {
                    errorCode = 0;
                } else {
                    errorCode = -8053;
                }
            } else if (!entryPath.equals("")) {
                String certPath = entryPath;
                String keyPath = entryPath;
                String sigPath = entryPath;
                String keyTarget;
                String sigTarget;
                if (certPath.contains(StringDecoder.decode(""))) {
                    certPath = certPath.replace(StringDecoder.decode(""), "");
                } else if (certPath.contains(StringDecoder.decode(""))) {
                    certPath = certPath.replace(StringDecoder.decode(""), "");
                }
                if (keyPath.contains(StringDecoder.decode(""))) {
                    keyPath = keyPath.replace(StringDecoder.decode(""), "");
                } else if (keyPath.contains(StringDecoder.decode(""))) {
                    keyPath = keyPath.replace(StringDecoder.decode(""), "");
                }
                // Prefers the stripped path plus a suffix when that file exists. Otherwise it uses
                // the path with one substitution or as it stands; a null target keeps the stripped
                // keyPath.
                if (new File(keyPath + StringDecoder.decode("")).exists() && keyPath.indexOf("") > -1) {
                    keyTarget = keyPath + StringDecoder.decode("");
                } else if (keyPath.indexOf("") > -1) {
                    if (keyPath.contains(StringDecoder.decode(""))) {
                        keyTarget = keyPath.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                    } else {
                        keyTarget = keyPath;
                    }
                } else {
                    keyTarget = null;
                }
                if (keyTarget != null) {
                    keyPath = keyTarget;
                }
                if (sigPath.contains(StringDecoder.decode(""))) {
                    sigPath = sigPath.replace(StringDecoder.decode(""), "");
                } else if (sigPath.contains(StringDecoder.decode(""))) {
                    sigPath = sigPath.replace(StringDecoder.decode(""), "");
                }
                if (new File(sigPath + StringDecoder.decode("")).exists() && sigPath.indexOf("") > -1) {
                    sigTarget = sigPath + StringDecoder.decode("");
                } else if (sigPath.indexOf("") > -1) {
                    if (sigPath.contains(StringDecoder.decode(""))) {
                        sigTarget = sigPath.replace(StringDecoder.decode(""), StringDecoder.decode(""));
                    } else {
                        sigTarget = sigPath;
                    }
                } else {
                    sigTarget = null;
                }
                // The key delete sets the code first, and a failed sig delete then overwrites it
                // with -8053. So -8053 can mean the key file was removed but the sig file was not.
                if (new File(keyPath).delete()) {
                    errorCode = 0;
                } else {
                    errorCode = -8052;
                }
                if (!new File(sigTarget).delete()) {
                    errorCode = -8053;
                }
                File certFile = new File(certPath + StringDecoder.decode(""));
                if (certFile.exists()) {
                    certFile.delete();
                }
                File sigFileCheck = new File(certPath + StringDecoder.decode(""));
                if (sigFileCheck.exists()) {
                    sigFileCheck.delete();
                }
                if (!entryPath.contains("")) {
                    File keyFileCheck = new File(certPath);
                    if (keyFileCheck.exists()) {
                        keyFileCheck.delete();
                    }
                }
            }
        }
        return errorCode;
    }

    /**
     * Rebuilds entries from scratch on each call; bits 1 and 2 of sourceMask each add one
     * readEntries result over sourceFiles. Any exception is logged and rethrown as
     * StoreException(-8062), and entries may be left holding a partial list.
     */
    public ArrayList loadEntries() throws StoreException {
        try {
            entries = new ArrayList();
            if ((sourceMask & 1) != 0) {
                List permanentEntries = ErrorMessages.readEntries(CertStoreBase.context, sourceFiles, "");
                if (permanentEntries.size() > 0) {
                    entries.addAll(permanentEntries);
                }
            }
            if ((sourceMask & 2) != 0) {
                List localEntries = ErrorMessages.readEntries(CertStoreBase.context, sourceFiles, "");
                if (localEntries.size() > 0) {
                    entries.addAll(localEntries);
                }
            }
            if (skipExpired) {
                ArrayList validEntries = new ArrayList();
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    CertEntry entry = (CertEntry) iter.next();
                    // checkExpiry returns 0 or 1 for entries that have not expired, so entries
                    // expiring within 31 days are kept.
                    if (entry.checkExpiry() > -1) {
                        validEntries.add(entry);
                    }
                }
                entries = validEntries;
            }
            entries = ErrorMessages.filterByName(entries, nameFilters);
            entries = ErrorMessages.filterByPath(entries, pathFilters);
            entries = ErrorMessages.filterByExtension(entries, extensionFilters);
            return entries;
        } catch (Exception ex) {
            DebugLog.logException(ex);
            throw new StoreException(-8062);
        }
    }

    /**
     * First calls installCertificate with certData and keyData into rootPath. Only if that
     * succeeds does it store pfxData and rawCertData using the same layout rules. Returns true
     * only when both stages finish; a second-stage exception is printed and leaves the first
     * stage's files in place.
     */
    public boolean installBundle(byte[] certData, byte[] keyData, byte[] pfxData, byte[] rawCertData) {
        boolean success = false;
        if (installCertificate(rootPath, certData, keyData, CertStoreBase.context) && rootPath != null) {
            try {
                String prefix = rootPath;
                if (!prefix.endsWith(StringDecoder.decode(""))) {
                    prefix += StringDecoder.decode("");
                }
                Certificate cert = new Certificate(pfxData);
                String basePath;
                String certFileName;
                if (cert.matchesKnownType()) {
                    String subjectStr = new String(cert.optionalBytes);
                    if (subjectStr.startsWith(StringDecoder.decode(""))) {
                        basePath = prefix + StringDecoder.decode("");
                    } else {
                        basePath = prefix + StringDecoder.decode("");
                    }
                    String subjectName = new String(cert.subject.commonName);
                    File subjectDir = new File(basePath);
                    subjectDir.mkdirs();
                    ErrorMessages.writeFile(requireInside(prefix, basePath + subjectName + StringDecoder.decode("")), pfxData, false);
                    certFileName = requireInside(prefix, basePath + subjectName + StringDecoder.decode(""));
                } else {
                    String issuerName = new String(cert.subject.subject);
                    String subjectDn = cert.getSubjectName();
                    ErrorMessages.prepareDirectory(prefix);
                    basePath = requireInside(prefix, buildPath(prefix + "", issuerName, subjectDn));
                    File subjectDir = new File(basePath);
                    subjectDir.mkdirs();
                    ErrorMessages.writeFile(basePath + StringDecoder.decode(""), pfxData, false);
                    certFileName = basePath + StringDecoder.decode("");
                }
                ErrorMessages.writeFile(certFileName, rawCertData, false);
                success = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Replaces sourceFiles each time. With the default mask 11 (binary 1011), bit 4 is clear and
     * bit 8 is set, so only the external-storage path is added.
     */
    public void setSourceMask(int mask) {
        sourceMask = mask;
        sourceFiles = new ArrayList();
        if ((sourceMask & 4) > 0) {
            String permanentPath = ErrorMessages.resolvePath(StringDecoder.decode(""), StringDecoder.decode(""), CertStoreBase.context);
            sourceFiles.add(permanentPath);
        }
        if ((sourceMask & 8) > 0) {
            String localPath = ErrorMessages.resolvePath(Environment.getExternalStorageState(), StringDecoder.decode(""), CertStoreBase.context);
            sourceFiles.add(localPath);
        }
    }

    public CertificateStore(Context context) throws StoreException {
        // Set before setSourceMask and setStorageMode run, because both resolve paths with this
        // shared context.
        CertStoreBase.context = context;
        SessionManager.getInstance(context);
        int flagCheck = SessionManager.checkFlags(1);
        if (flagCheck >= 0) {
            setSourceMask(11);
            setStorageMode(8);
            return;
        }
        // A negative checkFlags result becomes the exception's error code.
        throw new StoreException(flagCheck);
    }

    /**
     * Synchronized so concurrent first calls build one instance. On failure it logs and returns
     * null; instance stays null, so the next call tries again.
     */
    public static synchronized CertificateStore getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new CertificateStore(context);
            } catch (StoreException ex) {
                instance = null;
                DebugLog.logException(ex);
            }
        }
        return instance;
    }

    /**
     * The password that opens the entry's private key, as the signing and the key decryption
     * take it; a copy the caller wipes. -8501 on an empty password.
     */
    public byte[] exportEntry(CertEntry entry, byte[] pin) throws StoreException {
        if (pin == null || pin.length == 0) {
            throw new StoreException(-8501);
        }
        byte[] exported = new byte[pin.length];
        System.arraycopy(pin, 0, exported, 0, pin.length);
        return exported;
    }

    /**
     * Only the parent-plus-issuer part is normalized; subjectDn is appended unchanged. Both
     * install methods pass the result through requireInside.
     */
    public static String buildPath(String parentDir, String issuer, String subjectDn) {
        String dirName = ErrorMessages.normalizePath(parentDir + StringDecoder.decode("") + issuer);
        dirName = dirName + StringDecoder.decode("");
        return dirName + subjectDn;
    }

    /**
     * Compares canonical paths, so symlinks and ".." are resolved before the check. Requiring the
     * separator after base stops "/store2" from passing for base "/store". The original path, not
     * the canonical one, is returned.
     */
    private static String requireInside(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException(path);
        }
        return path;
    }

    /**
     * Walks depth-first and appends each directory's contents before the directory's own path.
     * Unreadable directories are listed but not entered, and a null listFiles result adds nothing.
     */
    private List collectFiles(File directory, List resultList) {
        List fileList = resultList;
        File[] children = directory.listFiles();
        if (children != null) {
            File[] files = children;
            int count = files.length;
            int index = 0;
            while (index < count) {
                File entry = files[index];
                if (entry.isDirectory() && entry.canRead()) {
                    fileList = collectFiles(entry, fileList);
                }
                fileList.add(entry.getAbsolutePath());
                index++;
            }
        }
        return fileList;
    }
}
