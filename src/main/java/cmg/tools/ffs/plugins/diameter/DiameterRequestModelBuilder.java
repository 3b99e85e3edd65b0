/*
 * Turns AVP elements in an XML tree into Diameter AVP objects appended to a caller-supplied list.
 * loadAVPfromXML finds the single root element and collects its AVP children, then loadAVPs
 * creates each AVP. Nested AVP elements become sub-AVPs through recursive buildGroupedAvp. The
 * datatype comes from the element's type attribute, then the dictionary, and otherwise a plain AVP
 * without value is created. Codes 263 and 260 get special list positions, and code 1345 has its
 * text replaced by generated service request data.
 */
package cmg.tools.ffs.plugins.diameter;

import cmg.tools.ffs.plugins.diameter.datatypes.Container;
import cmg.tools.ffs.plugins.diameter.datatypes.Datatype;
import cmg.tools.ffs.plugins.diameter.dictionary.Dictionary;
import cmg.tools.ffs.plugins.diameter.dictionary.DictionaryParserAbstract;
import cmg.tools.ffs.plugins.diameter.remotechargingdata.factory.ServiceRequestBaseFactory;
import cmg.tools.ffs.util.LogHelper;
import cmg.tools.ffs.util.StringUtil;

import com.ericsson.bss.rm.charging.serializer.schemas.generated.common.PayloadData;
import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds up the AVPs of a Diameter request from XML.
 */
public class DiameterRequestModelBuilder {

  private static final String TAG_AVP = "AVP";
  /**
   * Command code whose requests get AVP 260 placed before AVP 263.
   */
  private static final int CIR_COMAND_CODE = 16777214;

  /**
   * Resolves type names given in an AVP element's type attribute.
   */
  private Container diameterTypes = new Container();
  private final Dictionary dictionary;

  // JAXP schema properties
  static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
  static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  public DiameterRequestModelBuilder(Dictionary dictionary) {
    this.dictionary = dictionary;
  }

  /**
   * The root is searched only among xmlNode's direct children, and the AVP elements only among the
   * root's direct children.
   */
  public void loadAVPfromXML(List<Avp> request, Node xmlNode, int commandCode, String rootTag) {
    if (null == xmlNode) {
      throw new IllegalArgumentException("Cannot build the request. XML document is null.");

    }
    // The root element must exist exactly once
    List<NodeList> rootList = getNodes(xmlNode, null, rootTag);
    if (null == rootList || rootList.isEmpty()) {
      throw new IllegalArgumentException("The element <" + rootTag + "> must exist.");
    }
    // Two root elements under xmlNode are rejected instead of one being picked.
    if (1 != rootList.size()) {
      throw new IllegalArgumentException("The element <" + rootTag + "> can only exist once.");
    }

    // Find all <AVP> elements
    List<NodeList> nodeList = getNodes(xmlNode, rootList.get(0), TAG_AVP);
    if (null == nodeList) {
      throw new IllegalArgumentException("Did not find any <AVP> elements.");
    }

    try {
      // A root without AVP children adds nothing to the list.
      loadAVPs(request, xmlNode, commandCode, nodeList);
    } catch (Exception e) {
      // Failures inside loadAVPs, including a missing or non-numeric code attribute, surface here
      // wrapped in a RuntimeException.
      throw new RuntimeException("Could not load Diameter AVPs from XML document.", e);
    }
  }

