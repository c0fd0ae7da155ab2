/*
 * Runs ExportInfo in a child JVM against a console built by ConsoleFixture and checks the
 * decrypted package it leaves in the output folder. The tests cover the default run, a
 * config.properties found beside the tool instead of on the class path, an XML config that picks
 * the destination, service mode, and the -table option. Each test starts from the same source
 * console made in setUp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConsoleFixture console;
	private File out;

	@Before
	public void setUp() throws Exception {
		console = new ConsoleFixture(tmp.getRoot(), "console").withSource();
		out = new File(tmp.getRoot(), "out");
	}

	@Test
	public void exportsMaskedTablesLogsAndLicenceIntoThePathFolder() throws Exception {
		// The tool's output is the assertion message, so a failed run shows what the tool printed.
		assertEquals(console.output, 0, console.run("ExportInfo", "-path", out.getPath()));

		Map<String, String> zip = ConsoleFixture.unpack(ConsoleFixture.onlyPackage(out));
		// By default, address and owner of hosts and message of jobs are masked, but a field
		// holding \N is kept. For example, host-two's address stays \N while its owner becomes
		// MASKED.
		assertEquals("1\thost-one\tMASKED\tMASKED\n2\thost-two\t\\N\tMASKED\n", zip.get("hosts.adb"));
		assertEquals("7\t1\tdone\tMASKED\n", zip.get("jobs.adb"));
		// Each table also gets a .fmt format file next to its .adb data.
		assertTrue(zip.get("hosts.fmt").contains("SQLINT"));
		assertTrue(zip.get("jobs.fmt").contains("message"));
		assertEquals("tomcat log", zip.get("tomcatLogs/catalina.log"));
		assertEquals("console log", zip.get("consoleLogs/console.log"));
		assertEquals("identity log", zip.get("wso2Logs/carbon.log"));
		assertEquals("<settings/>", zip.get("Configuration/settings.xml"));
		assertEquals("source licence", zip.get("licenses/ca.olf"));
		assertTrue(zip.get("Log/DebugDiag.log").contains("EXPORT EXECUTION STARTED"));
		assertTrue(zip.get("consoleLogs/ManagementDirectoryBrowse.log").contains("settings.xml"));
		assertTrue(zip.containsKey("SystemInformation/ScQuery.log"));
		// the raw package, the zip and the log are gone from where the export ran
		assertEquals(0, console.work.list().length);
		// The debug log written under the console's Logs folder is removed too, once it is inside
		// the package.
		assertFalse(new File(console.console, "Logs/DebugDiag.log").exists());
	}

	@Test
	public void aConfigBesideTheToolServesWhenTheClasspathHasNone() throws Exception {
		Path classes = new File("target/classes").getAbsoluteFile().toPath();
		File copy = tmp.newFolder("classes");
		// Files.walk lists a folder before its contents, so each directory is copied, empty,
		// before the files inside it.
		try (Stream<Path> paths = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				if (!p.equals(classes)) {
					Files.copy(p, copy.toPath().resolve(classes.relativize(p)));
				}
			}
		}
		// Moving config.properties out of the copied classes leaves it only beside the tool, in
		// the folder the child runs in.
		Files.move(new File(copy, "config.properties").toPath(), new File(console.work, "config.properties").toPath());
		// the copy stands for target/classes; a trailing empty entry would add the working folder
		console.classPath = console.classPath.replace(classes.toString(), copy.getPath())
				.replaceAll(File.pathSeparator + "+$", "");

		assertEquals(console.output, 0, console.run("ExportInfo", "-path", out.getPath()));

		Map<String, String> zip = ConsoleFixture.unpack(ConsoleFixture.onlyPackage(out));
		assertEquals("console log", zip.get("consoleLogs/console.log"));
		assertEquals("source licence", zip.get("licenses/ca.olf"));
	}

	@Test
	public void xmlConfigDeliversToItsLocalDestinationAndZipsTheFallbackLog() throws Exception {
		// Without a Logs folder the debug log must be written elsewhere. The test checks that it
		// still reaches the package and is not left in the tool folder.
		assertTrue(new File(console.console, "Logs").delete());
		// The password element is Base64-encoded because the XML reader decodes it. No user name
		// is given, and uploadDestination is a local folder.
		File xml = ConsoleFixture.write(new File(tmp.getRoot(), "diag.xml"), "<diagConfig><uploadDestination>"
				+ out + "</uploadDestination><advancedLogCollection>1</advancedLogCollection><password>"
				+ java.util.Base64.getEncoder().encodeToString("unused".getBytes(StandardCharsets.UTF_8))
				+ "</password></diagConfig>");
		File ignored = new File(tmp.getRoot(), "ignored");

		assertEquals(console.output, 0,
				console.run("ExportInfo", "-path", ignored.getPath(), "-xmlConfig", xml.getPath()));

		Map<String, String> zip = ConsoleFixture.unpack(ConsoleFixture.onlyPackage(out));
		assertTrue(zip.get("Log/DebugDiag.log").contains("EXPORT EXECUTION STARTED"));
		// uploadDestination takes precedence over -path, whose folder is never created.
		assertFalse(ignored.exists());
		assertFalse(new File(console.work, "DebugDiag.log").exists());
	}

	@Test
	public void serviceModeTakesFolderTablesAndEdgePolicies() throws Exception {
		// isAERPService=1 in the config.properties beside the tool turns on service mode.
		ConsoleFixture.write(new File(console.work, "config.properties"), "isAERPService=1\n");
		// In service mode, a table listed in aerpConfigTables.properties keeps only the named
		// columns. Here hosts keeps id and address and masks name and owner, while jobs, which is
		// not listed, has every column masked.
		ConsoleFixture.write(new File(console.work, "aerpConfigTables.properties"), "hosts=id,address\n");
		ConsoleFixture.write(new File(console.work, "as_edge_policy/policy1.xml"), "<policy/>");

		assertEquals(console.output, 0, console.run("ExportInfo", "-path", out.getPath()));

		File pkg = ConsoleFixture.onlyPackage(out);
		// The package name is the local host name followed by _console.
		assertEquals(InetAddress.getLocalHost().getHostName() + "_console.arcZIP", pkg.getName());
		Map<String, String> zip = ConsoleFixture.unpack(pkg);
		assertEquals("1\tMASKED\t10.0.0.1\tMASKED\n2\tMASKED\t\\N\tMASKED\n", zip.get("hosts.adb"));
		assertEquals("MASKED\tMASKED\tMASKED\tMASKED\n", zip.get("jobs.adb"));
		assertEquals("<policy/>", zip.get("as_edge_policy/policy1.xml"));
		// In this mode no licence is collected, and the edge policy folder is removed from the
		// tool folder once it is packed.
		assertNull(zip.get("licenses/ca.olf"));
		assertFalse(new File(console.work, "as_edge_policy").exists());
	}

	@Test
	public void tableOptionExportsEachNamedTableWholeWithItsFormat() throws Exception {
		// A fifth column with an empty last field shows that named tables are copied without
		// masking, trailing tab included.
		console.table("hosts", "id\tname\taddress\towner\tnote", "1\thost-one\t10.0.0.1\talice\t");

		assertEquals(console.output, 0, console.run("ExportInfo", "-path", out.getPath(), "-table", "hosts;jobs"));

		Map<String, String> zip = ConsoleFixture.unpack(ConsoleFixture.onlyPackage(out));
		assertEquals("1\thost-one\t10.0.0.1\talice\t\n", zip.get("hosts.adb"));
		assertEquals("7\t1\tdone\tsecret text\n", zip.get("jobs.adb"));
		// The second line of the format file, 5, matches the five header columns.
		assertEquals("5", zip.get("hosts.fmt").split("\n")[1]);
		assertTrue(zip.get("hosts.fmt").contains(" note "));
	}
}
