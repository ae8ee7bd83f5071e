/*
 * Extracts every entry of a zip archive beneath targetDir. It creates directories as needed,
 * copies each file's bytes in 8 KB chunks, and restores the entry's modification time when one is
 * recorded. The whole archive stream is closed in all cases.
 */
package jp.co.seltazo.html5app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public static void unzip(File zipFile, File targetDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDir, ze.getName());
                // reject entries that would be written outside the target directory
                String targetPath = targetDir.getCanonicalPath();
                String entryPath = file.getCanonicalPath();
                // Canonical paths resolve ".." and links. For example, with target /data/t, the
                // entry "../x" becomes /data/x and is rejected. Appending the separator stops
                // /data/t2 from passing the prefix check.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                // For file entries the parent is created too, since an archive may list a file
                // without listing its folder first.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Cannot create directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // read returns -1 at the end of the current entry, not the end of the archive.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }
                long time = ze.getTime();
                // getTime gives -1 when no time is stored, so only positive times are applied.
                if (time > 0)
                    file.setLastModified(time);
            }
        } finally {
            // Also runs when an entry is rejected midway. Files extracted before that point stay
            // on disk.
            zis.close();
        }
    }
}
