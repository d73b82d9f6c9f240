package com.cyrito.kindle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

/**
 * The host's part of the device's dex file under Robolectric: Sugar lists the app's classes
 * through DexFile.entries() to find its tables, so this lists the class files in the class
 * path's folders.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

	@Implementation
	protected void __constructor__(String fileName) {
	}

	@Implementation
	protected Enumeration<String> entries() {
		List<String> names = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File root = new File(entry);
			if (root.isDirectory())
				collect(root, root.getPath().length() + 1, names);
		}
		return Collections.enumeration(names);
	}

	private static void collect(File dir, int prefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collect(f, prefix, names);
			else if (f.getName().endsWith(".class") && !f.getName().contains("$"))
				names.add(f.getPath().substring(prefix, f.getPath().length() - 6).replace(File.separatorChar, '.'));
		}
	}
}