  private void loadAVPs(List<Avp> request, Node xmlNode, int commandCode, List<NodeList> avpList)
      throws Exception {
    int code;
    String value;
    int vendorID;
    boolean mandatoryFlag;

    // Loop through AVPs and create request
    for (NodeList avpNodeList : avpList) {
      Node avpNode = (Node) avpNodeList;
      Avp newAvp = null;
      // A missing code attribute gives a NullPointerException and a non-numeric one a
      // NumberFormatException; both are wrapped by the caller.
      code = Integer.parseInt(avpNode.getAttributes().getNamedItem("code").getNodeValue());
      Node valueNode = avpNode.getAttributes().getNamedItem("value");
      value = null != valueNode ? valueNode.getNodeValue() : null;

      String vendorIDString = "0";
      try {
        Node vendorIdNode = avpNode.getAttributes().getNamedItem("vendor-id");
        if(vendorIdNode != null) {
          vendorIDString = vendorIdNode.getNodeValue();          
        }
      }
      catch (Exception e) {
        LogHelper.std.log(Level.WARNING, "Can not get the vendor-id attribute, using the default value ", vendorIDString);
      }

      try {
        vendorID = Integer.parseInt(vendorIDString);
      } catch (NumberFormatException e) {
        // Top-level AVPs fall back to -1 here, while nested AVPs fall back to 0. With -1 the
        // dictionary key becomes "avp.<code>.-1", and a plain AVP is built without vendor-id.
        vendorID = -1;
        logWarning("Error creating AVP (code: " + code
            + "): vendor-id must be a Unsigned32, using the default value -1.");
      }

      Node mandatoryNode = avpNode.getAttributes().getNamedItem("mandatoryFlag");
      // An absent flag means mandatory, and any text other than "true" in any case gives false.
      mandatoryFlag = null != mandatoryNode ? Boolean.parseBoolean(mandatoryNode.getNodeValue())
          : true;
      
      String type = null;
      Node typeNode = avpNode.getAttributes().getNamedItem("type");
      if(typeNode != null) {
        type = typeNode.getNodeValue();
      }
      
      newAvp = createAVP(code, value, vendorID, mandatoryFlag, type);
      if (null != newAvp) {
        // Any child node, even whitespace text, triggers grouped building; buildGroupedAvp then
        // takes only the AVP elements.
        if (0 < avpNode.getChildNodes().getLength()) {
          buildGroupedAvp(xmlNode, newAvp, avpNodeList);
        }

        // AVP 263 goes first in the AVP list; for a CIR request AVP 260 is
        // put in front of it.
        if (263 == newAvp.getAvpCode()) {
          // Without CIR, 263 is inserted at the front, so XML order 264, 263 gives [263, 264].
          // With CIR and order 260, 263, the list goes from [260] to [260, 263].
          request.add((commandCode == CIR_COMAND_CODE ? 1 : 0), newAvp);
        } else if (260 == newAvp.getAvpCode() && commandCode == CIR_COMAND_CODE) {
          request.add(0, newAvp);
        }
        // AVP 1345 holds remote charging parameters that are replaced by the
        // generated service request data.
        else if (1345 == newAvp.getAvpCode()) {
          // The text, with spaces removed, is parsed as name=value pairs separated by semicolons.
          // For example, "a = 1; b=2" yields {a=1, b=2}, from which the factory builds the payload
          // that replaces the AVP data.
          Map<String, String> remoteChargingDataParameters = getRemoteChargingDataParameters(newAvp.getAsUTF8String().replaceAll("[ ]",  ""));
          ServiceRequestBaseFactory requestFactory = ServiceRequestBaseFactory.getFactory(remoteChargingDataParameters);
          PayloadData serviceRequestData = requestFactory.createServiceRequestData();
          newAvp.setData(serviceRequestData.getData().array());
          request.add(newAvp);
        } else {
          request.add(newAvp);
        }
        LogHelper.std.log(Level.FINEST, "AVP (code: ", newAvp.getAvpCode(), ") added to the request.");
      }
    }
  }

  /**
   * Each piece must contain exactly one '=', so an empty input, an empty piece such as in
   * "a=1;;b=2", or a value containing '=' throws. A repeated key keeps its last value.
   */
  private Map<String, String> getRemoteChargingDataParameters(String input) {
    Map<String,String> map=new HashMap<String,String>();
    
    String[] nvPairs = input.trim().split("[;]");
    for(String param : nvPairs){
      String[] keyValue = param.split("[=]");
      if (keyValue.length != 2) {
        throw new RuntimeException("Invalid key/value pair: " + param);
      }
      map.put(keyValue[0], keyValue[1]);
    }
    return map;
  }

  /**
   * Precedence is the explicit type name, then the dictionary entry for the code and vendor-id,
   * then a plain AVP without the value.
   */
  private Avp createAVP(int code, String value, int vendorID, boolean mandatoryFlag, String overrideType) {
    Avp returnAvp = null;
    // Find the data type, an explicit type overrides the dictionary
    Datatype datatype = null;
    
    if(overrideType != null) {
      datatype = diameterTypes.get(overrideType);
      LogHelper.std.log(Level.FINER, "Overriding AVP type with: ", overrideType, " and got new type: ", datatype);
    }
    
    // This also runs when the type attribute names a type that the container lookup does not
    // yield.
    if(datatype == null){
      StringBuilder avpKey=new StringBuilder("avp.").append(code);
      if(vendorID != 0) {
        avpKey.append('.').append(vendorID);
      }
      
      Map<DictionaryParserAbstract.AVP_attributes, Object> avpStructure = dictionary.getCode(avpKey.toString());
      if(null != avpStructure) {
        datatype=(Datatype) avpStructure.get(DictionaryParserAbstract.AVP_attributes.type);
      }
    }
    
    if (null != datatype) {
      try {
        returnAvp = datatype.createAvp(code, vendorID, value);
      } catch (Exception e) {
        // Encoding failures of the value are rethrown with the code, vendor-id and value for
        // context.
        throw new RuntimeException(
            "Unable to create AVP, code: '" + code + "', vendorId: '" + vendorID + "', with value: '" + value + "'", e);
      }
    }
    
    // If data type not found, then create a plain AVP without value
    if (null == returnAvp) {
      // Only a positive vendor-id is kept on the plain AVP, and the XML value is dropped.
      if(0 < vendorID) {
        returnAvp = new Avp(code, vendorID);
      }
      else {
        returnAvp = new Avp(code);
      }
      logWarning("AVP (code: " + code + ") is missing in the dictionary.");
    }
    // The M bit is set from the flag on every AVP created here, whichever branch built it.
    returnAvp.setMBit(mandatoryFlag);

    LogHelper.std.log(Level.FINEST, "AVP (code: ", code, ", vendor-id: ", vendorID, ", mandatory: ",
        returnAvp.getMBit(), ", value: ", value, ") created.");

    return returnAvp;
  }

