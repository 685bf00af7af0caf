package com.selvirio.common.fam;

import java.io.File;

/**
 * Tells the object that asked for a directory to be watched that a file in it has changed.
 */
public class FileEvent {

	/**
	 * The kinds of change.
	 */
	public enum Change {
		CREATED, MODIFIED, DELETED
	}

	private final Object target;
	private final File file;
	private final Change change;

	/**
	 * @param target The object that asked for the watch.
	 * @param file The file.
	 * @param change What happened to it.
	 */
	public FileEvent(Object target, File file, Change change) {
		this.target = target;
		this.file = file;
		this.change = change;
	}

	public Object getTarget() {
		return target;
	}

	public File getFile() {
		return file;
	}

	public Change getChange() {
		return change;
	}

	@Override
	public String toString() {
		return "FileEvent[" + change + " " + file + "]";
	}
}
