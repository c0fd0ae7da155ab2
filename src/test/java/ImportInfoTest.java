/*
 * Checks ImportInfo on a package made by a real ExportInfo run from a source console, imported
 * into a second console whose tables and licence hold other data. setUp builds the package afresh
 * for each test. Each test then runs the import in a child JVM and reads the target's table files,
 * licence and unpack folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportInfoTest {
	/**
	 * This is the header line plus the masked source rows; the target's old row with id 99 must be
	 * gone.
	 */
	private static final String EXPORTED_HOSTS = "id\tname\taddress\towner\n"
			+ "1\thost-one\tMASKED\tMASKED\n2\thost-two\t\\N\tMASKED\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConsoleFixture target;
	private File pkg;
	private File unpacked;

	@Before
	public void setUp() throws Exception {
		ConsoleFixture source = new ConsoleFixture(tmp.getRoot(), "source").withSource();
		File out = new File(tmp.getRoot(), "out");
		assertEquals(source.output, 0, source.run("ExportInfo", "-path", out.getPath()));
		pkg = ConsoleFixture.onlyPackage(out);
		target = new ConsoleFixture(tmp.getRoot(), "target").withTarget();
		unpacked = new File(tmp.getRoot(), "unpacked");
	}

	@Test
	public void importsTheExportedRowsAndLicenceIntoAnotherServer() throws Exception {
		assertEquals(target.output, 0, target.run("ImportInfo", "-path", unpacked.getPath(), pkg.getPath()));

		assertEquals(EXPORTED_HOSTS, target.table("hosts"));
		assertEquals("id\thostId\tstatus\tmessage\n7\t1\tdone\tMASKED\n", target.table("jobs"));
		assertEquals("source licence", ConsoleFixture.read(new File(target.licence, "ca.olf")));
		// The package is unpacked into a folder named after it without the .arcZIP ending.
		File folder = new File(unpacked, pkg.getName().replace(".arcZIP", ""));
		assertEquals("tomcat log", ConsoleFixture.read(new File(folder, "tomcatLogs/catalina.log")));
		assertTrue(new File(folder, "Configuration/settings.xml").isFile());
	}

	@Test
	public void onlyUnzipLeavesTheDatabaseAsItWas() throws Exception {
		String hosts = target.table("hosts");

		// With -u the package is only unpacked, so the tables and the licence keep their earlier
		// contents.
		assertEquals(target.output, 0, target.run("ImportInfo", "-u", "-path", unpacked.getPath(), pkg.getPath()));

		assertEquals(hosts, target.table("hosts"));
		assertEquals("old licence", ConsoleFixture.read(new File(target.licence, "ca.olf")));
		assertTrue(new File(unpacked, pkg.getName().replace(".arcZIP", "") + "/hosts.adb").isFile());
	}

	@Test
	public void aFailedTableStopsTheImportUnlessIgnored() throws Exception {
		// A jobs table whose header differs from the one in the package makes that table fail.
		target.table("jobs", "id\tstate");

		assertNotEquals(0, target.run("ImportInfo", "-path", unpacked.getPath(), pkg.getPath()));
		assertTrue(target.output, target.output.contains("Try again..."));
		// The licence is still the old one, so the failed table stopped the run before the licence
		// was copied.
		assertEquals("old licence", ConsoleFixture.read(new File(target.licence, "ca.olf")));

		assertEquals(target.output, 0,
				target.run("ImportInfo", "-ignoreFailed", "-path", unpacked.getPath(), pkg.getPath()));
		assertEquals(EXPORTED_HOSTS, target.table("hosts"));
		assertEquals("id\tstate\n", target.table("jobs"));
		assertEquals("source licence", ConsoleFixture.read(new File(target.licence, "ca.olf")));
	}
}
