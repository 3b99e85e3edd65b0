// Stand-in for the FFS host API: parses an XML document and finds child elements by name.
package cmg.tools.ffs.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParser {
    private final Document document;

    public XMLParser(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    // The child elements of parent (of the document when null) named so, each as a NodeList
    // (in the JDK's DOM an element's child list is the element itself); empty when none.
    public List<NodeList> getNodes(NodeList parent, String name) {
        NodeList children = parent == null ? document.getChildNodes() : parent;
        List<NodeList> list = new ArrayList<NodeList>();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
                list.add(node.getChildNodes());
        }
        return list;
    }
}
