/*
 * Wraps an ini4j Wini loaded from one file to read, compare and edit its sections and keys. Each
 * write method stores the whole file after its one change. If the file cannot be read, the
 * constructor only prints the error and leaves objIni null, so every later call then throws
 * NullPointerException.
 */
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

public class INIHelper {
	Wini objIni;

	public INIHelper(String configINI) {
		try {
			objIni = new Wini(new File(configINI));

		} catch (InvalidFileFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 *
	 * @param objSectionValues
	 * @param section
	 * @return null if there is no difference else returns the string with the
	 *         difference
	 */
	public String validateINISettings(Hashtable<String, String> objSectionValues , String section) {

		// Compares each expected value with the value in the file. A key missing from the section
		// gives an actual value of null and counts as a difference; each mismatch appends text
		// like "  Expected: 1 and Actual: 2".
		Set<String> keySet = objSectionValues.keySet();
		Iterator<String> setItr = keySet.iterator();
		String diffStr = "";
		boolean status = true;
		while (setItr.hasNext()) {
			String keyName = setItr.next();
			String actualValue = objIni.get(section, keyName);
			String expectedValue = objSectionValues.get(keyName);

			if (!expectedValue.equals(actualValue)) {
				diffStr += "  " + "Expected: " + expectedValue + " and Actual: "
						+ actualValue;
				status = false;
			}
		}

		if (status)
			return null;
		else
			return diffStr;
	}

	/**
	 * The section must already exist, because objIni.get returns null for a missing section and
	 * put would then throw.
	 */
	public void setINIKeyValue(String section, String key, String value)
			throws IOException {

		Profile.Section IniSection = objIni.get(section);

		IniSection.put(key, value);
		objIni.store();
	}

	public String getINIKeyValue(String section, String key) {

		Profile.Section IniSection = objIni.get(section);
		return IniSection.get(key);
	}

	public Vector<String> getAllSections() {

		Vector<String> sectionsVec = new Vector<String>();
		Set<String> sectionNames = objIni.keySet();
		Iterator<String> iterator = sectionNames.iterator();

		while (iterator.hasNext()) {
			sectionsVec.add(iterator.next());
		}
		return sectionsVec;
	}

	/**
	 * Keeps names that start with prefix, since indexOf equals 0; an empty prefix keeps every
	 * section.
	 */
	public Vector<String> getAllSections(String prefix) {
		Vector<String> sectionsVec = new Vector<String>();
		Set<String> sectionNames = objIni.keySet();
		Iterator<String> iterator = sectionNames.iterator();
		while (iterator.hasNext()) {
			String section = iterator.next();
			if(section.indexOf(prefix) == 0){
				sectionsVec.add(section);
			}

		}
		return sectionsVec;
	}


	public void removeKey(String sectionName, String keyName) throws IOException
	{
		Profile.Section IniSection = objIni.get(sectionName);
		IniSection.remove(keyName);
		objIni.store();
	}
	/**
	 * ini4j's add adds another value under the key rather than replacing it as put does, so
	 * calling it twice leaves the key with two values.
	 */
	public void addKey(String sectionName, String keyName, String valueForTheKey) throws IOException
	{
		Profile.Section IniSection = objIni.get(sectionName);
		IniSection.add(keyName, valueForTheKey);
		objIni.store();



	}

	/**
	 * Returns null, not an empty map, for a missing section.
	 */
	public HashMap<String, String> getKeyValuePairs(String sectionName) {
		HashMap<String, String> entriesList = new HashMap<String, String>();
		Profile.Section iniSection = objIni.get(sectionName);
		if(iniSection==null){
			return null;
		}
		Set<String> keySet=iniSection.keySet();
		Iterator<String> setItr=keySet.iterator();
		while(setItr.hasNext())
		{
			String keyName=setItr.next();
			String keyValue=objIni.get(sectionName, keyName);
			entriesList.put(keyName, keyValue);
		}
		return entriesList;


	}

	/**
	 * Collects only the key names of the section, with no values; returns null for a missing
	 * section.
	 */
	public HashSet<String> getKeyValues(String sectionName) {
		HashSet<String> entriesList = new HashSet<String>();
		Profile.Section iniSection = objIni.get(sectionName);
		if(iniSection==null){
			return null;
		}
		Set<String> keySet=iniSection.keySet();
		Iterator<String> setItr=keySet.iterator();
		while(setItr.hasNext())
		{
			String keyName=setItr.next();
			entriesList.add(keyName);
		}
		return entriesList;


	}

	/**
	 * Prints one value from the ErrorCodes section of an INI file in the working directory.
	 */
	public static void main(String[] args) {
		INIHelper iniHelper = new INIHelper("OOLONG-ErrorCodes.ini");

		System.out.println(iniHelper.getINIKeyValue("ErrorCodes", "60129542402"));

	}
}
