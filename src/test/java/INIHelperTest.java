/*
 * Tests INIHelper on a small INI file with three sections, two of which share the prefix policy.
 * Reads are checked on one helper. Every change is checked through a new helper on the same file,
 * which shows that each call writes the file itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class INIHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File ini;
	private INIHelper helper;

	@Before
	public void setUp() throws Exception {
		ini = ConsoleFixture.write(tmp.newFile("settings.ini"),
				"[policy.a]\nmode=full\nlevel=3\n[policy.b]\nmode=quick\n[other]\nkey=value\n");
		helper = new INIHelper(ini.getPath());
	}

	@Test
	public void readsValuesSectionsAndKeys() {
		assertEquals("full", helper.getINIKeyValue("policy.a", "mode"));
		// Sections come back in file order, and the one-argument form keeps only those whose names
		// start with the given prefix.
		assertEquals(Arrays.asList("policy.a", "policy.b", "other"), helper.getAllSections());
		assertEquals(Arrays.asList("policy.a", "policy.b"), helper.getAllSections("policy."));
		HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("mode", "full");
		pairs.put("level", "3");
		assertEquals(pairs, helper.getKeyValuePairs("policy.a"));
		assertEquals(new HashSet<String>(Arrays.asList("mode", "level")), helper.getKeyValues("policy.a"));
		// A missing section gives null, not an empty map or set.
		assertNull(helper.getKeyValuePairs("missing"));
		assertNull(helper.getKeyValues("missing"));
	}

	@Test
	public void changesAreWrittenToTheFile() throws Exception {
		helper.setINIKeyValue("policy.a", "mode", "none");
		assertEquals("none", new INIHelper(ini.getPath()).getINIKeyValue("policy.a", "mode"));
		helper.addKey("other", "added", "yes");
		assertEquals("yes", new INIHelper(ini.getPath()).getINIKeyValue("other", "added"));
		helper.removeKey("policy.a", "level");
		assertNull(new INIHelper(ini.getPath()).getINIKeyValue("policy.a", "level"));
	}

	@Test
	public void validateReportsOnlyTheDifferences() {
		Hashtable<String, String> expected = new Hashtable<String, String>();
		expected.put("mode", "full");
		expected.put("level", "3");
		// null means that every expected key holds the expected value.
		assertNull(helper.validateINISettings(expected, "policy.a"));

		expected.put("level", "4");
		expected.put("absent", "x");
		String diff = helper.validateINISettings(expected, "policy.a");
		// Splitting on the marker gives one more piece than there are matches, so two differences
		// give three pieces. The two differences are the changed level and the key the section
		// lacks, which is reported as Actual: null.
		assertEquals(2, diff.split("Expected: ").length - 1);
		assertTrue(diff.contains("Expected: 4 and Actual: 3"));
		assertTrue(diff.contains("Expected: x and Actual: null"));
	}
}
