package cmg.tools.ffs.plugins.diameter;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.plugins.diameter.dictionary.Dictionary;
import cmg.tools.ffs.plugins.diameter.dictionary.DictionaryParserAbstract;

import com.ericsson.pps.diameter.api.base.ApplicationId;
import com.ericsson.pps.diameter.api.base.Avp;
import com.ericsson.pps.diameter.api.base.DiameterMessage;
import com.ericsson.pps.diameter.api.scap.SCAPAcr;
import com.ericsson.pps.diameter.api.scap.ServiceParameterInfo;
import com.ericsson.pps.diameter.api.scap.SubscriptionId;
import com.ericsson.pps.diameter.api.scap.Unit;
import com.ericsson.pps.diameter.api.scap.UnitValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills an SCAPAcr from an XML request description, then checks the fields each accounting record
 * type requires.
 */
public class AVPManager 
{
	private final Dictionary dictionary;
	private final AbstractFramework plugin;
	private static final String TAG_ROOT = "RequestData";
	private static final String TAG_AVP = "AVP";
    private final boolean shallLogData;
	
	
	public AVPManager(Dictionary dictionary, AbstractFramework plugin, boolean shallLogdata)
	{
		this.dictionary = dictionary;
		this.plugin = plugin;
        shallLogData=shallLogdata;
	}
	
	/**
	 * The message is built from the "SCAPDiameterRequest" document before validation.
	 * Accounting-Record-Type then picks the check: 1 event, 2 start, 3 interim, 4 stop. Any other
	 * value throws.
	 */
	public void prepareScapMessage(SCAPAcr request, Map<String, Object> requestMap) throws Exception
	{
		DiameterMessage packet= request.getDiameterMessage();
		
		loadAVPfromXML(request,packet,(Document) requestMap.get("SCAPDiameterRequest"));
		request.setDiameterMessage(packet);
		if(request.getAccountingRecordType()==2)
		{
			validateStartRequest(request);
		}
		else if(request.getAccountingRecordType()==3)
		{
			validateInterimRequest(request);
		}
		else if(request.getAccountingRecordType()==4)
		{
			validateStopRequest(request);
		}
		else if(request.getAccountingRecordType()==1)
		{
			validateEventRecord(request);
		}
		else
		{
			throw new Exception("record type value not supported for SCAp Diameter ");
		}
	}
	
	
	public void validateStartRequest(SCAPAcr request)throws Exception
	{
		if(request.getAccountingRecordType()!=2)
			throw new Exception("Accounting Record Type should be 2 for Start request");
		
		validateBasicParameters(request);
				
		// The timestamp is replaced with the current time before the null check, so an
		// Event-Time-Stamp given in the XML never survives.
		request.setEventTimeStamp(new Date());
		
		 SubscriptionId subsId =request.getSubscriptionId();
		
		validateSubscription(subsId);
		if(request.getAccountingRecordNumber()!=0)
			Logger.getLogger("ffs.logfile").warning("> cmg.tools.ffs.plugins.diameter.AVPManager > Accounting Record Number is not 0 for Start request");
			
		if(request.getEventTimeStampAsDate()==null)
		 throw new Exception("Event Time Stamp cannot be null ");
		
		// Needs at least one requested service unit; an empty list throws, and only the first
		// entry is checked.
		Unit requestedUnit = request.getRequestedServiceUnitList().get(0);
		
		validateUnit(requestedUnit);
		
		
	
	}
	
	private void validateSubscription(SubscriptionId subsId) throws Exception
	{
		
		
		
		// Types 0, 1 and 3 pass; 2 and any other value throw. A null SubscriptionId fails here
		// too, so only the event path tolerates a missing one.
		int substype =subsId.getType();
		
		if(!((substype==0)||(substype==1)||(substype==3)))
		throw new Exception("Subscription Id should be 0 or 1 or 3 ");
 		
		
		
		
	}
	
