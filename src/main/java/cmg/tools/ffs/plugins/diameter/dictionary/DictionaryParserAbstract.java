/*
 * Shared base for dictionary parsers that supplies the AVP_attributes keys used in every AVP
 * record. It also holds one Container per parser instance, which subclasses query to turn a type
 * name into a datatype object.
 */
package cmg.tools.ffs.plugins.diameter.dictionary;

import cmg.tools.ffs.plugins.diameter.datatypes.Container;

public abstract class DictionaryParserAbstract implements DictionaryParser {

	private final Container container = new Container();

	/**
	 * Each toString returns the constant's own name, and DictionaryOnline compares XML attribute
	 * names against it.
	 */
	public enum AVP_attributes {
		code {
			public String toString() {
					return "code";
	  		}
	  	},
		name {
			public String toString() {
					return "name";
	  		}
	  	},
		type {
			public String toString() {
					return "type";
	  		}
	  	},
		vendorId {
			public String toString() {
					return "vendorId";
	  		}
	  	},
		enumeration {
			public String toString() {
					return "enumeration";
	  		}
	  	}
	}

	public Container getContainer() {

		return container;
	}
}
