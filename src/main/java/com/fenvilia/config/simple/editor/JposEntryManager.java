package com.fenvilia.config.simple.editor;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;

import jpos.JavaPOSContext;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.JposRegPopulator;
import jpos.loader.JposServiceLoader;

/**
 * Edits the JavaPOS loader's own entry registry, so JposServiceLoader.findService sees every
 * change at once, and keeps the entries in an XML file in the app's files directory.
 */
public class JposEntryManager {
	public static final String FILE_NAME = "jpos.xml";

	private final JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();

	public JposEntryRegistry getJposEntryList() {
		return registry;
	}

	public void addJposEntry(JposEntry entry) {
		registry.addJposEntry(entry);
	}

	public void removeJposEntry(JposEntry entry) {
		registry.removeJposEntry(entry);
	}

	/**
	 * Starts an empty entry list.
	 */
	public void newFile() {
		for (Object entry : Collections.list(registry.getEntries())) {
			registry.removeJposEntry((JposEntry) entry);
		}
	}

	public void saveFile() throws Exception {
		getPopulator().save(registry.getEntries(), getFile().getPath());
	}

	/**
	 * Replaces the entry list with the entries of the saved file.
	 */
	public void openFile() throws Exception {
		File file = getFile();
		if (!file.exists()) {
			throw new java.io.FileNotFoundException(file.getPath());
		}
		JposRegPopulator populator = getPopulator();
		populator.load(file.getPath());
		if (populator.getLastLoadException() != null) {
			throw populator.getLastLoadException();
		}
		newFile();
		for (Enumeration<?> loaded = populator.getEntries(); loaded.hasMoreElements(); ) {
			registry.addJposEntry((JposEntry) loaded.nextElement());
		}
	}

	/**
	 * The XML populator of the loader's composite populator (see jpos/res/jpos.properties).
	 */
	private static JposRegPopulator getPopulator() {
		JposRegPopulator populator = JposServiceLoader.getManager().getRegPopulator();
		if (populator.isComposite()) {
			populator = ((jpos.config.CompositeRegPopulator) populator).getDefaultPopulator();
		}
		return populator;
	}

	private static File getFile() {
		return new File(JavaPOSContext.getInstance().getContext().getFilesDir(), FILE_NAME);
	}
}