	private void validateUnit(Unit requestedUnit) throws Exception
	{
		int reqType =  requestedUnit.getUnitType();
		
		// Unit types 0 to 3 inclusive are accepted.
		if(!((reqType==0)||(reqType==1)||(reqType==2)||(reqType==3)))
			throw new Exception("Unit Type can have values as 0,1,2,3 ");	
	
	}
	
	
	
public void validateInterimRequest(SCAPAcr request)throws Exception
	{
		
		if(request.getAccountingRecordType()!=3)
			throw new Exception("Accounting Record Type should be 3 for Interim request");
		
		
		validateBasicParameters(request);
		
		request.setEventTimeStamp(new Date());	
		
		 SubscriptionId subsId =request.getSubscriptionId();
			
			validateSubscription(subsId);
				
		 if(request.getEventTimeStampAsDate()==null)
		 throw new Exception("Event Time Stamp cannot be null ");
		
		 // Interim needs both a requested and a used unit; each list must have a first entry.
		 Unit requestedUnit = request.getRequestedServiceUnitList().get(0);
			
			validateUnit(requestedUnit);
			
			Unit usedUnit = request.getUsedServiceUnitList().get(0);
			
			validateUnit(usedUnit);
		
		
	}

public void validateStopRequest(SCAPAcr request)throws Exception
{
	
	if(request.getAccountingRecordType()!=4)
		throw new Exception("Accounting Record Type should be 4for Stop request");
	
	validateBasicParameters(request);
	
	request.setEventTimeStamp(new Date());
	
	 SubscriptionId subsId =request.getSubscriptionId();
		
	validateSubscription(subsId);
		
	if(request.getEventTimeStampAsDate()==null)
	throw new Exception("Event Time Stamp cannot be null ");

	
	 // Stop checks only the used unit.
	 Unit usedUnit = request.getUsedServiceUnitList().get(0);		
	 validateUnit(usedUnit);
	
}



private void validateBasicParameters(SCAPAcr request)throws Exception
{
	if(request.getSessionId()==null)
		throw new Exception("Session id cannot be  null ");
	
	if(request.getOriginRealm()==null)
		throw new Exception("origin realm cannot be  null ");
	
	if(request.getDestinationRealm()==null)
		throw new Exception("Destination Realm cannot be  null ");
	
	if(request.getOriginHostId()==null)
		throw new Exception("origin Host cannot be  null ");
	
	
	// A parameter's type is the code of a child under grouped AVP 607, so a child with code 13
	// must carry a value.
	List<ServiceParameterInfo> parameterlist=request.getServiceParameterInfoList();
	
	for (ServiceParameterInfo parameter : parameterlist)
	{
		// type 13 carries the time zone
		if((parameter.getType()==13))
		{
			if(null==parameter.getValue())
				throw new Exception("TIMEZONE value cannot be  null ");
		}
		
	}
	
}
	
	
	
	/**
	 * The AVP code decides the data type: string, Integer or Long. Codes not listed build an AVP
	 * that is returned but never added to the packet. A non-numeric value throws
	 * NumberFormatException before the add, so that AVP is left out.
	 */
	private com.ericsson.pps.diameter.api.base.Avp createAVPinRequest(SCAPAcr request, DiameterMessage packet, AvpHeader header) {
		Avp newAvp=new Avp(header.code, header.vendorID);
		String value = header.value;
		
				
		switch(header.code)
		{
			case 1:
                {
                        newAvp.setData(value);
                        packet.add(newAvp);
                        break;
                }
			case 44:
                {
                        newAvp.setData(value);
                        packet.add(newAvp);
                        break;
                }
			case 50:
                {
                        newAvp.setData(value);
                        packet.add(newAvp);
                        break;
                }
			case 263:	// Session ID
				{
					newAvp.setData(value);
					packet.add(newAvp);
					break;
				}
			case 264:	// Origin Host
				{
                    // When the request's message already has an Origin-Host, those AVPs are
                    // removed from the packet first so only this one remains.
                    if(request.getDiameterMessage().getAvp(264) != null)
                        packet.removeAll(264, 0);
                    newAvp.setData(value);
					packet.add(newAvp);
					break;
				}
			case 268:	// Result Code 
				{
					newAvp.setData(Integer.parseInt(value));
					packet.add(newAvp);
					break;
				}
			case 278:	// Origin State ID
			{
				newAvp.setData(Integer.parseInt(value));
				packet.add(newAvp);
				break;
			}
			case 283:	// Destination Realm 
			{
				newAvp.setData(value);
				packet.add(newAvp);
				break;
			}
			case 287:
			{
				newAvp.setData(Long.parseLong(value));
				packet.add(newAvp);
				break;
			}
			case 296:	// Origin Realm 
			{
				// Same replacement rule for Origin-Realm.
				if(request.getDiameterMessage().getAvp(296) != null)
                    packet.removeAll(296, 0);
                newAvp.setData(value);
				packet.add(newAvp);
				break;
			}
			case 480:	// Accounting Record Type  
			{
				newAvp.setData(Integer.parseInt(value));
				packet.add(newAvp);
				break;
			}
			case 482:
			{
				newAvp.setData(Integer.parseInt(value));
				packet.add(newAvp);
				break;
			}
			case 485:
			{
				newAvp.setData(Integer.parseInt(value));
				packet.add(newAvp);
				break;
			}
			case 600:
			{
				newAvp.setData(Integer.parseInt(value));
				packet.add(newAvp);
				break;
			}
			case 605:
			{
				newAvp.setData(value);
				packet.add(newAvp);
				break;
			}
            // The XML value is ignored: no AVP is added and the request timestamp is set to now.
            case 610:   // Event Time Stamp
            {
                request.setEventTimeStamp(new Date());
                break;
            }
			case 615:
			{
				newAvp.setData(Integer.parseInt(value));
				packet.add(newAvp);
				break;
			}
		}
		return newAvp;
		
	}
	
