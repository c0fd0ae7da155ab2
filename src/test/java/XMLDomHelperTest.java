/*
 * Tests XMLDomHelper reading and changing one small policy file, and its validating constructor
 * against a schema. Each change is checked by loading the file again with a new helper, because
 * each change is saved at once. A save that cannot be written surfaces as a JDOMException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.jdom.JDOMException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLDomHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File xml;
	private XMLDomHelper helper;

	@Before
	public void setUp() throws Exception {
		xml = ConsoleFixture.write(tmp.newFile("policy.xml"), "<policy version=\"2\">"
				+ "<connection host=\"h1\" password=\"secret\"/>"
				+ "<items><item>first</item><item>second</item><item>third</item></items>"
				+ "<note>text</note></policy>");
		helper = new XMLDomHelper(xml.getPath());
	}

	@Test
	public void readsAttributesTextsAndElements() throws Exception {
		assertEquals("h1", helper.getAttributeValue("connection", "host"));
		// An absent attribute and an absent element both give null.
		assertNull(helper.getAttributeValue("connection", "absent"));
		assertNull(helper.getAttributeValue("absent", "host"));
		assertEquals("text", helper.getElementText("note"));
		assertNull(helper.getElementText("absent"));
		assertEquals(Arrays.asList("first", "second", "third"), helper.getChildElementValues("items", "item"));
		// getElements takes a path, here matching all three item children.
		assertEquals(3, helper.getElements("items/item").size());
		assertEquals("h1", helper.getAttributeValues("connection", "host"));
		// getAttributeValues gives an empty string, not null, when the element is missing.
		assertEquals("", helper.getAttributeValues("absent", "host"));
	}

	@Test
	public void changesAreSavedToTheFile() throws Exception {
		helper.setAttribute("connection", "host", "h2");
		helper.setElementText("note", "changed");
		helper.addElement("items", "item", "fourth");
		// The two-argument addElement adds an empty child, which the last assertion counts.
		helper.addElement("connection", "options");
		// The clone comes after setElementText, so both note elements carry the changed text. The
		// parent here is given as an absolute path.
		helper.cloneElement("/policy", "note");
		assertTrue(helper.removeAttribute("connection", "password"));
		// The index in items/item[2] counts from one, so second is removed, leaving first and
		// third ahead of the added fourth.
		assertTrue(helper.removeElement("items/item[2]"));

		XMLDomHelper saved = new XMLDomHelper(xml.getPath());
		assertEquals("h2", saved.getAttributeValue("connection", "host"));
		assertNull(saved.getAttributeValue("connection", "password"));
		assertEquals(Arrays.asList("changed", "changed"), saved.getChildElementValues("/policy", "note"));
		assertEquals(Arrays.asList("first", "third", "fourth"), saved.getChildElementValues("items", "item"));
		assertEquals(1, saved.getElements("connection/options").size());
	}

	@Test
	public void aChangeThatCannotBeSavedFails() throws Exception {
		File folder = tmp.newFolder("gone");
		File gone = ConsoleFixture.write(new File(folder, "policy.xml"), "<policy><note/></policy>");
		XMLDomHelper lost = new XMLDomHelper(gone.getPath());
		// With the file and its folder gone, the save that follows the removal cannot be written.
		assertTrue(gone.delete() && folder.delete());
		try {
			lost.removeElement("note");
			throw new AssertionError("a removal that could not be saved was reported");
		} catch (JDOMException expected) {
			// The message names the file that could not be saved.
			assertTrue(expected.getMessage().contains("policy.xml"));
		}
	}

	@Test
	public void validatingConstructorChecksTheNamedSchema() throws Exception {
		ConsoleFixture.write(new File(tmp.getRoot(), "policy.xsd"),
				"<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"policy\">"
				+ "<xs:complexType><xs:sequence><xs:element name=\"note\" type=\"xs:string\"/></xs:sequence>"
				+ "</xs:complexType></xs:element></xs:schema>");
		String head = "<policy xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:noNamespaceSchemaLocation=\"policy.xsd\">";
		File valid = ConsoleFixture.write(new File(tmp.getRoot(), "valid.xml"), head + "<note>n</note></policy>");
		File invalid = ConsoleFixture.write(new File(tmp.getRoot(), "invalid.xml"), head + "<other/></policy>");

		// Passing true turns on validation; a valid file still loads and reads as usual.
		assertEquals("n", new XMLDomHelper(valid.getPath(), true).getElementText("note"));
		try {
			new XMLDomHelper(invalid.getPath(), true);
			throw new AssertionError("an element the schema does not allow was accepted");
		} catch (JDOMException expected) {
			// The error message names the element that the schema rejects.
			assertTrue(expected.getMessage().contains("other"));
		}
	}
}
