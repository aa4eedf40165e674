/*
 * Checks that DSVideoCompressorBox, given a compressor name the system lacks, reports neither a
 * selected name nor a config.
 */
package ch.welrorel.nukimas2.view;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DSVideoCompressorBoxTest {

	/** 保存された圧縮がシステムにないときは非圧縮 (null) になり、その設定も捨てる */
	@Test
	public void compressorTheSystemLacksFallsBackToUncompressed() {
		DSVideoCompressorBox box = new DSVideoCompressorBox("No Such Codec", new byte[] { 1, 2 }, true);
		assertNull(box.getSelectedName());
		assertNull(box.getConfig());
	}
}
