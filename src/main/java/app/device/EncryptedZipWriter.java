/*
 * Streams each listed file, in list order, into one zip4j ZipOutputStream. Every entry is
 * AES-encrypted with the same password.
 */
package app.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Writes the given files, by their names only, into a new AES-encrypted zip at zipPath (an
 * existing file there is overwritten).
 */
public class EncryptedZipWriter {
    private final List<String> files;
    private final String zipPath;
    private final String password;

    public EncryptedZipWriter(List<String> files, String zipPath, String password) {
        this.files = files;
        this.zipPath = zipPath;
        this.password = password;
    }

    public void compressFiles() throws IOException {
        // The zip is finished when this block closes the stream. An exception from any file stops
        // the loop and is thrown on to the caller once the stream has been closed.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath), password.toCharArray())) {
            byte[] buffer = new byte[8192];
            for (String path : files) {
                // A new ZipParameters is made for each entry, because each entry needs its own
                // name.
                ZipParameters parameters = new ZipParameters();
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                // Only the base name is kept. Two paths ending in the same name, such as a/x.amr
                // and b/x.amr, give two entries that both carry the name x.amr.
                parameters.setFileNameInZip(new File(path).getName());
                out.putNextEntry(parameters);
                try (InputStream in = new FileInputStream(path)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // The current entry is closed before the next putNextEntry starts a new one.
                out.closeEntry();
            }
        }
    }
}
