package com.prirezo.utils.output.XML.KeyBridge;

import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;
import com.prirezo.utils.XML.Fee;

/**
 * A fee assessment on a share, written in the elements of com.prirezo.utils.XML.Fee.
 */
public class FeeAssess {

	private Serial feeSerial;
	private Serial postingPolicySerial;
	private Serial targetSerial;

	public void setFeeSerial(Serial feeSerial) {
		this.feeSerial = feeSerial;
	}

	/**
	 * A null posting policy leaves the value out.
	 */
	public void setPostingPolicySerial(Serial postingPolicySerial) {
		this.postingPolicySerial = postingPolicySerial;
	}

	public void setTargetSerial(Serial targetSerial) {
		this.targetSerial = targetSerial;
	}

	Fee toFee(String exceptionDescriptionPrefix) throws ScriptException {
		Fee fee = new Fee(feeSerial, targetSerial, Fee.TARGET_CATEGORY.SHARE, exceptionDescriptionPrefix);
		if (postingPolicySerial != null) {
			fee.setPostingPolicy(postingPolicySerial);
		}
		return fee;
	}
}
