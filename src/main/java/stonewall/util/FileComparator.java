/*
 * Orders files by last-modified time, oldest first.
 */
package stonewall.util;

import java.io.File;
import java.util.Comparator;

/**
 * 文件排序
 */
public class FileComparator {
	/**
	 * 按最后修改时间排序，最早的在前
	 */
	public static class CompratorByLastModified implements Comparator<File> {
		public int compare(File f1, File f2) {
			// Long.compare avoids overflow from subtracting timestamps. A missing file reports 0,
			// so it sorts first.
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	}
}
