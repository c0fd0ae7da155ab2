import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Holds one JDOM document read from xmlPath. XPath expressions are evaluated against the root
 * element, and most modifying methods write the whole document back to xmlPath right away.
 */
public class XMLDomHelper {
    private String xmlPath = null;
    private Document xmlDoc;
    boolean validateXML = false;
    /**
     * Records under the BaseOperation logger name.
     */
    protected static final Logger LOGGER = Logger.getLogger(BaseOperation.class.getName());

    public void setXMLPath(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public String getXMLPath() {
        return xmlPath;
    }

    /**
     * Rereads the file, dropping any changes not yet saved.
     */
    public void setXMLDoc() throws JDOMException, IOException {
        xmlDoc = buildXMLdocument();
    }

    public Document getXMLDoc() {
        return xmlDoc;
    }

    public XMLDomHelper(String xmlPath) throws JDOMException, IOException {
        this.xmlPath = xmlPath;
        xmlDoc = buildXMLdocument();
    }

    public XMLDomHelper(String xmlPath, boolean validation) throws JDOMException, IOException {
        this.xmlPath = xmlPath;
        validateXML = validation;
        xmlDoc = buildXMLdocument();
    }

    public Document getDocument() {
        return xmlDoc;
    }

    public Element getRootElement() {
        return xmlDoc.getRootElement();
    }

    /**
     * Stops the parser from resolving external entities.
     *
     * @param builder specifies the builder to configure.
     */
    private static void disableExternalEntities(SAXBuilder builder) {
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    public Document buildXMLdocument() throws JDOMException,
            IOException {
        Document doc = null;
        SAXBuilder sb = new SAXBuilder();
        disableExternalEntities(sb);
        // Validation uses the Xerces parser named by class, which must be on the classpath, with
        // schema validation on. External entities stay off in both branches.
        if (validateXML) {
            SAXBuilder saxBuilder = new SAXBuilder (
                    "org.apache.xerces.parsers.SAXParser", true);
            saxBuilder.setFeature(
                    "http://apache.org/xml/features/validation/schema", true);
            disableExternalEntities(saxBuilder);
            doc = saxBuilder.build (new File(xmlPath));
        } else {
            doc = sb.build(new File(xmlPath));
        }
        return doc;
    }

    /**
     * The parsed document is only returned; it does not replace this helper's document.
     */
    public Document buildXMLFromString(String xmlString) throws JDOMException,
            IOException {
        Document doc = null;
        SAXBuilder sb = new SAXBuilder();
        disableExternalEntities(sb);
        doc = sb.build(new StringReader(xmlString));
        return doc;
    }

    /**
     * Returns null, not an empty list, when the path matches nothing.
     */
    public List getChilds(String xPathToEle) throws
            JDOMException {
        Element rootElement = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                rootElement, xPathToEle);
        if (element != null) {
            return element.getChildren();
        }
        return null;
    }

    public void saveXML() throws JDOMException {
        saveDocument(xmlDoc, xmlPath);
    }

    public void setAttribute(String xPathToAttribEle, String attribName,
                             String attribValue) throws JDOMException {

        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToAttribEle);
        // The path must match an element; otherwise this throws NullPointerException and nothing
        // is saved.
        element.setAttribute(attribName, attribValue);
        saveDocument(xmlDoc, xmlPath);
    }