  /**
   * Builds sub-AVPs for one grouped AVP, recursing to any depth. Unlike the top level, a bad
   * vendor-id falls back to 0, and any attribute error is reported together with the offending
   * node.
   */
  private void buildGroupedAvp(Node xmlNode, Avp orgAvp, NodeList orgNodeList) {
    int code;
    String value;
    int vendorID;
    boolean mandatoryFlag;
    String type;

    // Passing the parent's child list makes getNodes scan only that element's direct children.
    List<NodeList> avpList = getNodes(xmlNode, orgNodeList, TAG_AVP);
    if (null != avpList) {
      for (NodeList avpNodeList : avpList) {
        Node avpNode = (Node) avpNodeList;
        Avp newAvp = null;
        try {
          code = Integer.parseInt(avpNode.getAttributes().getNamedItem("code").getNodeValue());
          value = null;
          if (null != avpNode.getAttributes().getNamedItem("value")) {
            value = avpNode.getAttributes().getNamedItem("value").getNodeValue();
          }
          vendorID = 0;
          if (null != avpNode.getAttributes().getNamedItem("vendor-id")) {
            String vendorIDString = avpNode.getAttributes().getNamedItem("vendor-id").getNodeValue();
            try {
              vendorID = Integer.parseInt(vendorIDString);
            } catch (NumberFormatException e) {
              logWarning("Parameter vendor-id not a number, defaulting to 0. Bad value "
                  + vendorIDString);
            }
          }
          mandatoryFlag = true;
          Node mandatoryFlagNode = avpNode.getAttributes().getNamedItem("mandatoryFlag");
          if (null != mandatoryFlagNode) {
            mandatoryFlag = Boolean.parseBoolean(mandatoryFlagNode.getNodeValue());
          }
          
          type = null;
          Node typeNode = avpNode.getAttributes().getNamedItem("type");
          if(typeNode != null) {
            type = typeNode.getNodeValue();
          }
          
          newAvp = createAVP(code, value, vendorID, mandatoryFlag, type);
        } catch (Exception e) {
          throw new RuntimeException("Unable to build grouped AVP for xml node: "+ StringUtil.anyToString(avpNode), e);
        }

        if (0 < avpNode.getChildNodes().getLength() && null != newAvp) {
          buildGroupedAvp(xmlNode, newAvp, avpNodeList);
        }

        // Sub-AVPs keep document order; the placement rules for 263, 260 and 1345 apply only at
        // the top level.
        orgAvp.addSubAvp(newAvp);
      }
    }
  }

  private void logWarning(String string) {
    LogHelper.std.log(Level.WARNING, string);
  }

  /**
   * Collects the child lists of all element nodes with the given name.
   * 
   * @param xmlNode
   *          XML node to start
   * @param nodelist
   *          node list to start with, the children of xmlNode if null
   * @param nodename
   *          node names we are interested in
   * @return list of node lists, null if xmlNode is null
   */
  public static List<NodeList> getNodes(Node xmlNode, NodeList nodelist, String nodename) {
    if (null != xmlNode) {
      List<NodeList> list = new ArrayList<NodeList>();
      if (null == nodelist) {
        nodelist = xmlNode.getChildNodes();
      }
      for (int i = 0; i < nodelist.getLength(); i++) {
        Node node = nodelist.item(i);
        if (node == null) {
          throw new NullPointerException("Diameter node is null");
        }
        if (Node.ELEMENT_NODE == node.getNodeType() && node.getNodeName().equals(nodename)) {
          NodeList childlist = node.getChildNodes();
          list.add(childlist);
        }
      }
      return list;
    }
    return null;
  }
}
