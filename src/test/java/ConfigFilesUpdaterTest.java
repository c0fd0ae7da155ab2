/*
 * Checks that ConfigFilesUpdater strips what an INI rule file names from XML files, either in
 * place or on a copy. It also checks that it reads the upload settings of a diagnostic XML file
 * into Properties. Each test writes its input into a fresh temporary folder, and the rule file
 * built in setUp is shared by the first two tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFilesUpdaterTest {
	private static final String POLICY = "<policy><connection host=\"h1\" password=\"secret\"/>"
			+ "<secret>s</secret><keep>k</keep></policy>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConfigFilesUpdater updater;

	@Before
	public void setUp() throws Exception {
		// Section [policy.xml] matches the name later passed as the section argument. A value of
		// the form element@attribute names an attribute to drop, and a bare value names a whole
		// element. Two of the four rules point at nodes the XML does not have.
		File ini = ConsoleFixture.write(tmp.newFile("rules.ini"), "[policy.xml]\n"
				+ "dropPassword=connection@password\ndropAbsent=connection@absent\n"
				+ "dropSecret=secret\ndropMissing=missing\n");
		updater = new ConfigFilesUpdater(ini.getPath());
	}

	@Test
	public void processXMLFileAppliesTheSectionRulesAndSaves() throws Exception {
		File xml = ConsoleFixture.write(tmp.newFile("policy.xml"), POLICY);

		// The rules for an absent attribute and an absent element do not make the call fail; it
		// still answers true.
		assertTrue(updater.processXMLFile("policy.xml", xml.getPath()));

		XMLDomHelper saved = new XMLDomHelper(xml.getPath());
		assertNull(saved.getAttributeValue("connection", "password"));
		assertEquals("h1", saved.getAttributeValue("connection", "host"));
		assertNull(saved.getElementText("secret"));
		assertEquals("k", saved.getElementText("keep"));
	}

	@Test
	public void processConfigurationFileWorksOnACopyAndAnswersNullOnFailure() throws Exception {
		File xml = ConsoleFixture.write(tmp.newFile("policy.xml"), POLICY);
		File broken = ConsoleFixture.write(tmp.newFile("broken.xml"), "<policy>");
		File temp = null;
		try {
			// The rules apply to the returned file, while the file passed in keeps its exact text.
			temp = updater.ProcessConfigurationFile(xml, "policy.xml");
			assertNull(new XMLDomHelper(temp.getPath()).getElementText("secret"));
			assertEquals(POLICY, ConsoleFixture.read(xml));

			// An unparsable file and a section name the rule file lacks both give null instead of
			// a file.
			assertNull(updater.ProcessConfigurationFile(broken, "policy.xml"));
			assertNull(updater.ProcessConfigurationFile(xml, "missing section"));
		} finally {
			// Removes a temp.xml in the working folder so that a run leaves nothing behind there.
			new File("temp.xml").delete();
		}
	}

	@Test
	public void processConfigXMLFileReadsTheUploadSettings() throws Exception {
		File xml = ConsoleFixture.write(tmp.newFile("diag.xml"), "<diagConfig>"
				+ "<uploadDestination>\\\\host\\share</uploadDestination>"
				+ "<advancedLogCollection>0</advancedLogCollection>"
				+ "<userName>support</userName><password>cGFzcyB3b3Jk</password></diagConfig>");
		Properties prop = new Properties();

		// Each diagConfig element maps to a property of another name: uploadDestination to
		// exportPath, userName to usrName, and password, after Base64 decoding, to usrPass.
		assertTrue(ConfigFilesUpdater.processConfigXMLFile(xml.getPath(), prop));

		assertEquals("\\\\host\\share", prop.getProperty("exportPath"));
		assertEquals("0", prop.getProperty("advancedLogCollection"));
		assertEquals("support", prop.getProperty("usrName"));
		assertEquals("pass word", prop.getProperty("usrPass"));
		File broken = ConsoleFixture.write(tmp.newFile("broken.xml"), "<diagConfig>");
		assertFalse(ConfigFilesUpdater.processConfigXMLFile(broken.getPath(), new Properties()));
	}
}