    public String getAttributeValue(String xPathToAttribEle,
                                    String attribName) throws JDOMException {
        String attributeVal = null;
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToAttribEle);
        if (element != null) {
            attributeVal = element.getAttributeValue(attribName);
        }
        return attributeVal;
    }

    /**
     * This method is used to get the XML element Attribute values to the String.
     *
     * @param xPathToAttribEle specifies the xpath.
     * @param attribName       specifies the attribute name.
     * @return returns the String objectarrribtue value.
     */
    @SuppressWarnings("unchecked")
    public String getAttributeValues(String xPathToAttribEle,
                                     String attribName) throws JDOMException {
        String attributeVal = null;
        Element xmlRoot = getRootElement();
        // Joins the values with ", " and cuts off the leading separator, so two matches give "a,
        // b". An element lacking the attribute adds "null", and no matches give "".
        List<Element> elements = XPath.selectNodes(xmlRoot, xPathToAttribEle);
        if (elements != null) {
            attributeVal = "";
            for (Element element : elements) {
                attributeVal += (", " + element.getAttributeValue(attribName));
            }
            return attributeVal.isEmpty() ? attributeVal : attributeVal.substring(2);
        } else {
            return attributeVal;
        }
    }

    /**
     * This method is used to get the String object text values.
     *
     * @param xElementPath specifies the xpath.
     * @return returns the String element text.
     */
    @SuppressWarnings("unchecked")
    public String getElementValues(String xElementPath) {
        String strEleValue = null;
        Element xmlRoot = getRootElement();
        // Any XPath error gives null instead of an exception.
        try {
            List<Element> elements = XPath.selectNodes(xmlRoot, xElementPath);
            if (elements == null) {
                return strEleValue;
            }
            strEleValue = new String();
            for (Element element : elements) {
                strEleValue += (", " + element.getText());
            }
            return strEleValue.isEmpty() ? strEleValue : strEleValue.substring(2);
        } catch (Exception e) {
            return strEleValue;
        }
    }

    public boolean removeAttribute(String xPathToEle,
                                   String attribName) throws JDOMException {
        Element xmlRoot = getRootElement();
        boolean status = true;

        // A path equal to the root's name, ignoring case, addresses the root directly. Otherwise
        // the result is false if any matched element lacked the attribute, and true when nothing
        // matched. The file is saved either way.
        if (xmlRoot.getName().equalsIgnoreCase(xPathToEle)) {
            status = xmlRoot.removeAttribute(attribName);
        } else {
            List<Element> elements = XPath.selectNodes(xmlRoot, xPathToEle);
            for (Element element : elements) {
                boolean sts = element.removeAttribute(attribName);
                if (!sts) {
                    status = false;
                }
            }
        }
        saveDocument(xmlDoc, xmlPath);
        return status;
    }

    /**
     * Only the first match is removed, and a path that matches nothing counts as success. The path
     * must not select the root, which has no parent element.
     */
    public boolean removeElement(String xPathToEle) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToEle);
        boolean status = false;
        if (element == null) {
            return true;
        }
        Element parentElement = element.getParentElement();
        status = parentElement.removeContent(element);
        saveDocument(xmlDoc, xmlPath);
        return status;
    }

    /**
     * This method is used to update the text of given element.
     *
     * @param xPathToEle specifies the xpath to update test value.
     * @param text       specifies the new text.
     */
    public void setElementText(String xPathToEle, String text) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(xmlRoot, xPathToEle);
        // The text is logged before the lookup, so it is logged even when the path matches
        // nothing.
        LOGGER.info("going to update value of element having xpath ele "
                + xPathToEle + " with text: " + text);
        if (element == null) {
            throw new NullPointerException(
                    "Could not find element for the given Xpath: " + xPathToEle);
        }
        element.setText(text);
        LOGGER.info("value set to " + xPathToEle + " is: " + element.getText());
        saveDocument(xmlDoc, xmlPath);
    }

    /**
     * This method is used to get the String element text.
     *
     * @param xPathToEle specifies the xpath.
     * @return returns the String element text.
     */
    public String getElementText(String xPathToEle) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToEle);
        if (element != null) {
            return element.getText();
        }
        return null;
    }

    /**
     * This method is used to add the new element.
     *
     * @param xPathToParentEle specifies the xpath
     * @param newElement       specifies the new element.
     */
    public void addElement(String xPathToParentEle,
                           String newElement) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToParentEle);
        // Appends an empty child through the live children list, so the document changes before it
        // is saved.
        element.getChildren().add(new Element(newElement));
        saveDocument(xmlDoc, xmlPath);
    }

    /**
     * This method is used to add the new element with given name.
     *
     * @param xPathToParentEle specifies the xpath.
     * @param newElementName   specifies the element name.
     * @param newElementValue  specifies the element value text.
     */
    public void addElement(String xPathToParentEle, String newElementName,
                           String newElementValue) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToParentEle);
        Element newChild = new Element(newElementName);
        newChild.setName(newElementName);
        if ((newElementValue != null) && (newElementValue != "")) {
            newChild.setText(newElementValue);
        }
        element.addContent(newChild);
        saveDocument(xmlDoc, xmlPath);
    }

    /**
     * This method is used to clone new elements.
     *
     * @param xPathToParentEle specifies the xpath.
     * @param eleName          specifies the element name.
     */
    public void cloneElement(String xPathToParentEle,
                             String eleName) throws JDOMException, IOException {

        // Copies the content of the first eleName child into a new eleName element appended to the
        // same parent. The original's attributes are not copied, and both paths must match.
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToParentEle);
        Element eleToClone = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToParentEle + "/" + eleName);
        List eleList = eleToClone.cloneContent();
        Element newEle = new Element(eleName);
        element.addContent(newEle);
        newEle.addContent(eleList);
        saveDocument(xmlDoc, xmlPath);
    }

    /**
     * This method is used to get the child element text.
     *
     * @param elementXPath specifies the xpath specifies the element.
     * @param tagName      Specifies the tag name.
     * @return returns the String element.
     */
    public String getChildEleByTagName(String elementXPath, String tagName) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, elementXPath);
        // Only the first child with that name is read, and its text is trimmed. The parent path
        // must match.
        Element childEle = element.getChild(tagName);
        if (childEle != null) {
            return childEle.getTextTrim();
        }
        return null;
    }

    /**
     * Removes only the first child of that name, then saves.
     */
    public void removeElement(String xPathToParentEle, String eleToremove) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToParentEle);
        element.removeChild(eleToremove);
        saveDocument(xmlDoc, xmlPath);
    }

    /**
     * Same as removeElement, but the file is left untouched until saveXML is called.
     */
    public void removeElementFromXMLObject(String xPathToParentEle, String eleToremove) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToParentEle);
        element.removeChild(eleToremove);
    }

    /**
     * parentElement should belong to this document, since only xmlDoc is written out.
     */
    public boolean removeElementAndSaveXML(Element parentElement,
                                           Element elementToRemove) throws JDOMException {
        boolean status = parentElement.removeContent(elementToRemove);
        saveDocument(xmlDoc, xmlPath);
        return status;
    }

    /**
     * This method is used to get the element attribute values.
     *
     * @param eleXPath specifies the xpath.
     * @param eleName  specifies the element name.
     */
    @SuppressWarnings("unchecked")
    public Vector getElementAttributeValues(String eleXPath, String eleName)
            throws JDOMException {
        // Elements without the attribute are skipped and the values are trimmed, so the result can
        // be shorter than the number of matches.
        Vector eleValues = new Vector();
        Element xmlRoot = getRootElement();

        Iterator elesIter = XPath.selectNodes(xmlRoot, eleXPath).iterator();
        String eleVal;
        while (elesIter.hasNext()) {
            Element ele = (Element) elesIter.next();
            eleVal = ele.getAttributeValue(eleName);
            if (eleVal != null) {
                eleValues.add(eleVal.trim());
            }
        }
        return eleValues;
    }

    /**
     * This method is used to get the xml element object.
     *
     * @param eleXPath specifies the xpath.
     * @return returns the element.
     */
    @SuppressWarnings("unchecked")
    public Vector<Element> getElements(String eleXPath)
            throws JDOMException {
        // The returned elements are live, so changing them changes xmlDoc.
        Vector<Element> eleValues = new Vector<Element>();
        Element xmlRoot = getRootElement();
        Iterator elesIter = XPath.selectNodes(xmlRoot, eleXPath).iterator();
        while (elesIter.hasNext()) {
            Element ele = (Element) elesIter.next();
            eleValues.add(ele);
        }
        return eleValues;
    }

    /**
     * This method is used to get the XML element object.
     *
     * @param xPathToEle specifies the xpath.
     * @return returns the element vector object.
     */
    @SuppressWarnings("unchecked")
    public Vector<Element> getChildElements(String xPathToEle)
            throws JDOMException {
        // Gives an empty vector when nothing matches, unlike getChilds.
        Vector<Element> childElementsVector = new Vector<Element>();
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToEle);
        if (element != null) {
            Iterator childElementsIterator = element.getChildren().iterator();
            while (childElementsIterator.hasNext()) {
                Element childElement = (Element) childElementsIterator.next();
                childElementsVector.add(childElement);
            }
        }
        return childElementsVector;
    }

    /**
     * This method is used to get the element vector name.
     *
     * @param xPathToEle specifies the xpath.
     * @return returns the element vector name.
     */
    @SuppressWarnings("unchecked")
    public Vector getChildElementsNames(String xPathToEle)
            throws JDOMException {
        Vector childElementsNamesVector = new Vector();
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, xPathToEle);
        if (element != null) {
            Iterator childElementsIterator = element.getChildren().iterator();
            while (childElementsIterator.hasNext()) {
                Element childElement = (Element) childElementsIterator.next();
                childElementsNamesVector.add(childElement.getName());
            }
        }
        LOGGER.info("childElementsNamesVector:"
                + childElementsNamesVector.toString());
        return childElementsNamesVector;
    }

    /**
     * This method checks the child element exists.
     *
     * @param eleXPath         specifies the xpath.
     * @param childElementName specifies the element name.
     * @return return the boolean value.
     */
    public boolean isChildElementExists(String eleXPath,
                                        String childElementName) throws JDOMException {
        Element xmlRoot = getRootElement();
        Element element = (Element) XPath.selectSingleNode(
                xmlRoot, eleXPath);
        if (element != null) {
            Iterator childElementsIterator = element.getChildren().iterator();
            while (childElementsIterator.hasNext()) {
                Element childElement = (Element) childElementsIterator.next();
                // Matching ignores case and trims the requested name, but not the child names.
                if (childElement.getName().equalsIgnoreCase(childElementName
                        .trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method is used to get the text values of the named child elements.
     *
     * @param eleXPath specifies the xpath.
     * @param eleName  specifies the child element name.
     * @return returns the string element values.
     */
    @SuppressWarnings("unchecked")
    public Vector getChildElementValues(String eleXPath, String eleName)
            throws JDOMException {
        // For example, "/config/servers" and "server" give "/config/servers/server".
        String finalXPath = eleXPath + "/" + eleName;
        Vector<String> eleValues = new Vector<String>();
        Element xmlRoot = getRootElement();
        Iterator elesIter = XPath.selectNodes(xmlRoot, finalXPath).iterator();
        String eleVal;
        while (elesIter.hasNext()) {
            Element ele = (Element) elesIter.next();
            eleVal = ele.getText();
            LOGGER.info("eleVal:" + eleVal);
            if (eleVal != null) {
                eleValues.add(eleVal.trim());
            }
        }
        return eleValues;
    }

    /**
     * Rewrites the file in pretty format, so the original whitespace is not kept. Any write
     * failure is rethrown as JDOMException.
     */
    public void saveDocument(Document doc, String fileName) throws JDOMException {
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());
        try (FileWriter writer = new FileWriter(fileName)) {
            outputter.output(doc, writer);
        } catch (Exception e) {
            throw new JDOMException("Could not save " + fileName, e);
        }

    }

}
