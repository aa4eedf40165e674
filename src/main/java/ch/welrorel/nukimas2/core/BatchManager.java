/*
 * Keeps the batch queue as nkbatch-prefixed files in a platform-specific directory. add writes a
 * project into a new, uniquely named file there. loadBatches reads every such file into a
 * BatchEntry, drops unreadable ones with a warning, and sorts the rest by order. outputFileExists
 * rereads the whole directory on each call.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.MacUtils;
import ch.welrorel.nukimas2.Nukimas;
import ch.welrorel.nukimas2.UnhandledException;
import ch.welrorel.nukimas2.WindowsUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BatchManager {
	private static final Logger _logger = Logger.getLogger(BatchManager.class.getName());
	private static final FilenameFilter _filenameFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.startsWith("nkbatch");
		}
	};
	
	private static File getBatchDirectory() {
		return Nukimas.WINDOWS ? WindowsUtils.getBatchDirectory() : MacUtils.getBatchDirectory();
	}
	
	public static boolean outputFileExists(File outputFile) {
		for (BatchEntry batch : loadBatches())
			if (batch.getOutputFile().equals(outputFile))
				return true;
		return false;
	}
	
	public static void add(Project project) {
		try {
			// createTempFile picks a name that is unique in the directory and starts with the
			// nkbatch prefix the filter looks for.
			File batchFile = File.createTempFile("nkbatch", ".tmp", getBatchDirectory());
			BatchEntry.save(project, batchFile);
		} catch (IOException e) {
			throw new UnhandledException(e);
		}
	}
	
	public static List<BatchEntry> loadBatches() {
		List<BatchEntry> list = new ArrayList<BatchEntry>();
		for (File file : getBatchDirectory().listFiles(_filenameFilter)) {
			try {
				list.add(new BatchEntry(file));
			} catch (IOException e) {
				_logger.log(Level.WARNING, "", e);
			} catch (ClassNotFoundException e) {
				_logger.log(Level.WARNING, "", e);
			}
		}
		Collections.sort(list, new Comparator<BatchEntry>() {
			public int compare(BatchEntry o1, BatchEntry o2) {
				// Sorts ascending by order: orders 5 and 3 give signum(2) = 1, so the entry with 5
				// sorts after the one with 3.
				return (int)Math.signum(o1.getOrder() - o2.getOrder());
			}
		});
		return list;
	}
}
