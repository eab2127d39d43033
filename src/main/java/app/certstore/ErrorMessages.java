package app.certstore;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import app.codec.ByteCodec;
import app.crypto.Asn1Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * File, path and byte helpers of the certificate store.
 */
public final class ErrorMessages {

    // A DER SEQUENCE whose stated length fits in the bytes.
    public static boolean isValid(byte[] data) {
        if (data == null || data.length < 2 || data[0] != 48) {
            return false;
        }
        try {
            Asn1Element header = ByteCodec.readHeader(data, 0);
            return header.consumed + header.contentLength <= data.length;
        } catch (StoreException ex) {
            return false;
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    public static void writeFile(String path, byte[] data, boolean append) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(data);
        }
    }

    // mode 3: Base64 (no line breaks); otherwise UTF-8 text
    public static byte[] stringToBytes(String text, int mode) {
        if (text == null) {
            return null;
        }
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
        return new File(root, sub).getAbsolutePath();
    }

    public static String normalizePath(String path) {
        return new File(path).getPath();
    }

    public static boolean prepareDirectory(String path) {
        File directory = new File(path);
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * One entry per certificate directory (a directory holding a certificate file) under the roots.
     */
    public static List readEntries(Context context, ArrayList roots, String sub) {
        List entries = new ArrayList();
        if (roots != null) {
            for (Object root : roots) {
                collectEntries(new File((String) root, sub), entries);
            }
        }
        return entries;
    }

    private static void collectEntries(File directory, List entries) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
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
        return filter(entries, names, (entry, name) -> entry.getSubject().contains(name));
    }

    public static ArrayList filterByPath(ArrayList entries, String[] paths) {
        return filter(entries, paths, (entry, path) -> entry.basePath.contains(path));
    }

    // Extension filters are policy identifiers of the certificates.
    public static ArrayList filterByExtension(ArrayList entries, String[] oids) {
        return filter(entries, oids, (entry, oid) -> oid.equals(entry.certificate.decodeOid()));
    }

    // The entries that match one of the filters; all of them when there is no filter.
    private static ArrayList filter(ArrayList entries, String[] filters, BiPredicate<CertEntry, String> matches) {
        if (filters == null || filters.length == 0) {
            return entries;
        }
        ArrayList kept = new ArrayList();
        for (Object entry : entries) {
            for (String filter : filters) {
                if (matches.test((CertEntry) entry, filter)) {
                    kept.add(entry);
                    break;
                }
            }
        }
        return kept;
    }
}
