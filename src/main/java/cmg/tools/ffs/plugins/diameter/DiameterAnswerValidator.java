/*
 * Checks the AVPs of a received Diameter answer or request against expected AVPs described in an
 * XML document. The AVP list is copied, then the first ResponseData element (or, failing that,
 * RequestData) is walked. Each AVP element claims one actual AVP with the same code and vendor-id,
 * removing it from the copy. Elements with children recurse into grouped AVP contents, while leaf
 * elements are compared by encoding the expected string with the dictionary datatype and comparing
 * data bytes. Mismatches are logged at one shared level and reported as false; checking continues
 * past the first failure.
 */
package cmg.tools.ffs.plugins.diameter;

import cmg.tools.ffs.engine.validation.ValidationException;
import cmg.tools.ffs.plugins.diameter.datatypes.Datatype;
import cmg.tools.ffs.plugins.diameter.datatypes.DatatypeOctetString;
import cmg.tools.ffs.plugins.diameter.dictionary.Dictionary;
import cmg.tools.ffs.plugins.diameter.dictionary.DictionaryParserAbstract;
import cmg.tools.ffs.util.ByteHelper;

import com.ericsson.pps.diameter.rfcapi.base.avp.Avp;
import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterAnswer;
import com.ericsson.pps.diameter.rfcapi.base.message.DiameterRequest;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiameterAnswerValidator {
  private static final String FILENAME = "filename";
  private static final String RESPONSE_DATA = "ResponseData";
  private static final String REQUEST_DATA = "RequestData";
  /**
   * Every validation message uses this level, and the isLoggable checks skip building costly
   * messages when it is disabled.
   */
  private static final Level VALIDATION_LOG_LEVEL = Level.WARNING;
  private Logger logger;
  private Dictionary dictionary;
  
  public DiameterAnswerValidator(Logger logger, Dictionary dictionary) {
    this.logger = logger;
    this.dictionary = dictionary;
  }
  
  public boolean validateDiameterAnswer(Document document, DiameterAnswer diameterAnswer) {
    // The copy is mutated by getAvp, which removes each matched AVP, so the answer's own
    // collection is not changed.
    List<Avp> avps = new LinkedList<Avp>(diameterAnswer.getAvps());
    return validateDiameterAVPs(document, avps);
  }
  
  public boolean validateDiameterRequest(Document document, DiameterRequest diameterRequest) {
    List<Avp> avps = new LinkedList<Avp>(diameterRequest.getAvps());
    return validateDiameterAVPs(document, avps);
  }
  
  private boolean validateDiameterAVPs(Document document, List<Avp> avps) {
    // getElementsByTagName searches the whole document, and RequestData is consulted only when no
    // ResponseData element exists anywhere.
    NodeList expectedData = document.getElementsByTagName(RESPONSE_DATA);
    if(expectedData.getLength() < 1) {
      expectedData = document.getElementsByTagName(REQUEST_DATA);
    }
    if(expectedData.getLength() < 1) {
      // A document with neither element is a setup error, so this throws instead of returning
      // false.
      throw new RuntimeException("There where no ResponseData nor RequestData tag in the validation document.");
    }
    if(expectedData.getLength() > 1) {
      logger.log(VALIDATION_LOG_LEVEL, "There are more then one ResponseData or RequestData tags, only one will be used.");
    }
    Node responsData = expectedData.item(0);
    boolean validateAgainstNode = validateAgainstNode(avps, responsData);
    if(!validateAgainstNode) {
      // The file name is optional user data on the document, and "(unknown)" is logged when it was
      // not set.
      Object filename = document.getUserData(FILENAME);
      logger.log(VALIDATION_LOG_LEVEL, "Validation failed, expected data read from: "+(filename != null ? filename : "(unknown)"));
    }
    
    return validateAgainstNode;
  }

  /**
   * Only direct children are scanned; text, comments and non-AVP elements are skipped, and an
   * element with no children passes. Actual AVPs not named in the XML never cause a failure.
   */
  private boolean validateAgainstNode(List<Avp> list, Node responsData) {
    Node node = responsData.getFirstChild();
    boolean r = true;
    if(node == null) {
      return r;
    }
    do {
      if(node.getNodeType() == Node.ELEMENT_NODE && "AVP".equals(node.getNodeName())) {
        // The loop does not break on failure, so every mismatching sibling gets logged.
        if(!validateAgainstAttributes(list, node.getAttributes(), node)) {
          r = false;
        }
      }
    } while ((node = node.getNextSibling()) != null);
    
    return r;
  }
  

  private boolean validateAgainstAttributes(List<Avp> list, NamedNodeMap attributes, Node node) {
    // A missing or non-numeric code throws, while vendor-id silently defaults to 0.
    int avpCode = getAttributeInt(attributes, "code", "but is mandatory.");
    String expectedAvpValue = getAttribute(attributes, "value");
    int vendorId = getAttributeInt(attributes, "vendor-id", 0);
    
    // Because matches are removed, two expected elements with code 443 match the first and then
    // the second actual 443 AVP.
    Avp actualAvp = getAvp(list, avpCode, vendorId);
    if(actualAvp == null) {
      if(logger.isLoggable(VALIDATION_LOG_LEVEL)) {
        
        // The key has the form "avp.<code>" or "avp.<code>.<vendor>", for example "avp.443.10415";
        // it is used here only to print a readable description.
        Map<DictionaryParserAbstract.AVP_attributes, Object> dictonaryAvp = dictionary.getCode("avp."+avpCode+(vendorId == 0 ? "" : "."+vendorId));
        
        StringBuilder sb = new StringBuilder("Validation failed, AVP is missing in DiameterAnswer.\n\texpected: avp,");
        if(dictonaryAvp != null) {
          sb.append(dictonaryAvp);
        }else {
          sb.append(avpCode);
        }
        sb.append(" data,").append(expectedAvpValue);
        
        sb.append("\n");
        
        logger.log(VALIDATION_LOG_LEVEL, sb.toString());
      }
      return false;
    }
    // With no value and no children the element only requires presence, so any value passes.
    if(expectedAvpValue == null && !node.hasChildNodes()) {
      if(logger.isLoggable(VALIDATION_LOG_LEVEL)) {
        logger.log(VALIDATION_LOG_LEVEL, "No expected value set for: "+avpCode+" but the avp exists so this is valid.");
      }
      return true;
    }
    
    boolean r = false;
    try {
      // Children take precedence over a value attribute, and the actual AVP is then read as a
      // group whose sub-AVPs are validated recursively.
      if(node.hasChildNodes()) {
        List<Avp> avps = actualAvp.getDataAsGroup();
        r = validateAgainstNode(avps, node);
      }else {
        r = avpEquals(actualAvp, expectedAvpValue);        
      }
    }catch (Exception e) {
      if(logger.isLoggable(VALIDATION_LOG_LEVEL)) {
        logger.log(VALIDATION_LOG_LEVEL, "Validation failed, got exception.", e);
      }
    }
    
    return r;
  }
  
  /**
   * Builds an expected AVP from the string using the dictionary datatype for the actual AVP's code
   * and vendor. It then compares raw data bytes, so flags are not part of the comparison.
   */
  private boolean avpEquals(Avp actualAvp, String expectedAvpValue) throws ValidationException {
    // get dictonary type
    StringBuilder theKey = new StringBuilder();
    theKey.append("avp.").append(actualAvp.getAvpCode());
    int vendorId = actualAvp.getVendorId();
    if(vendorId != 0) {
      theKey.append(".").append(vendorId);
    }
    
    Map<DictionaryParserAbstract.AVP_attributes, Object> dictonaryAvp = dictionary.getCode(theKey.toString());
    
    Avp expectedAvp = null;
    Datatype type = (Datatype) (dictonaryAvp != null ? dictonaryAvp.get(DictionaryParserAbstract.AVP_attributes.type) : null);
    
    // type from dictonary
    try {
      if(type == null) {
        if(logger.isLoggable(VALIDATION_LOG_LEVEL)) {
          logger.log(VALIDATION_LOG_LEVEL, "The AVP '"+theKey.toString()+"' did not match a type in the dictonary. Using a OctetStringAVP.");
        }
        // Without a dictionary type, the expected string is encoded as an octet string.
        type = new DatatypeOctetString();
      }
      // generate expected from actual avp with given value
      expectedAvp = type.createAvp(actualAvp.getAvpCode(), actualAvp.getVendorId(), expectedAvpValue);
    }catch (Exception e) {
      throw new ValidationException("Got exception when generating expected AVP. Code="+actualAvp.getAvpCode()+", Vendor-Id="+actualAvp.getVendorId()+", Type="+type.getClass().getSimpleName()+", ExpectedValue="+expectedAvpValue, e);
    }
    
    // compare bytes
    boolean r = false;
    if(actualAvp.getAvpCode() == expectedAvp.getAvpCode()) {
      r = Arrays.equals(actualAvp.getData(), expectedAvp.getData());
    }
    
    if(!r && logger.isLoggable(VALIDATION_LOG_LEVEL)) {
      Map<Integer, String> enumeration = dictonaryAvp != null
          ? (Map<Integer, String>) dictonaryAvp.get(DictionaryParserAbstract.AVP_attributes.enumeration) : null;
      StringBuilder sb = new StringBuilder("Validation failed AVPs are not equal\n");
      if(dictonaryAvp != null) {
        sb.append("\tfrom dictonary: ").append(dictonaryAvp).append("\n");
      }
      sb.append("\texpected: avp,").append(expectedAvp.getAvpCode()).append(" data,").append(ByteHelper.byteArrayToHexString(expectedAvp.getData()));
      // Four-byte data is also shown as an int, which makes 32-bit integer and enumerated values
      // readable.
      if(expectedAvp.getData().length == 4) {
        sb.append(" asInt,").append(ByteHelper.byteToInt(expectedAvp.getData()));
      }
      appendEnum(expectedAvp, enumeration, sb);
      
      sb.append("\n");
      sb.append("\tactual:   avp,").append(actualAvp.getAvpCode()).append(" data,").append(ByteHelper.byteArrayToHexString(actualAvp.getData()));
      if(actualAvp.getData().length == 4) {
        sb.append(" asInt,").append(ByteHelper.byteToInt(actualAvp.getData()));
      }
      appendEnum(actualAvp, enumeration, sb);

      sb.append("\n");
      
      sb.append("toString representation:\n");
      sb.append("\texpected: avp,").append(expectedAvp).append("\n");
      // Re-creating the actual AVP through the datatype shows its value in the same typed form as
      // the expected AVP.
      Avp convertedActual = type.createAvp(actualAvp);
      sb.append("\tconverted: avp,").append(convertedActual).append("\n");
      sb.append("\tactual: avp,").append(actualAvp).append("\n");
      logger.log(VALIDATION_LOG_LEVEL, sb.toString());
    }
    
    return r;
  }

  /**
   * Looks up the enumeration name for the AVP's integer value; a value absent from the map appends
   * "null".
   */
  private void appendEnum(Avp expectedAvp, Map<Integer, String> enumeration, StringBuilder sb) {
    if(enumeration != null) {
      try {
        sb.append(" asEnum,").append(enumeration.get(expectedAvp.getAsInt()));
      } catch (AvpDataException e) {
        sb.append("(got exception while showing enum value" + e.getMessage() + ")");
      }
    }
  }

  /**
   * Returns the first AVP matching both code and vendor-id and removes it through the iterator, or
   * returns null when none matches.
   */
  private Avp getAvp(List<Avp> list, int avpCode, int vendorId) {
    for (Iterator<Avp> iterator = list.iterator(); iterator.hasNext();) {
      Avp avp = iterator.next();
      if(avp.getAvpCode() == avpCode && avp.getVendorId() == vendorId) {
        iterator.remove();
        return avp;
      }
    }
    return null;
  }
  
  private int getAttributeInt(NamedNodeMap attributes, String name, int defaultValue) {
    try {
      // Integer.parseInt(null) throws NumberFormatException, so a missing attribute also yields
      // the default.
      return Integer.parseInt(getAttribute(attributes, name));
    }catch (NumberFormatException e) {
      return defaultValue;
    }
  }
  
  private int getAttributeInt(NamedNodeMap attributes, String name, String exceptionMsg) {
    try {
      return Integer.parseInt(getAttribute(attributes, name));
    }catch (NumberFormatException e) {
      // For "code" this produces "Attribute code is missing but is mandatory."
      throw new RuntimeException("Attribute "+name+" is missing " + exceptionMsg);
    }
  }
  
  private String getAttribute(NamedNodeMap attributes, String name) {
    Node namedItem = attributes.getNamedItem(name);
    if(namedItem == null) {
      return null;
    }
    return namedItem.getNodeValue();
  }
}
