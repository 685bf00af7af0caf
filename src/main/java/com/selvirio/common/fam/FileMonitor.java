/*
 * Keeps a map from each absolute directory to the watches asked for on it, plus one daemon thread
 * that drains a WatchService. A MonitorFileEvent adds a watch and registers its directory once.
 * The thread turns each create, modify or delete into one FileEvent per matching watch and posts
 * it. init must run first, since registering needs the watch service; destroy closes the service,
 * which ends the thread.
 */
package com.selvirio.common.fam;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.eventbus.AbstractEventBusUser;

/**
 * Watches the directories that objects ask for with {@link MonitorFileEvent}s and posts each change of a
 * matching file back to the asking object as a {@link FileEvent}.
 */
public class FileMonitor extends AbstractEventBusUser {

	private static final class Watch {
		private final Object target;
		private final PathMatcher matcher;

		private Watch(Object target, String filePattern) {
			this.target = target;
			// The glob is matched against the bare file name, because watch events carry names
			// relative to the directory; a null pattern matches every file.
			this.matcher = filePattern != null ? FileSystems.getDefault().getPathMatcher("glob:" + filePattern) : null;
		}
	}

	private final Map<Path, List<Watch>> watches = new ConcurrentHashMap<>();
	private WatchService watchService;
	private Thread thread;

	/**
	 * Starts watching and tells the objects to ask for their watches.
	 *
	 * @throws IOException When the file system offers no watch service.
	 */
	public void init() throws IOException {
		// Created before the restart event is posted, because watches asked for in reply register
		// with it.
		watchService = FileSystems.getDefault().newWatchService();
		thread = new Thread(this::run, "file-monitor");
		thread.setDaemon(true);
		thread.start();
		if (getEventBus() != null) {
			getEventBus().post(new FileMonitoringRestartedEvent());
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		try {
			if (watchService != null) {
				watchService.close();
			}
		}
		catch (IOException e) {
			getLog().warn("Failed to close the watch service", e);
		}
	}

	/**
	 * Adds a watch.
	 *
	 * @param event The directory, file pattern and target.
	 */
	@Subscribe
	public void onMonitorFileEvent(MonitorFileEvent event) {
		Path dir = Paths.get(event.getDirectory()).toAbsolutePath();
		try {
			// A directory is registered once, and later requests only add a Watch. Asking twice
			// with the same target adds a second Watch, so each change is then posted twice.
			if (!watches.containsKey(dir)) {
				dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
						StandardWatchEventKinds.ENTRY_DELETE);
			}
			watches.computeIfAbsent(dir, d -> new CopyOnWriteArrayList<>()).add(new Watch(event.getTarget(), event.getFilePattern()));
			getLog().debug("Watching {} ({}) for {}", dir, event.getFilePattern(), event.getTarget());
		}
		catch (IOException e) {
			getLog().warn("Cannot watch {}: {}", dir, e.toString());
		}
	}

	private void run() {
		try {
			while (true) {
				WatchKey key = watchService.take();
				// The registered path is absolute, so it matches the keys of the map.
				Path dir = (Path) key.watchable();
				for (WatchEvent<?> event : key.pollEvents()) {
					// Overflow events carry no file name, so they are dropped.
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						continue;
					}
					Path name = (Path) event.context();
					FileEvent.Change change = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileEvent.Change.CREATED
							: event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? FileEvent.Change.DELETED : FileEvent.Change.MODIFIED;
					File file = dir.resolve(name).toFile();
					for (Watch watch : watches.getOrDefault(dir, List.of())) {
						if (watch.matcher == null || watch.matcher.matches(name)) {
							getEventBus().post(new FileEvent(watch.target, file, change));
						}
					}
				}
				// Without the reset, the key is not queued again and no further changes in this
				// directory arrive.
				key.reset();
			}
		}
		catch (InterruptedException | ClosedWatchServiceException e) {
			getLog().debug("File monitor stopped");
		}
	}
}
