package com.selvirio.common.fam;

/**
 * Asks the file monitor to watch a directory for an object: the changes come back to it as
 * {@link FileEvent}s.
 */
public class MonitorFileEvent {

	private final Object target;
	private final String directory;
	private final String filePattern;

	/**
	 * @param target The object the changes go to.
	 * @param directory The directory.
	 * @param filePattern A file name or glob; null for every file.
	 */
	public MonitorFileEvent(Object target, String directory, String filePattern) {
		this.target = target;
		this.directory = directory;
		this.filePattern = filePattern;
	}

	public Object getTarget() {
		return target;
	}

	public String getDirectory() {
		return directory;
	}

	public String getFilePattern() {
		return filePattern;
	}
}
