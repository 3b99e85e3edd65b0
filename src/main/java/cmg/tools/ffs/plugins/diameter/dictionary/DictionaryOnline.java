/*
 * Fills a caller-supplied AVP map from a Diameter base XML dictionary. parse takes the first root
 * node list, collects its AVP_Def elements and hands them to processAvp. processAvp reads each
 * element's attributes into a record and resolves the type name through the inherited Container.
 * For Enumerated types it calls processAvpList to attach a value-to-comment map. Records are
 * stored under "avp.<code>" or "avp.<code>.<vendorId>", so a later element with the same key
 * replaces an earlier one.
 */
package cmg.tools.ffs.plugins.diameter.dictionary;

import cmg.tools.ffs.plugins.diameter.datatypes.Container;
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

public class DictionaryOnline extends DictionaryParserAbstract  {
	
	private final LogHelper logHelper;
	//AVP key ("avp.<code>[.<vendorId>]"), map of AVP_attributes to value
	private final Map<String, Map<AVP_attributes, Object>> dictionary;	

	public DictionaryOnline(
			LogHelper logHelper, 
			Map<String, Map<AVP_attributes, Object>> dictionary) {

		this.logHelper = logHelper;
		this.dictionary = dictionary;
	}

	@Override
	public void parse(List<NodeList> nodeList, XMLParser xmlParser) 
			throws Exception {

		// Only the first entry is used, so the caller must pass a non-empty list; Dictionary
		// checks the size before calling.
		NodeList listRootNode = nodeList.get(0);

		List<NodeList> listBase = xmlParser.getNodes(listRootNode, "AVP_Def");
		if (listBase.size() > 0) {
			
			logHelper.log(Level.FINEST, "Loading <AVP_Def>...");
			processAvp(listBase, xmlParser);			
		}
	}

	private void processAvp(
			List<NodeList> elementList, XMLParser xmlParser) {

		int code;
		String name;
		String type_name;
		String vendorId;
		
		Iterator<NodeList> listIterator = elementList.iterator();
		while (listIterator.hasNext()) {

			NodeList nodelist = listIterator.next();
			// The cast needs each entry to be a DOM Node as well as a NodeList.
			Node node = (Node)nodelist;
			NamedNodeMap attributes = node.getAttributes();
			
			// These are reset for each element so attributes from the previous AVP_Def cannot
			// carry over.
			code = -1;
			name = "";
			type_name = "";
			vendorId = "";
			StringBuilder theKey = new StringBuilder();
			//<AVP_Def code="47" name="Service-Type" type="Enumerated" Protected="false" May_Encrypt="true" Must_Not="false" Vendor_Specific="false" OctetLimit="false" Appl_Id="40">
			for (int i = 0; i < attributes.getLength(); i++) {

				if (attributes.item(i).getNodeName().equals(AVP_attributes.code.toString())) {
					// A non-numeric code throws NumberFormatException, which nothing here catches,
					// so it leaves parse and ends the whole load.
					code = Integer.parseInt(attributes.item(i).getNodeValue());
				}
				else if (attributes.item(i).getNodeName().equals(AVP_attributes.name.toString())) {
					name = attributes.item(i).getNodeValue();
				}
				else if (attributes.item(i).getNodeName().equals(AVP_attributes.type.toString())) {
					type_name = attributes.item(i).getNodeValue();
				}
				else if (attributes.item(i).getNodeName().equals(AVP_attributes.vendorId.toString())) {
					vendorId = attributes.item(i).getNodeValue();
				}
			}
	
			// Elements with no code, a negative code or an empty name are skipped without a
			// warning.
			if (code > -1 && name.length() > 0) {
	
				Map<AVP_attributes, Object> record = 
						new HashMap<AVP_attributes, Object>();
	
				record.put(AVP_attributes.code, code);
				record.put(AVP_attributes.name, name);
				
				Container container = getContainer();
				// An unsupported type still keeps the record, just without a type entry and
				// without any enumeration.
				Object datatype = container.get(type_name);
				if (null != datatype) {
					record.put(AVP_attributes.type, datatype);
					
					if ("Enumerated".equals(type_name)) {
						processAvpList(nodelist, record, xmlParser);
					}
				}
				else {
					logHelper.log(Level.WARNING, "The datatype \""
							+ type_name 
							+ "\" for the AVP (code: " 
							+ record.get(AVP_attributes.code)
							+ ") is not supported by the plug-in.");
				}
				
				// A missing vendor becomes "0": code="47" alone gives key "avp.47", while
				// vendorId="10415" gives "avp.47.10415".
				if (null == vendorId || vendorId.isEmpty()) {
					vendorId = "0";
				}
				
				record.put(AVP_attributes.vendorId, vendorId);
	
				theKey.append("avp." + code);
				if (!vendorId.equals("0")) {
					theKey.append("." + vendorId);
				}
	
				dictionary.put(theKey.toString(), record);
			}
		}
	}

	/**
	 * Reads the EnumValue children of one AVP_Def and maps each numeric value attribute to its
	 * comment attribute.
	 */
	private void processAvpList(
			NodeList nodelist,
			Map<AVP_attributes, Object> record, 
			XMLParser xmlParser) {

        Map<Integer, String> enumerationMap = new HashMap<Integer, String>();
		int code;
		String name;
        Iterator<?> iterator = xmlParser
        		.getNodes(nodelist, "EnumValue").iterator();
        while (iterator.hasNext()) {
            NamedNodeMap attributes = ((Node)((NodeList) iterator.next()))
            		.getAttributes();
            code = -1;
            // An EnumValue without a comment attribute is stored with a null name.
            name = null;
            for (int i = 0; i < attributes.getLength(); i++) {

                if (attributes.item(i).getNodeName().equals("value")) {
                    code = Integer.parseInt(attributes.item(i).getNodeValue());
                }
                else if (attributes.item(i).getNodeName().equals("comment")) {
                	name = attributes.item(i).getNodeValue();
                }
            }
            // Entries with no value or a negative value are dropped, and a repeated value keeps
            // the last comment.
            if (code > -1) {
            	enumerationMap.put(code, name);
            }
        }
        // The map is attached even when empty, so Enumerated records always have an enumeration
        // entry.
        record.put(AVP_attributes.enumeration, enumerationMap);
	}
}
