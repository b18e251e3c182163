package com.galtevik.app.testbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalteVikUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void faresAreGroupedByThousands() {
		assertEquals("", GalteVikUtil.getChangeFare(""));
		assertEquals("999", GalteVikUtil.getChangeFare("999"));
		assertEquals("1,234,567", GalteVikUtil.getChangeFare("1234567"));
	}

	@Test
	public void copyTellsWhetherItCopied() throws Exception {
		File src = folder.newFile("src");
		Files.write(src.toPath(), new byte[] {1, 2, 3});
		File dist = new File(folder.getRoot(), "dist");
		assertTrue(GalteVikUtil.fileCopy(src.getPath(), dist.getPath()));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dist.toPath()));
		assertFalse(GalteVikUtil.fileCopy(new File(folder.getRoot(), "missing").getPath(), dist.getPath()));
	}

	@Test
	public void packageNamedOnlyByAPrefixIsNotStarted() {
		// this app is the installed launcher package that "com.galtevik.app" is a prefix of
		assertFalse(GalteVikUtil.startPackage("com.galtevik.app", RuntimeEnvironment.getApplication(), false));
	}
}
