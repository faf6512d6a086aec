package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a small XML document, such as the server list, into {@link XmlNode}s. An element with
 * child elements becomes an {@link XmlElement}, one holding only text an {@link XmlTextNode}
 * (text trimmed), and an empty one an {@link XmlElement} without children. Whitespace between
 * elements, comments and processing instructions are ignored.
 */
public class XmlParser {

    private XmlParser() {
    }

    /**
     * @return the {@link XmlDocument}
     * @throws SAXException when the data is not well-formed XML
     * @throws ParseException when an element mixes text and child elements
     */
    public static XmlNode parse(byte[] data)
            throws IOException, ParseException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.parse(new ByteArrayInputStream(data));
        Element root = document.getDocumentElement();
        return new XmlDocument(root == null ? null : convert(root));
    }

    private static XmlNode convert(Element element) throws ParseException {
        List<XmlNode> children = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    children.add(convert((Element) node));
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    text.append(node.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        String trimmed = text.toString().trim();
        if (children.isEmpty() && !trimmed.isEmpty()) {
            return new XmlTextNode(element.getTagName(), trimmed);
        }
        if (!trimmed.isEmpty()) {
            throw new ParseException("Element " + element.getTagName() + " mixes text and elements", 0);
        }
        return new XmlElement(element.getTagName(), children);
    }
}
