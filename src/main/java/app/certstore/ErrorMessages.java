/*
 * Stateless helpers for the certificate store: whole-file reads and writes, a DER sanity check,
 * text and byte conversion, and path handling. readEntries walks each root recursively and turns
 * the first readable certificate file of every directory into a CertEntry. The three filter
 * methods then narrow that list through one shared matcher.
 */
package app.certstore;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import app.codec.ByteCodec;
import app.crypto.Asn1Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File, path and byte helpers of the certificate store.
 */
public final class ErrorMessages {

    // A DER SEQUENCE whose stated length fits in the bytes.
    public static boolean isValid(byte[] data) {
        // Input that is null, shorter than two bytes or starts with any other byte fails before
        // the header is parsed.
        if (data == null || data.length < 2 || data[0] != 48) {
            return false;
        }
        try {
            Asn1Element header = ByteCodec.readHeader(data, 0);
            // Example: 30 82 01 00 needs 4 header bytes plus 256 content bytes, so at least 260
            // bytes. Extra trailing bytes are still accepted.
            return header.consumed + header.contentLength <= data.length;
        } catch (StoreException ex) {
            return false;
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static byte[] readFile(String path) throws IOException {
        // Reads the whole file in 4 KB chunks, and the stream is closed even when a read throws.
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void writeFile(String path, byte[] data, boolean append) throws IOException {
        // With append true the data goes at the end of the file; with false the file's contents
        // are replaced. The stream is closed even if the write fails.
        FileOutputStream out = new FileOutputStream(path, append);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // mode 3: Base64 (no line breaks); otherwise UTF-8 text
    public static byte[] stringToBytes(String text, int mode) {
        if (text == null) {
            return null;
        }
        // Any mode other than 3 means UTF-8. Base64.decode throws IllegalArgumentException on
        // malformed text.
        return mode == 3 ? Base64.decode(text, Base64.NO_WRAP) : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] data, int mode) {
        if (data == null) {
            return null;
        }
        return mode == 3 ? Base64.encodeToString(data, Base64.NO_WRAP) : new String(data, StandardCharsets.UTF_8);
    }

    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    // The directory of sub under external storage when its state is mounted, else under the app's files.
    public static String resolvePath(String storageState, String sub, Context context) {
        File root = Environment.MEDIA_MOUNTED.equals(storageState)
                ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        // Example: sub "certs" with mounted storage gives the absolute path of certs under the
        // external root. The directory is not created here.
        return new File(root, sub).getAbsolutePath();
    }

    public static String normalizePath(String path) {
        return new File(path).getPath();
    }

    public static boolean prepareDirectory(String path) {
        File directory = new File(path);
        // True when the path already is a directory or mkdirs creates it with its parents. False
        // when a file sits at the path or creation fails.
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * One entry per certificate directory (a directory holding a certificate file) under the roots.
     */
    public static List readEntries(Context context, ArrayList roots, String sub) {
        // Each root must be a String path, and sub is joined under it. A root that is missing or
        // not a directory adds nothing.
        List entries = new ArrayList();
        if (roots != null) {
            for (Object root : roots) {
                collectEntries(new File((String) root, sub), entries);
            }
        }
        return entries;
    }

    private static void collectEntries(File directory, List entries) {
        // listFiles gives null when the path is not a directory or cannot be listed, and that ends
        // this branch.
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        // Subdirectories are always searched. Of the plain files, only the first one that reads
        // and parses into a CertEntry counts, so each directory gives at most one entry, whose
        // base path is the directory itself.
        boolean found = false;
        for (File child : children) {
            if (child.isDirectory()) {
                collectEntries(child, entries);
            } else if (!found) {
                try {
                    entries.add(new CertEntry(readFile(child.getPath()), directory.getPath()));
                    found = true;
                } catch (Exception ex) {
                    // not a certificate file
                }
            }
        }
    }

    public static ArrayList filterByName(ArrayList entries, String[] names) {
        return filter(entries, names, 0);
    }

    public static ArrayList filterByPath(ArrayList entries, String[] paths) {
        return filter(entries, paths, 1);
    }

    // Extension filters are policy identifiers of the certificates.
    public static ArrayList filterByExtension(ArrayList entries, String[] oids) {
        return filter(entries, oids, 2);
    }

    // The entries that match one of the filters (mode 0: subject, 1: path, 2: policy); all of them when there is no filter.
    private static ArrayList filter(ArrayList entries, String[] filters, int mode) {
        // With no filters, the input list itself is returned, not a copy.
        if (filters == null || filters.length == 0) {
            return entries;
        }
        ArrayList kept = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            CertEntry entry = (CertEntry) entries.get(i);
            // The break after the first matching filter adds each entry only once, even when
            // several filters match. Entries keep their original order.
            for (int j = 0; j < filters.length; j++) {
                String filter = filters[j];
                boolean matches;
                if (mode == 0) {
                    // This is a case-sensitive substring match, so the filter "ABC" keeps any
                    // subject that contains ABC.
                    matches = entry.getSubject().contains(filter);
                } else if (mode == 1) {
                    matches = entry.basePath.contains(filter);
                } else {
                    // Policy filters need an exact string match with the decoded OID.
                    matches = filter.equals(entry.certificate.decodeOid());
                }
                if (matches) {
                    kept.add(entry);
                    break;
                }
            }
        }
        return kept;
    }
}
