/*
 * Packs folders into a zip archive and unpacks an archive into a folder. makeZip writes one
 * top-level folder per source and walks each tree through addToZip, which skips excluded paths.
 * unzipFromFile recreates each entry under the target folder and drops any entry whose resolved
 * path does not begin with the target's.
 */
package com.lanvalio.sketch.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	/**
	 * Zips each source folder under its own name, leaving out the paths listed in excepFileList.
	 */
	public static void makeZip(String zipPath, ArrayList<String> srcDirs, ArrayList<String> excepFileList) throws IOException {
		// The parent folders are created first so the FileOutputStream below can open the archive
		// file.
		new File(zipPath).getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (String dir : srcDirs) {
				File src = new File(dir);
				// Entry names begin with each source folder's own name, so two sources land in
				// separate top-level folders of the archive.
				addToZip(zos, src, src.getName(), excepFileList);
			}
		}
	}

	private static void addToZip(ZipOutputStream zos, File file, String name, ArrayList<String> excepFileList) throws IOException {
		// Matching is on exact absolute paths, so excepFileList must hold absolute paths; an
		// excluded folder skips its whole subtree.
		if (excepFileList != null && excepFileList.contains(file.getAbsolutePath())) return;
		// Folders get no entry of their own, so an empty folder leaves nothing in the archive.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children) addToZip(zos, child, name + "/" + child.getName(), excepFileList);
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(file)) {
			zos.write(FileUtil.readAll(in));
		}
		zos.closeEntry();
	}

	public static void unzipFromFile(String zipPath, String targetDir) throws IOException {
		File root = new File(targetDir);
		root.mkdirs();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
				File out = new File(root, entry.getName());
				// The check compares canonical paths, so an entry name holding ".." that resolves
				// outside the target is skipped.
				if (!out.getCanonicalPath().startsWith(root.getCanonicalPath())) continue;
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made here because a file entry can come before any entry for
				// its folder.
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					os.write(FileUtil.readAll(zis));
				}
			}
		}
	}
}
