/*
 * Accepts writable, non-empty regular files, except ".nomedia" in any letter case and names ending
 * in ".failed".
 */
package at.ondot.plugin.syncplugin;

import java.io.File;
import java.io.FileFilter;

class UploadFiles implements FileFilter {

	@Override
	public boolean accept(File file) {
		if (file.isFile() && file.canWrite() && file.length() > 0) {
			if (!".nomedia".equalsIgnoreCase(file.getName()) && !file.getName().endsWith(".failed")) {
				return true;
			}
		}
		return false;
	}

}
