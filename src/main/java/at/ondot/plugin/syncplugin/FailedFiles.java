/*
 * Selects writable, non-empty regular files whose names end in ".failed"; the suffix check is
 * case-sensitive.
 */
package at.ondot.plugin.syncplugin;

import java.io.File;
import java.io.FileFilter;

class FailedFiles implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return  pathname.isFile() && pathname.canWrite() && pathname.length() > 0 && !".nomedia".equalsIgnoreCase(pathname.getName()) && pathname.getName().endsWith(".failed");
    }
}
