/*
 * Builds, for each test, a folder tree laid out like an installed console and runs the real main
 * classes against it in a separate JVM. The constructor creates the folders and a registry file
 * pointing at them. withSource and withTarget then fill in the files an export reads or an import
 * overwrites, and table writes tab-separated table files under bcp/localhost. run starts the tool
 * in its own folder and keeps the merged output, which tests show when an exit code is wrong;
 * onlyPackage and unpack open what an export produced.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

/**
 * Test helper: a console host under a temporary folder (console folder, licence folder, registry
 * file and bcp tables of server localhost), on which the tool runs as a java process started from
 * BIN/DiagnosticUtility with the stubs/ stand-ins first on PATH.
 */
class ConsoleFixture {
	final File console;
	final File work;
	final File licence;
	final File data;
	final File registry;
	String output = "";
	/**
	 * Tests may replace this before calling run to change which classes and resources the child
	 * JVM sees.
	 */
	String classPath = System.getProperty("java.class.path");

	ConsoleFixture(File root, String name) throws IOException {
		console = new File(root, name + "/console");
		work = new File(console, "BIN/DiagnosticUtility");
		licence = new File(root, name + "/licence");
		data = new File(root, name + "/bcp");
		registry = new File(root, name + "/registry.txt");
		work.mkdirs();
		licence.mkdirs();
		new File(console, "Logs").mkdirs();
		new File(data, "localhost").mkdirs();
		// The registry file gives the console folder as Path and the licence folder as
		// InstallPath, and run passes its location to the child.
		write(registry, "Path=" + console + "\nInstallPath=" + licence + "\n");
	}

	/** The logs, configuration, licence and tables that an export collects. */
	ConsoleFixture withSource() throws IOException {
		write(new File(console, "TOMCAT/logs/catalina.log"), "tomcat log");
		write(new File(console, "logs/console.log"), "console log");
		write(new File(console, "IdentityServer/repository/logs/carbon.log"), "identity log");
		write(new File(console, "Configuration/settings.xml"), "<settings/>");
		write(new File(licence, "ca.olf"), "source licence");
		table("hosts", "id\tname\taddress\towner", "1\thost-one\t10.0.0.1\talice", "2\thost-two\t\\N\tbob");
		table("jobs", "id\thostId\tstatus\tmessage", "7\t1\tdone\tsecret text");
		return this;
	}

	/** A database that already holds rows, an old licence, and DBConfig.exe in BIN. */
	ConsoleFixture withTarget() throws IOException {
		write(new File(licence, "ca.olf"), "old licence");
		table("hosts", "id\tname\taddress\towner", "99\told\t\\N\t\\N");
		table("jobs", "id\thostId\tstatus\tmessage", "98\t99\told\t\\N");
		// This is a symbolic link rather than a copy, so the test needs a file system that allows
		// links. The link target is resolved against the working folder of the test JVM.
		Files.createSymbolicLink(new File(console, "BIN/DBConfig.exe").toPath(),
				new File("stubs/DBConfig.exe").getAbsoluteFile().toPath());
		return this;
	}

	void table(String name, String... lines) throws IOException {
		// Each table is one file named consoledb.dbo.<name>, whose first line is the header and
		// whose every line ends in a newline.
		write(new File(data, "localhost/consoledb.dbo." + name), String.join("\n", lines) + "\n");
	}

	String table(String name) throws IOException {
		return read(new File(data, "localhost/consoledb.dbo." + name));
	}

	/** Runs mainClass from BIN/DiagnosticUtility; returns its exit code, keeps its output. */
	int run(String mainClass, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath, mainClass));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true);
		Map<String, String> env = pb.environment();
		// The stubs path is made absolute because the child runs in the tool folder, where a
		// relative path would not resolve.
		env.put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + env.get("PATH"));
		env.put("REGISTRY_FILE", registry.getPath());
		env.put("BCP_DATA", data.getPath());
		Process p = pb.start();
		// The output is read to its end before waiting, so a child that prints a lot cannot stall
		// on a full pipe. Standard error arrives in the same stream.
		output = readAll(p.getInputStream());
		return p.waitFor();
	}

	/** The one package in folder. */
	static File onlyPackage(File folder) {
		File[] packages = folder.listFiles((dir, name) -> name.endsWith(".arcZIP"));
		// Fails the test unless exactly one .arcZIP file sits in the folder.
		assertEquals(1, packages.length);
		return packages[0];
	}

	/** The entries of a package, decrypted with the import's own cipher. */
	static Map<String, String> unpack(File pkg) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		// A package is a zip archive encrypted as a whole, so the zip reader sits on a
		// CipherInputStream. Decrypting with ImportInfo's own cipher also checks that what the
		// export wrote is readable by the import.
		try (ZipInputStream in = new ZipInputStream(new CipherInputStream(new FileInputStream(pkg),
				new ImportInfo().getCipher()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// On a ZipInputStream, readAll stops at the end of the current entry, so each
				// value holds the text of one entry.
				entries.put(e.getName(), readAll(in));
			}
		}
		return entries;
	}

	static File write(File file, String text) throws IOException {
		// Creates any missing parent folders and replaces an existing file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	static String read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return readAll(in);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The loop stops when read returns -1 at the end of the stream. With a non-empty buffer,
		// read does not return 0.
		for (int n = in.read(buf); n > 0; n = in.read(buf)) {
			bytes.write(buf, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
