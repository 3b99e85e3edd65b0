/*
 * Contract for dictionary loaders: parse receives the located root node lists and their parser.
 */
package cmg.tools.ffs.plugins.diameter.dictionary;

import cmg.tools.ffs.util.XMLParser;

import java.util.List;

import org.w3c.dom.NodeList;

public interface DictionaryParser {
	
	public void parse(List<NodeList> nodeList, XMLParser xmlParser) 
			throws Exception;
}
