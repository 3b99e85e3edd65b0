/*
 * Builds Diameter AVP records from an XML dictionary and stores them in a map the caller supplies.
 * parse takes the first "base" element and handles its children in a fixed order: typedefn, then
 * vendor, then avp. processTypeDefn registers type aliases in the inherited container.
 * processVendor fills vendorList, which maps vendor-id tags to vendor codes. processAvp then
 * builds one record per AVP, using vendorList to form the key and processAvpList to attach the
 * datatype from the container and any enum values.
 */
package cmg.tools.ffs.plugins.diameter.dictionary;

import cmg.tools.ffs.plugins.diameter.datatypes.Container;
import cmg.tools.ffs.plugins.diameter.datatypes.Datatype;
import cmg.tools.ffs.util.LogHelper;
import cmg.tools.ffs.util.XMLParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DictionaryEthereal extends DictionaryParserAbstract {

	private final LogHelper logHelper;
	//AVP key ("avp.<code>[.<vendorId>]"), map of AVP_attributes to value
	private final Map<String, Map<AVP_attributes, Object>> dictionary;
	//vendor-id tag, vendor code
	private final Map<String, String> vendorList = new HashMap<String, String>();	

	/**
	 * The dictionary map is filled in place and is never cleared, so records from several parses
	 * accumulate and a repeated key replaces the earlier record.
	 */
	public DictionaryEthereal(
			LogHelper logHelper, 
			Map<String, Map<AVP_attributes, Object>> dictionary) {

		this.logHelper = logHelper;
		this.dictionary = dictionary;
	}

	@Override
	public void parse(List<NodeList> nodeList, XMLParser xmlParser) 
			throws Exception {

		// nodeList must not be empty, or get(0) throws.
		NodeList listRootNode = nodeList.get(0);
		
		List<NodeList> listBase = xmlParser.getNodes(listRootNode, "base");
		if (null != listBase) {
			
			// Only the first base element is read; any others are ignored.
			NodeList listBaseNode = listBase.get(0);
			// Types and vendors are loaded before AVPs because processAvp depends on both the
			// container aliases and vendorList.
			logHelper.log(Level.FINEST, "Loading <typedefn>...");
			processTypeDefn(xmlParser.getNodes(listBaseNode, "typedefn"));

			logHelper.log(Level.FINEST, "Loading <vendor>...");
			processVendor(xmlParser.getNodes(listBaseNode, "vendor"));

			logHelper.log(Level.FINEST, "Loading <avp>...");
			processAvp(xmlParser.getNodes(listBaseNode, "avp"), xmlParser);
		}
	}

	private void processVendor(
			List<NodeList> elementList) {

		// <vendor code="10415" vendor-id="tgpp" name="3gpp" description="3GPP" />
		Iterator<NodeList> listIterator = elementList.iterator();
		while (listIterator.hasNext()) {

			Node node = (Node)(listIterator.next());
			NamedNodeMap attributes = node.getAttributes();
			
			//<vendor>
			String code = "";
			String vendorID = "";
			for (int i = 0; i < attributes.getLength(); i++) {

				String nodeName = attributes.item(i).getNodeName();
				
				if ("code".equals(nodeName)) {
					code = attributes.item(i).getNodeValue();
				} else if ("vendor-id".equals(nodeName)) {
					vendorID = attributes.item(i).getNodeValue();
				}
			}
			
			// A vendor missing either attribute is dropped, so AVPs that name its tag fall back to
			// vendor id "0". A later vendor with the same tag replaces the earlier code.
			if (0 == code.length() || 0 == vendorID.length()) {
				continue;
			}

			vendorList.put(vendorID, code);
		}
	}

	/**
	 * Works in document order, so a child typedefn must come after its parent. For example,
	 * type-name="UTF8String" type-parent="OctetString" stores the OctetString Datatype under
	 * "UTF8String". A typedefn without a parent adds nothing; it only warns if its name is
	 * unknown.
	 */
	private void processTypeDefn(List<NodeList> elementList) throws Exception {

		String type_name;
		String type_parent;

		Container container = getContainer();
		Datatype datatype;
		
		Iterator<NodeList> listIterator = elementList.iterator();
		while (listIterator.hasNext()) {

			Node node = (Node)(listIterator.next());
			NamedNodeMap attributes = node.getAttributes();
			
			//<typedefn>
			type_name = "";
			type_parent = "";
			for (int i = 0; i < attributes.getLength(); i++) {

				if (attributes.item(i).getNodeName().equals("type-name")) {
					type_name = attributes.item(i).getNodeValue();
				}
				else if (attributes.item(i).getNodeName().equals("type-parent")) {
					type_parent = attributes.item(i).getNodeValue();
				}
			}

			if (type_parent.length() > 0) {
				datatype = container.get(type_parent);
				if (null == datatype) {
					logHelper.log(Level.WARNING, "The datatype \""
							+ type_name 
							+ "\" with parent datatype \"" 
							+ type_parent 
							+ "\" is not supported by the plug-in.");
					// An unknown parent only produces a warning; the alias is not registered, so
					// AVPs of that type later fail lookup too.
					continue;
				}
				container.put(type_name, datatype);
			}
			else {
				datatype = container.get(type_name);
				if (null == datatype) {
					logHelper.log(Level.WARNING, "The datatype \""
							+ type_name 
							+ "\" is not supported by the plug-in.");
				}
			}
		}
	}

	private void processAvp(
			List<NodeList> elementList, XMLParser xmlParser) {

		int code;
		String name;
		String vendorIdTag;
		String vendorBit;
		
		Iterator<NodeList> listIterator = elementList.iterator();
		while (listIterator.hasNext()) {

			NodeList nodelist = listIterator.next();
			Node node = (Node)nodelist;
			NamedNodeMap attributes = node.getAttributes();
			
			code = -1;
			name = "";
			vendorIdTag = "";
			vendorBit = "";
			for (int i = 0; i < attributes.getLength(); i++) {
				String nodeName = attributes.item(i).getNodeName();
			
				if ("code".equals(nodeName)) {
					// A non-numeric code throws NumberFormatException, which ends the whole parse
					// because nothing here catches it.
					code = Integer.parseInt(
							attributes.item(i).getNodeValue());
				} else if ("name".equals(nodeName)) {
					name = attributes.item(i).getNodeValue();
				} else if ("vendor-bit".equals(nodeName)) {
					vendorBit = attributes.item(i).getNodeValue();
				} else if ("vendor-id".equals(nodeName)) {
					vendorIdTag = attributes.item(i).getNodeValue();
				}
			}
	
			// -1 marks a missing code, so AVPs without a code, with a negative code or without a
			// name are skipped.
			if (code > -1 && name.length() > 0) {
	
				Map<AVP_attributes, Object> record = 
						new HashMap<AVP_attributes, Object>();
	
				record.put(AVP_attributes.code, code);
				record.put(AVP_attributes.name, name);
				
				processAvpList(nodelist, record, xmlParser);
				
				String vendorId = "0";
				String theKey = "avp." + code;
				
				// Only "must" or "may" adds a vendor suffix. For example, code 1 with tag "tgpp"
				// mapped to "10415" gives key "avp.1.10415" and vendorId "10415". Otherwise the
				// key is "avp.1" and vendorId stays the string "0".
				if ("must".equals(vendorBit) || "may".equals(vendorBit)) {
					
					if (vendorList.containsKey(vendorIdTag)) {
						vendorId = vendorList.get(vendorIdTag);
						theKey += "." + vendorId;
					}
					else {
						logHelper.log(Level.WARNING, "The AVP with code \""
								+ code
								+ "\" has the vendor bit set to \"must\" or "
								+ "\"may\", but the vendor with "
								+ "\""
								+ vendorIdTag
								+ "\" is missing in the vendor list. "
								+ "Setting vendorID to default: "
								+ vendorId);
					}
				}
				
				record.put(AVP_attributes.vendorId, vendorId);
	
				// An AVP with the same code and vendor as an earlier one overwrites it.
				dictionary.put(theKey, record);
			}
		}
	}

	/**
	 * A grouped child decides the type before any type child is looked at. Enum values are
	 * collected in both cases.
	 */
	private void processAvpList(
			NodeList nodelist,
			Map<AVP_attributes, Object> record, XMLParser xmlParser) {

		String type_name;
		Container container = getContainer();
		Datatype datatype;

		List<NodeList> list = xmlParser.getNodes(nodelist, "grouped");
		if (list.size() > 0) {
			datatype =  container.get("Grouped");
		}
		else {
			list = xmlParser.getNodes(nodelist, "type");
			type_name = "";
            // If several type elements are present, the last type-name seen wins.
            Iterator<?> iterator = list.iterator();
            while (iterator.hasNext()) {
                NodeList nodelistIt = (NodeList) iterator.next();
                NamedNodeMap attributes = ((Node)nodelistIt).getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {

                    if (attributes.item(i).getNodeName().equals("type-name")) {
                        type_name = attributes.item(i).getNodeValue();
                    }
                }
            }
			datatype = container.get(type_name);
			if (null == datatype) {
				logHelper.log(Level.WARNING, "The datatype \""
						+ type_name 
						+ "\" for the AVP (code: " 
						+ record.get(AVP_attributes.code)
						+ ") is not supported by the plug-in.");
			}
		}
		// An unresolved type leaves the type key out of the record. This includes a grouped AVP
		// when the container has no "Grouped" entry, which also logs no warning.
		if (null != datatype) {			
			record.put(AVP_attributes.type, datatype);
		}

        list = xmlParser.getNodes(nodelist, "enum");
        int code;
        String name;
        // The enumeration entry is always stored, as an empty map when the AVP has no enum
        // children.
        Map<Integer, String> enumerationMap = new HashMap<Integer, String>();
        Iterator<?> iterator = list.iterator();
        while (iterator.hasNext()) {
            NodeList nodelistIt = (NodeList) iterator.next();
            NamedNodeMap attributes = ((Node)nodelistIt).getAttributes();
            code = -1;
            name = null;
            for (int i = 0; i < attributes.getLength(); i++) {

                if (attributes.item(i).getNodeName().equals("code")) {
                    code = Integer.parseInt(attributes.item(i).getNodeValue());
                }
                else if (attributes.item(i).getNodeName().equals("name")) {
                	name = attributes.item(i).getNodeValue();
                }
            }
            // Enums without a code are skipped. An enum without a name is stored with a null
            // value, and a duplicate code keeps the last name.
            if (code > -1) {
            	enumerationMap.put(code, name);
            }
        }
        record.put(AVP_attributes.enumeration, enumerationMap);
	}
}
