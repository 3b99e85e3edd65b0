/*
 * Loads a Diameter AVP dictionary from an XML file and answers lookups by key. The constructor
 * picks a parser by which root element the file has: a "dictionary" element goes to
 * DictionaryEthereal, otherwise a "Protocol" element goes to DictionaryOnline. Either parser fills
 * this object's map, which is passed in. If neither element is found, the map stays empty and
 * getCode returns null for every key.
 */
package cmg.tools.ffs.plugins.diameter.dictionary;

import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.LogHelper;
import cmg.tools.ffs.util.XMLParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.NodeList;

public class Dictionary {
	
	//AVP key ("avp.<code>[.<vendorId>]"), map of AVP_attributes to value
	private final Map<String, Map<DictionaryParserAbstract.AVP_attributes, Object>> dictionary = new HashMap<String, Map<DictionaryParserAbstract.AVP_attributes, Object>>();

	public Dictionary(final LogHelper logHelper, String configFilename) 
			throws Exception{

		logHelper.log(Level.INFO, "Loading dictionary file: " 
				+ configFilename);
		XMLParser xmlParser = new XMLParser(
				FileLoader.loadFile(configFilename).getBytes());
		List<NodeList> listRoot = xmlParser.getNodes(null, "dictionary");
		
		if (listRoot.size() > 0) {

			// Ethereal
			DictionaryParser dictionaryParser = new DictionaryEthereal(
					logHelper, dictionary);
			dictionaryParser.parse(listRoot, xmlParser);
		}
		else {
			listRoot = xmlParser.getNodes(null, "Protocol");
			
			if (listRoot.size() > 0) {

				// Diameter base XML
				DictionaryParser dictionaryParser = new DictionaryOnline(
						logHelper, dictionary);
				dictionaryParser.parse(listRoot, xmlParser);
			}
		}
	}

	//Key format: "avp.<code>" or "avp.<code>.<vendorId>"
	public Map<DictionaryParserAbstract.AVP_attributes, Object> getCode(String theKey) {
		
		// Returns null for an unknown key; vendor 0 entries have no suffix, so code 263 with
		// vendor 0 is found under "avp.263", not "avp.263.0".
		return dictionary.get(theKey);
	}
}
