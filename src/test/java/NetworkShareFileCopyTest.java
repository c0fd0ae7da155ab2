/*
 * Tests NetworkShareFileCopy.copyFiles in two cases. Without credentials, the destination is a
 * local folder that does not exist yet. With credentials for a share that cannot be reached, the
 * call answers false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkShareFileCopyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesIntoALocalFolderItCreates() throws Exception {
		File source = ConsoleFixture.write(tmp.newFile("package.arcZIP"), "package bytes");
		File folder = new File(tmp.getRoot(), "new/folder");

		// The missing nested folders are created, and the copied file keeps its name.
		assertTrue(new NetworkShareFileCopy(folder.getPath(), null, null).copyFiles(source));

		assertEquals("package bytes", ConsoleFixture.read(new File(folder, "package.arcZIP")));
	}

	@Test
	public void withCredentialsAnUnreachableShareFails() throws Exception {
		File source = ConsoleFixture.write(tmp.newFile("package.arcZIP"), "package bytes");

		assertFalse(new NetworkShareFileCopy("\\\\localhost\\noshare", "nobody", "wrong").copyFiles(source));
	}
}
