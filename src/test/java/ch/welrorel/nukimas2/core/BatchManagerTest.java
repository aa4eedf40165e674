/*
 * Tests the batch queue, which keeps one file per registered project in the batch folder under the
 * user's Documents. Entries load in registration order, a saved status is read back and decides
 * whether the entry may run, and deleted or unreadable entry files are left out of the list. Each
 * test points user.home at a temporary folder, so the queue starts empty and the real home is not
 * touched; the old value is put back afterwards.
 */
package ch.welrorel.nukimas2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchManagerTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	
	private String _userHome;
	
	@Before
	public void setUp() {
		_userHome = System.getProperty("user.home");
		System.setProperty("user.home", _tmp.getRoot().getAbsolutePath());
		// A Mac home always has Documents, where the batch folder is made.
		new File(_tmp.getRoot(), "Documents").mkdir();
	}
	
	@After
	public void tearDown() {
		System.setProperty("user.home", _userHome);
	}
	
	/**
	 * Registers a project whose output options name outputName in the temporary folder, and
	 * returns that output file.
	 */
	private File register(String outputName) throws InterruptedException {
		File output = new File(_tmp.getRoot(), outputName);
		Project project = new Project(outputName);
		project.setOutputOptions(new MovieOutputOptions(null, 1, 10, 1,
				MovieOutputOptions.OutputType.QTWithoutAlpha, null, null, output));
		BatchManager.add(project);
		// The order is the registration time in milliseconds.
		Thread.sleep(5);
		return output;
	}
	
	@Test
	public void entriesKeepTheirRegistrationOrder() throws Exception {
		File a = register("a.mov");
		File b = register("b.mov");
		
		List<BatchEntry> entries = BatchManager.loadBatches();
		assertEquals(2, entries.size());
		assertEquals(a.getAbsoluteFile(), entries.get(0).getOutputFile());
		assertEquals(b.getAbsoluteFile(), entries.get(1).getOutputFile());
		// The lookup matches the absolute output path of a queued entry.
		assertTrue(BatchManager.outputFileExists(a.getAbsoluteFile()));
		assertFalse(BatchManager.outputFileExists(new File(_tmp.getRoot(), "c.mov").getAbsoluteFile()));
	}
	
	@Test
	public void statusesPersistAndDecideWhatRuns() throws Exception {
		register("a.mov");
		BatchEntry entry = BatchManager.loadBatches().get(0);
		assertEquals(BatchEntry.Status.NONE, entry.getStatus());
		
		// RUNNING is longer than the later names, which are written over it in place.
		for (BatchEntry.Status status : new BatchEntry.Status[] {BatchEntry.Status.RUNNING,
				BatchEntry.Status.DONE, BatchEntry.Status.SKIP, BatchEntry.Status.CANCEL,
				BatchEntry.Status.ERROR, BatchEntry.Status.NONE}) {
			entry.setStatus(status);
			entry.save();
			BatchEntry loaded = BatchManager.loadBatches().get(0);
			assertEquals(status, loaded.getStatus());
			// Only NONE, CANCEL and ERROR entries may run again.
			assertEquals(status != BatchEntry.Status.RUNNING && status != BatchEntry.Status.DONE
					&& status != BatchEntry.Status.SKIP, loaded.isRunnable());
		}
		// The stored project still carries its output file after all the status rewrites.
		assertEquals("a.mov", BatchManager.loadBatches().get(0).loadProject().getOutputOptions().getFile().getName());
	}
	
	@Test
	public void deletedAndUnreadableEntriesAreLeftOut() throws Exception {
		File a = register("a.mov");
		register("b.mov");
		BatchEntry entry = BatchManager.loadBatches().get(0);
		// This removes the entry's file from the batch folder, while the entry object stays usable
		// for the save below.
		entry.deleteFile();
		
		// An empty file in the batch folder cannot be read as an entry; loading skips it instead
		// of failing.
		File broken = new File(new File(_tmp.getRoot(), "Documents/nukIM@S-2 Batch"), "nkbatch-broken.tmp");
		new FileOutputStream(broken).close();
		
		List<BatchEntry> entries = BatchManager.loadBatches();
		assertEquals(1, entries.size());
		assertEquals("b.mov", entries.get(0).getOutputFile().getName());
		assertFalse(BatchManager.outputFileExists(a.getAbsoluteFile()));
		
		// Saving a deleted entry fails and does not bring its file back.
		try {
			entry.save();
			fail();
		} catch (FileNotFoundException e) {
			// The failed save has created no file, so only b's entry is still listed.
			assertEquals(1, BatchManager.loadBatches().size());
		}
	}
}
