/*
 * File chooser filter that always shows folders and shows files whose lowercased extension is in
 * the set built at construction. ExampleFileView also uses its getExtension.
 */
package stonewall.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * 文件选择框的过滤器：显示文件夹和指定扩展名的文件(不区分大小写)
 */
public class ExampleFileFilter extends FileFilter {
	private Set<String> extensions = new HashSet<String>();
	private String description;

	public ExampleFileFilter(String extension, String description) {
		this(new String[] { extension }, description);
	}

	public ExampleFileFilter(String[] extensions, String description) {
		for (int i = 0; i < extensions.length; i++) {
			// Storing lowercase here and comparing lowercase at lookup makes matching
			// case-insensitive, so an extension given as "TXT" matches a.txt.
			this.extensions.add(extensions[i].toLowerCase());
		}
		this.description = description;
	}

	public boolean accept(File f) {
		if (f == null) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}
		String ext = getExtension(f);
		return ext != null && extensions.contains(ext);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * 取文件的扩展名(小写)，没有扩展名时返回null
	 */
	static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		// i > 0 rejects a leading dot and i < length-1 rejects a trailing one: ".profile" and "a."
		// give null, while "a.tar.gz" gives "gz".
		if (i > 0 && i < name.length() - 1) {
			return name.substring(i + 1).toLowerCase();
		}
		return null;
	}
}
