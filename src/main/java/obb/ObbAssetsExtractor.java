/*
 * Each getAssetStream call opens the OBB path given at construction as a ZipFile and looks up the
 * entry by its full name. It then returns the entry's bytes, so no file handle is shared between
 * calls. A missing entry surfaces as a FileNotFoundException naming both the entry and the OBB
 * path.
 */
package obb;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of an OBB expansion file (a zip) by name, e.g. "assets/device_level.json".
 */
public class ObbAssetsExtractor {
    private final String obbPath;

    public ObbAssetsExtractor(String obbPath) {
        this.obbPath = obbPath;
    }

    /**
     * Throws when the OBB or the entry is missing. The entry is read whole, so the stream stays
     * valid after the OBB is closed.
     */
    public InputStream getAssetStream(String entry) throws IOException {
        // Try-with-resources closes the zip on every path, including the missing-entry throw.
        try (ZipFile zip = new ZipFile(obbPath)) {
            ZipEntry zipEntry = zip.getEntry(entry);
            if (zipEntry == null) {
                throw new FileNotFoundException(entry + " not in " + obbPath);
            }
            try (InputStream in = zip.getInputStream(zipEntry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
    }
}