	private AvpHeader buildAVPHeader(Node avpNode) throws java.lang.Exception {
		
		// A non-numeric code leaves -1, which must still pass the dictionary lookup below. A
		// missing "code" attribute throws instead.
		int code = -1;
		try
		{
			code = Integer.parseInt(avpNode.getAttributes().getNamedItem("code").getNodeValue());
		}catch(NumberFormatException e)
		{
			if(plugin.isLogWarning())
				plugin.logWarning(new Object[]{("Error creating in Node " + avpNode.getNodeName() + "AVP (code: " +code+ "):AVP Code must be a Unsigned32, using the default value -1.")});
		}

		Node valueNode = avpNode.getAttributes().getNamedItem("value");
		// A missing value attribute becomes an empty string, which fails any numeric parse later.
		String value = null != valueNode ? valueNode.getNodeValue() : "";
		
		int vendorID = 0;
		
		if(null != avpNode.getAttributes().getNamedItem("vendor-id"))
		{
			String vendorIDString = avpNode.getAttributes().getNamedItem("vendor-id").getNodeValue();
			try
			{
				vendorID = Integer.parseInt(vendorIDString);
			}catch(NumberFormatException e)
			{
				// An unparseable vendor-id is treated as 0, meaning no vendor.
				vendorID = 0;
			}
		}
		
		// The dictionary key is "avp.<code>", plus ".<vendor-id>" when the vendor is non-zero.
		// Code 443 with vendor 10415 gives "avp.443.10415"; with vendor 0 it gives "avp.443".
		StringBuilder avpKey = new StringBuilder("avp.").append(code);
		if(vendorID != 0)
		{
			avpKey.append('.').append(vendorID);
		}
		
		/*
		 * Check the existence of the specified attribute in the dictionary
		 */
		
		Map<DictionaryParserAbstract.AVP_attributes, Object> avpStructure = dictionary.getCode(avpKey.toString());
		// AVPs unknown to the dictionary are rejected; callers log them or abort their group.
		if(avpStructure == null)
		{
			if(vendorID != 0)
			{
				throw new java.lang.Exception("The specified AVP with code " + code + " and vendor-id " + vendorID + " not found in the dictionary.");
			}
			else
			{
				throw new java.lang.Exception("The specified AVP with code " + code + " not found in the dictionary.");
			}
		}

		return new AvpHeader(code, value, vendorID);
		
	}
	
	
	
	
	private void loadAVPfromXML(SCAPAcr request, DiameterMessage packet, Document avpDocument ) throws java.lang.Exception {
		
		if(null == avpDocument)
		{
			throw new java.lang.Exception("Cannot build the request. XML document is null.");
		}
		
		/*
		 * Early validation while parsing the XML tags
		 */
		
		List<NodeList> rootList = DiameterRequestModelBuilder.getNodes(avpDocument, null, TAG_ROOT);
		NodeList rootNodeList;
		// A missing or repeated root only logs and returns, so no AVPs come from this document,
		// yet validation still runs afterwards.
		if(null == rootList)
		{
			plugin.logWarning(new Object[]{"The element <" + TAG_ROOT + "> must exist."});
			return;
		}
		else
		{
			if(1 != rootList.size())
			{
				plugin.logWarning(new Object[]{"The element <" + TAG_ROOT + "> can only exist once."});
				return;
			}
			rootNodeList = rootList.get(0);
		}
		
		List<NodeList> avpList = DiameterRequestModelBuilder.getNodes(avpDocument, rootNodeList, TAG_AVP);
		if(null == avpList)
		{
			plugin.logWarning(new Object[]{"Did not find any <AVP> elements."});
			return;
		}
		
		
		Avp newAvp;
		for(NodeList avpNodeList : avpList)
		{
			
			// Relies on each returned NodeList also being a Node.
			Node avpNode = (Node) avpNodeList;
			
			try {
				
				// An AVP element with nested AVP elements is grouped. Its result goes to the
				// request setters, not the packet.
				if(0 < DiameterRequestModelBuilder.getNodes(avpDocument, avpNodeList, TAG_AVP).size())
				{
					buildGroupedAvp(request,packet,avpDocument,avpNodeList);
					continue;
				
				}

				AvpHeader header = null;
				
				try
				{
					header = buildAVPHeader(avpNode);
					
				}catch(Exception e)
				{
					plugin.logWarning(new Object[]{(e.getMessage())});
					continue;
				}
				
			
				
				newAvp=createAVPinRequest(request, packet,header);
				
				
				Node mandatoryNode = avpNode.getAttributes().getNamedItem("mandatoryFlag");
				// Only "true", in any case, sets the M bit; a missing or other value clears it.
				String mandatoryFlag = null != mandatoryNode ? mandatoryNode.getNodeValue() : "";
				
				newAvp.setMBit(Boolean.parseBoolean(mandatoryFlag));

			} catch (Exception e) {
				// A failure here drops only this AVP; the loop goes on with the next one.
				plugin.logWarning(new Object[]{("Error creating AVP: " + e.getMessage())});
	    	}
			
		}
	}

	
	
	
/**
 * Child values are collected into locals and the grouped object is built after the loop. Child
 * order does not matter, and a repeated child keeps its last value. Missing children leave the
 * defaults: type, currency and unit value -1, exponent 0, data null, application ids 0.
 */
private void buildGroupedAvp(SCAPAcr request,DiameterMessage packet,Document document,NodeList orgNodeList) throws Exception
{
	if(null!=orgNodeList)
	{
		Node avpNode=(Node) orgNodeList;
		AvpHeader parentheader =null;
	
		// Shared by 611 (unit type) and 555 (subscription type); each parent code reads only one
		// of them.
		int type=-1;
		int currency=-1;
		String data = null;
		long unitvalue=-1;
		int vendorId=0;
		int Acct_appl_id=0;
		int Auth_appl_id=0;
		int exponent =0;
		
		try
		{
			parentheader= buildAVPHeader(avpNode);
			
			List<NodeList> avpList = DiameterRequestModelBuilder.getNodes(document, orgNodeList, TAG_AVP);
			
			for(NodeList avpNodeList : avpList)
			{
				AvpHeader childheader =null;
				
				avpNode = (Node) avpNodeList;
				
				try
				{
							
					
					childheader = buildAVPHeader(avpNode);
					
					// Children of a parent code not listed are still checked against the
					// dictionary but set nothing.
					switch(parentheader.code)
					{
						
					  
					    case 606:
					    case 613:
					    	
					    	if(childheader.code == 611)					    	
					    		type=  Integer.parseInt(childheader.value);					    
					        else if(childheader.code == 612)
					        {
					        	// Child 612 nests its own AVPs: 617 gives the unit value and 616
					        	// the exponent.
					        	List<NodeList> grandchildList = DiameterRequestModelBuilder.getNodes(document, avpNodeList, TAG_AVP);
					        	
					        	for(NodeList newList : grandchildList)
					        	{
					        		AvpHeader grandchildheader =null;
					        		
					        		Node grandchildNode = (Node) newList;
					        		
					        		grandchildheader= buildAVPHeader(grandchildNode);
					        		
					        		if(grandchildheader.code == 617)					    	
					        			unitvalue=  Long.parseLong(grandchildheader.value);
					        		else if(grandchildheader.code == 616)  
					        			exponent=Integer.parseInt(grandchildheader.value);
					        	}
					        	
					        }
					        else if(childheader.code == 544)
					        	currency = Integer.parseInt(childheader.value);
					    	
					    	
					    	break;
					    	
					    case 553:
					    case 559:
					    	
					    	if(childheader.code == 554)					    	
					    		data=  childheader.value;					    
					        else if(childheader.code == 555)
					        	type= Integer.parseInt(childheader.value);
					        
					    	break;
					    	
					    case 260:
					    	
					    	if(childheader.code == 266)					    	
					    		vendorId=  Integer.parseInt(childheader.value);					    
					        else if(childheader.code == 259)
					        	Acct_appl_id= Integer.parseInt(childheader.value);
					        else if(childheader.code == 258)
					        	Auth_appl_id= Integer.parseInt(childheader.value);
					    	
					    	
					    	break;
					    	
					    case 607:
					    	
					    	
					    	// Every child of 607 becomes a service parameter typed by the child's
					    	// own code, unlike the fixed child codes of the other groups.
					    	ServiceParameterInfo parameter =new ServiceParameterInfo(childheader.code, childheader.value);
					    	request.addServiceParameterInfo(parameter);
					    	
					    	
					    	break;
					}
					
				}catch(Exception e)
				{
					plugin.logWarning(new Object[]{(e.getMessage())});
					// One bad child aborts the whole group; the message is logged again by the
					// outer catch and by the caller.
					throw new Exception(e.getMessage());
				}
						
			}
			
			
			
		}catch(Exception e)
		{
			plugin.logWarning(new Object[]{(e.getMessage())});
			throw new Exception(e.getMessage());
		}
		
		
		
		switch(parentheader.code)
 		{
		
	    case 606:
	    case 613:
	    	
	    	UnitValue uvalue=new UnitValue(unitvalue, exponent);
	    	
	    	
	    	
	    	Unit serviceUnit =new Unit(type,uvalue,currency);
	    	
	    	List<Unit> serviceUnits= new ArrayList<Unit>();
	    	
	    	serviceUnits.add(serviceUnit);
	    	
	    	// The new single-entry list replaces any earlier one: 613 fills the used units, 606
	    	// the requested units.
	    	if(parentheader.code == 613)					    	
	    		request.setUsedServiceUnitList(serviceUnits);
	        else 
		    	request.setRequestedServiceUnitList(serviceUnits);
			
			break;
	    	
			
	    case 553:
	    case 559:
	    	
	    	
	    	SubscriptionId subscr = new SubscriptionId(data,type);
		    
	    	// 559 sets the original subscription, 553 the subscription.
	    	if(parentheader.code==559)
	    		request.setOriginalSubscriptionId(subscr);
	    	else
	    	  request.setSubscriptionId(subscr);

	    	
	    	break;
	    	
		case 260:
				    				    	
			
				ApplicationId aid = new ApplicationId(vendorId,Acct_appl_id, Auth_appl_id);
			
				request.setVendorSpecificApplicationId(aid);
	    	    
						
			break;
		
 		}
	}
	
}


/**
 * Returns the flag given to the constructor.
 */
public boolean islogEnabled()
{
    return shallLogData;
}
	

/**
 * Laxer than the session records: subscription and requested unit are checked only when present.
 */
public void validateEventRecord(SCAPAcr request)throws Exception
{
	
	if(request.getAccountingRecordType()!=1)
		throw new Exception("Accounting Record Type should be 1for Event Request");
	
	validateBasicParameters(request);
	
	request.setEventTimeStamp(new Date());
	SubscriptionId subsId =request.getSubscriptionId();
	
	if(null!=subsId)
	{
		validateSubscription(subsId);
	}
	
		
	if(request.getAccountingRecordNumber()!=0)
		Logger.getLogger("ffs.logfile").warning("> cmg.tools.ffs.plugins.diameter.AVPManager > Accounting Record Number is not 0 for Start request");
		
	if(request.getEventTimeStampAsDate()==null)
	 throw new Exception("Event Time Stamp cannot be null ");
	
	List requestedServiceUnitList=request.getRequestedServiceUnitList();
	if(null!=requestedServiceUnitList)
	{
		// A present but empty list still throws on get(0).
		Unit requestedUnit = (Unit)requestedServiceUnitList.get(0);
		
		if(null!=requestedUnit)
			validateUnit(requestedUnit);	
	}
	
	int requestedAction = request.getRequestedAction();
	
	// Requested-Action must lie in 0 to 3 inclusive.
	if(!(requestedAction >=0 && requestedAction <=3 ))
		throw new Exception("Requested-Action can take values between 0 and 3");
	
}

	
	/**
	 * Attributes parsed from one AVP element; code is -1 when the attribute was not numeric.
	 */
	private class AvpHeader
	{
		public int code;
		public String value;
		public int vendorID;

		public AvpHeader(int code, String value, int vendorID)
		{
			this.code = code;
			this.value = value;
			this.vendorID = vendorID;
		}
	}

}
