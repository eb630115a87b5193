/*
 * Collects the settings for one fee assessment against a share or loan and writes them as a
 * feeAssess step, optionally wrapped in a transaction and a sequence. Every value is kept as a
 * string in one map, keyed by the name of the XML element it becomes. The constructor sets the
 * required keys, and the setters add or overwrite optional ones. putStep reads the map, always
 * writing fee, category, target and posting policy, and writing each remaining element only when
 * its key is present.
 */
package com.prirezo.utils.XML;

import com.prirezo.script.Money;
import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class Fee {
	
	public enum TARGET_CATEGORY {
		SHARE, LOAN
	}
	
	public enum ADJUSTMENT_OPTION {
		NO, ADJUSTMENT
	}
	
	public enum SPECIFIED_FEE_OPTION {
		NO, YES, COUNT, WAIVE_COUNTING
	}
	
	/**
	 * Holds only strings already converted for output; an absent key means that setter was never
	 * called, and no method removes a key once set.
	 */
	private final Map<String, String> map = new HashMap<String, String>();
	
	public Fee(Serial feeSerial, Serial targetSerial, TARGET_CATEGORY targetCategory, String exceptionDescription) throws ScriptException {
		
		if (feeSerial == null) {
			throw new ScriptException("Null fee serial passed to Fee constructor.");
		}
		map.put("feeSerial", feeSerial.toKeyBridgeString());
		
		
		if (targetSerial == null) {
			throw new ScriptException("Null target serial passed to Fee constructor.");
		}
		map.put("targetSerial", targetSerial.toKeyBridgeString());
		
		
		// Any category other than SHARE, including null, is encoded as L.
		if (targetCategory == TARGET_CATEGORY.SHARE) {
			map.put("targetCategory", "S");
		} else {
			map.put("targetCategory", "L");
		}
		
		// Stored as given, so a null description is kept as a null map value.
		map.put("exceptionDescriptionPrefix", exceptionDescription);

	}
	
	
	public void putTransaction(XMLSerialize xml) throws XMLStreamException {
		
		xml.putTransaction();
		
			xml.put("exceptionDescriptionPrefix", map.get("exceptionDescriptionPrefix"));
			putStep(xml);
			
		xml.put();
		
	}
	
	
	public void putStep(XMLSerialize xml) throws XMLStreamException {
		
		xml.putStep();
			xml.put("feeAssess");
				xml.put("feeSerial", map.get("feeSerial"));
				xml.putOption("targetCategory", map.get("targetCategory"));
				xml.put("targetSerial", map.get("targetSerial"));
				// Written even when setPostingPolicy was never called, in which case the value
				// passed to put is null.
				xml.put("postingPolicySerial", map.get("postingPolicySerial"));
				
				if (map.get("relationshipSerial") != null) {
					xml.put("relationshipSerial", map.get("relationshipSerial"));
				}
				
				if (map.get("effectiveDate") != null) {
					xml.put("effectiveDate", map.get("effectiveDate"));
				}
				
				if (map.get("adjustmentOption") != null) {
					xml.putOption("adjustmentOption", map.get("adjustmentOption"));
				}
				
				if (map.get("specifiedFeeOption") != null) {
					xml.putOption("specifiedFeeOption", map.get("specifiedFeeOption"));
				}
				
				if (map.get("specifiedFeeAmount") != null) {
					xml.put("specifiedFeeAmount", map.get("specifiedFeeAmount"));
				}
			xml.put();
		xml.put();
		
	}
	
	
	public void putSequence(XMLSerialize xml) throws XMLStreamException {
		
		xml.putSequence();
		putTransaction(xml);
		xml.put();
	
	}
	
	
	public void setPostingPolicy(Serial postingPolicySerial) throws ScriptException {
		
		if (postingPolicySerial == null) {
			throw new ScriptException("Null posting policy serial passed to setPostingPolicySerial.");
		}
		map.put("postingPolicySerial", postingPolicySerial.toKeyBridgeString());
	}
	
	
	public void setEffectiveDate(Date effectiveDate) throws ScriptException {
		
		if (effectiveDate == null) {
			throw new ScriptException("Null effectiveDate passed to setEffectiveDate.");
		}
		
		// java.sql.Date.toString gives the yyyy-mm-dd form, which is the text the step carries.
		map.put("effectiveDate", effectiveDate.toString());
		
	}
	
	
	public void setAdjustmentOption(ADJUSTMENT_OPTION adjustmentOption) {
		
		// Any value other than NO, null included, is stored as A.
		if (adjustmentOption == ADJUSTMENT_OPTION.NO) {
			map.put("adjustmentOption", "-");
		} else {
			map.put("adjustmentOption", "A");
		}
		
	}
	
	
	public void setRelationshipSerial(Serial relationshipSerial) throws ScriptException {
		
		if (relationshipSerial == null) {
			throw new ScriptException("Null relationship serial passed to setRelationshipSerial.");
		}
		map.put("relationshipSerial", relationshipSerial.toKeyBridgeString());
		
	}
	
	
	public void setSpecifiedFeeOption(SPECIFIED_FEE_OPTION specifiedFeeOption) {
		
		// A null option throws NullPointerException from the switch itself, before the map is
		// touched.
		switch (specifiedFeeOption) {
		case NO:
			map.put("specifiedFeeOption", "N");
			break;
		case YES:
			map.put("specifiedFeeOption", "Y");
			break;
		case COUNT:
			map.put("specifiedFeeOption", "C");
			break;
		case WAIVE_COUNTING:
			map.put("specifiedFeeOption", "W");
			break;
		}
		
	}
	
	
	public void setSpecifiedFeeAmount(Money specifiedFeeAmount) throws ScriptException {
		
		if (specifiedFeeAmount == null) {
			throw new ScriptException("Null specified fee amount passed to setSpecifiedFeeAmount.");
		}
		
		map.put("specifiedFeeAmount", specifiedFeeAmount.toKeyBridgeString());
		
	}
	
	
}
