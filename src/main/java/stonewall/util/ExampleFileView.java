/*
 * Chooses a file chooser icon by the file's lowercased extension, from icons registered with
 * putIcon.
 */
package stonewall.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/**
 * 文件选择框中按扩展名显示图标
 */
public class ExampleFileView extends FileView {
	private Map<String, Icon> icons = new HashMap<String, Icon>();

	public void putIcon(String extension, Icon icon) {
		icons.put(extension.toLowerCase(), icon);
	}

	public Icon getIcon(File f) {
		if (f.isDirectory()) {
			// Returning null for folders, for files without an extension and for unregistered
			// extensions lets the chooser use its default icon.
			return null;
		}
		String ext = ExampleFileFilter.getExtension(f);
		if (ext == null) {
			return null;
		}
		return icons.get(ext);
	}
}
