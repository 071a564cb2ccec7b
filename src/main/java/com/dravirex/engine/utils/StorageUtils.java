/*
 * Gathers paths as plain strings first, so duplicates are caught by exact string match, and wraps
 * each path in a StorageInfo only at the end. The order is kept: the primary root comes first,
 * then the extra mounts in mount-table order.
 */
package com.dravirex.engine.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mounted storage roots (primary external storage and further cards found in
 * /proc/mounts). Never throws; an unreadable mount table just gives a shorter list.
 */
public class StorageUtils {

	public static class StorageInfo {

		public final String path;

		StorageInfo(String path) {
			this.path = path;
		}
	}

	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		ArrayList<String> paths = new ArrayList<String>();
		
		// The primary root is added only when its state is mounted; otherwise the list holds only
		// mount-table entries.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File primary = Environment.getExternalStorageDirectory();
			if (primary != null) {
				paths.add(primary.getAbsolutePath());
			}
		}
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// device mountpoint fstype options ...
				String[] parts = line.split(" ");
				// The mount point is field 1 and the type is field 2, so lines with fewer than
				// four space-separated fields are skipped.
				if (parts.length < 4) continue;
				String mountPoint = parts[1];
				String type = parts[2];
				// A line such as "/dev/fuse /storage/emulated fuse rw" qualifies: the type starts
				// with fuse, the path starts with /storage/, it contains neither /asec nor /obb,
				// and it is added only if not already listed and readable.
				boolean card = type.equals("vfat") || type.equals("sdcardfs") || type.startsWith("fuse");
				boolean storagePath = mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/");
				if (card && storagePath && !mountPoint.contains("/asec") && !mountPoint.contains("/obb")
						&& !paths.contains(mountPoint) && new File(mountPoint).canRead()) {
					paths.add(mountPoint);
				}
			}
		} catch (Exception e) {
			Log.w("top21", e);
		} finally {
			// Closing in finally also releases the reader when reading stops partway through the
			// table.
			if (reader != null) {
				try { reader.close(); } catch (Exception e) { /* ignore */ }
			}
		}
		
		for (String p : paths) {
			list.add(new StorageInfo(p));
		}
		return list;
	}
}
