/*
 * Extracts a zip archive into a folder, streaming each entry through one shared buffer and
 * rejecting any entry whose resolved path leaves the target folder.
 */
package com.garrevan.lib.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip files.
 */
public class ZipUtil {

	/**
	 * Unpacks every entry of zipFile below outPath (created if missing), keeping the entries'
	 * folders. An entry that would land outside outPath is refused with an IOException.
	 */
	public static void unZipFolder(String zipFile, String outPath) throws IOException {
		File outDir = new File(outPath);
		if (!outDir.isDirectory() && !outDir.mkdirs()) {
			throw new IOException("Cannot create folder " + outPath);
		}
		// The trailing separator makes the prefix test exact: with base /data/out/, a target
		// /data/outside/a.txt becomes /data/outside/a.txt/, which does not start with it.
		String base = outDir.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(outDir, entry.getName());
				// Canonical paths resolve .. and symlinks, so an entry such as ../x lands above
				// outDir and is refused; the appended separator also lets an entry naming outDir
				// itself pass.
				if (!(target.getCanonicalPath() + File.separator).startsWith(base)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						throw new IOException("Cannot create folder " + target);
					}
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Cannot create folder " + parent);
				}
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
