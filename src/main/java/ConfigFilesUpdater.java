/*
 * Removes settings from XML files, using an INI file as the map of what to remove, and reads a
 * small XML configuration into Properties. Each value in an INI section is either an element path
 * or a path@attribute pair; processXMLFile loads the XML through XMLDomHelper and removes each
 * listed element or attribute. ProcessConfigurationFile does the same work on a copy named
 * temp.xml in the working directory. The INI reader must be set, through the String constructor or
 * setPropFile, before processXMLFile or getINIReader can be used.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.JDOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigFilesUpdater {

	private String propFile;
        /**
         * Uses BaseOperation's logger name, and Logger.getLogger returns the same logger for the
         * same name, so these records go to the file handler that deal attaches.
         */
        protected final static Logger LOGGER = Logger.getLogger(BaseOperation.class.getName());

	/**
	 * Each call builds a new INIHelper, replacing the one from any earlier file.
	 */
	public void setPropFile(String propFile){
		this.propFile = propFile;
		this.iniReader = new INIHelper(this.propFile);
	}


	private INIHelper iniReader;

	private XMLDomHelper xmlReader;

	/**
	 * propFile is still null here, so the INI reader is built when setPropFile names the file.
	 */
	public ConfigFilesUpdater() throws Exception{
	}
	public ConfigFilesUpdater(String propFile) throws Exception{
		this.propFile = propFile;
		this.iniReader = new INIHelper(this.propFile);
	}
	public INIHelper getINIReader(){
		return iniReader;
	}

	/**
	 * Reads the first descendants named uploadDestination, advancedLogCollection, userName and
	 * password, and stores them as exportPath, advancedLogCollection, usrName and usrPass. The
	 * password text is passed through Base64.decode before it is stored. Returns false when the
	 * file cannot be read or parsed.
	 */
	public static boolean processConfigXMLFile(String xmlPath, Properties prop){

					boolean result = true;
					try {

			    File fXmlFile = new File(xmlPath);
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbFactory.setXIncludeAware(false);
                    dbFactory.setExpandEntityReferences(false);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(fXmlFile);
                    doc.getDocumentElement().normalize();

                    LOGGER.log(Level.INFO,"Root element :" + doc.getDocumentElement().getNodeName());

                    // Document.getElementsByTagName lists matches in document order starting with
                    // the root itself, so item(0) is the root element.
                    NodeList nList = doc.getElementsByTagName(doc.getDocumentElement().getNodeName());
                    Node nNode = nList.item(0);
                    Element eElement = (Element) nNode;
					// A missing tag is skipped and leaves its key as it was.
					if(eElement.getElementsByTagName("uploadDestination").item(0)!=null){
					prop.put("exportPath",eElement.getElementsByTagName("uploadDestination").item(0).getTextContent());
		LOGGER.log(Level.INFO,"Upload Destination : " + eElement.getElementsByTagName("uploadDestination").item(0).getTextContent());
					}
					if(eElement.getElementsByTagName("advancedLogCollection").item(0)!=null){
                                        prop.put("advancedLogCollection",eElement.getElementsByTagName("advancedLogCollection").item(0).getTextContent());
					}
                    if(eElement.getElementsByTagName("userName").item(0)!=null){
                                        prop.put("usrName",eElement.getElementsByTagName("userName").item(0).getTextContent());
					LOGGER.log(Level.INFO,"User Name : " + eElement.getElementsByTagName("userName").item(0).getTextContent());
					}
                    if(eElement.getElementsByTagName("password").item(0)!=null){
                                        prop.put("usrPass",Base64.decode(eElement.getElementsByTagName("password").item(0).getTextContent()));
					}

				return result;
			    } catch (IOException | ParserConfigurationException | SAXException e) {
			   	LOGGER.log(Level.SEVERE, "UnknownHostException in processing configuration file "+ xmlPath + e);
				return false;
				}

	}

	/**
	 * Returns false at once if the XML cannot be loaded. Otherwise it processes every key, carries
	 * on past failed removals and returns false if any of them threw. The section must exist,
	 * because getKeyValuePairs returns null for a missing one.
	 */
	public boolean processXMLFile(String sectionName, String xml){
		HashMap<String, String> keyValues = iniReader.getKeyValuePairs(sectionName);
		boolean result = true;
		try {
			xmlReader = new XMLDomHelper(xml);
		} catch (JDOMException | IOException e) {
			LOGGER.log(Level.SEVERE, "UnknownHostException in processing file "+ xml + e);
			return false;
		}
		Set<String> keySet=keyValues.keySet();
		Iterator<String> setItr=keySet.iterator();
		while(setItr.hasNext())
		{
			String keyName=setItr.next();
			String actualValue = keyValues.get(keyName);


			LOGGER.log(Level.INFO,"keyName:" + keyName);
			LOGGER.log(Level.INFO,"actualvalue:" + actualValue);


			if(actualValue.indexOf("@")> -1){
				// Only the first two parts are used; "a/b@id" gives path a/b and attribute id, and
				// for "a@b@c" the trailing c is ignored.
				String[] values = actualValue.split("@");
				String xpathOfEle = values[0];
				String attribute = values[1];
				try {
					// The attribute is removed only when getAttributeValue finds a value for it.
					if(xmlReader.getAttributeValue(xpathOfEle, attribute)!=null){
						xmlReader.removeAttribute(xpathOfEle, attribute);
					}
				} catch (JDOMException e) {
					LOGGER.log(Level.SEVERE, "UnknownHostException in processing file "+ xml + e);
					result = false;
				}


			}else{
				try {
					xmlReader.removeElement(actualValue);
				} catch (JDOMException e) {
					LOGGER.log(Level.SEVERE, "UnknownHostException in processing file "+ xml + e);
					result =  false;
				}
			}


		}
		return result;


	}

	public boolean processRegFile(String sectionName, String xml){
		iniReader.getKeyValues(sectionName);
		boolean result = true;

		return result;


	}

	/**
	 * Opening a FileOutputStream truncates an existing destination, so the copy replaces its whole
	 * content.
	 */
	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}


	/**
	 * Returns the temp.xml File on success, and null when processing fails or any exception is
	 * printed. temp.xml is resolved in the working directory and reused by every call, so each
	 * call overwrites the last one's result.
	 */
	public File ProcessConfigurationFile(File file, String sectionName){
		try {
			 String tempFile = "temp.xml";
		 	 File temp = new File(tempFile);

			copyFile(file, temp);
			if(!this.processXMLFile(sectionName,tempFile)){
				return null;
			}
			return temp;

		} catch (Exception e) {
			e.printStackTrace();
		}


		return null;

	}

	/**
	 * Runs processXMLFile once against a fixed INI file and a fixed XML file.
	 */
	public static void main(String[] args) {
			try {


				ConfigFilesUpdater updater = new ConfigFilesUpdater("C:\\Program Files\\Arcserve\\Unified Data Protection\\Engine\\BIN\\DiagnosticUtility\\DiagnoseConfig" +
						".ini");
				updater.processXMLFile("RPSPolicy.xml" ,
						"c:\\RPSPolicy_65e3b29e-17cd-460e-8a74-ab9fb62caba0.xml");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
}
