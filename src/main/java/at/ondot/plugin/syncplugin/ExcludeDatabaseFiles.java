/*
 * Rejects .db and .db-journal files only when the listed directory's parent is named
 * "shippingnet", ignoring case, and accepts everything else. A file in shippingnet/x/data.db is
 * rejected, while shippingnet/data.db is accepted because its directory's parent has another name.
 */
package at.ondot.plugin.syncplugin;

import java.io.File;
import java.io.FilenameFilter;

class ExcludeDatabaseFiles implements FilenameFilter {

    @Override
    public boolean accept(File directory, String filename) {
        String parentDirectory = directory.getParentFile() != null ? directory.getParentFile().getName() : "";

        if (filename != null && "shippingnet".equalsIgnoreCase(parentDirectory)) {
            boolean isDatabaseFile = false;

            // lastIndexOf takes the text after the last dot, so "a.b.db" gives "db" and
            // "x.db-journal" gives "db-journal". A name with no dot gives "" and is accepted.
            int i = filename.lastIndexOf('.');
            String extension = i == -1 ? "" : filename.substring(i + 1);

            if ("db".equalsIgnoreCase(extension) || "db-journal".equalsIgnoreCase(extension)) {
                isDatabaseFile = true;
            }

            return !isDatabaseFile;
        }
        return true;
    }
}
