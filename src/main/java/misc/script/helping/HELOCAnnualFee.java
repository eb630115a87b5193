/*
 * Queues a HELOC annual fee assessment for each qualifying home equity line on a multi-threaded
 * batch. getNextTaskSQL picks the loans, getTask creates the per-loan task, and each task writes a
 * feeAssess step to the XML report. beforeTasks resolves the fee and posting policy serials once
 * into fields the tasks read, so it must run before any output.
 */
package misc.script.helping;

import com.prirezo.script.Script;
import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;
import com.prirezo.utils.MultiThreadScript;
import com.prirezo.utils.ScriptLoanUtils;
import com.prirezo.utils.ScriptUtils;

public class HELOCAnnualFee extends MultiThreadScript {
	
	public static void runScript(Script script) {
		MultiThreadScript manager = new HELOCAnnualFee(script);
		manager.run();
	}

	public HELOCAnnualFee(Script value) {
		super(value);
	}
	
	Serial typeSerial;
	Serial feeSerial;
	Serial postingPolicySerial;

	/**
	 * A loan qualifies once its open date plus six months is on or before the posting date; a loan
	 * opened on the 10th qualifies from the 10th six months later. It also needs a positive
	 * balance, a nonzero credit limit and the type 'Home Equity LOC'.
	 */
	@Override
	protected String getNextTaskSQL() throws ScriptException {
		return "SELECT\tLOAN.SERIAL,     "
				+ "LOAN.ID"
				+ " FROM\tCORE.LOAN AS LOAN"
				+ " INNER JOIN\tCORE.LN_TYPE AS LN_TYPE ON"
				+ "\t\tLOAN.TYPE_SERIAL=LN_TYPE.SERIAL"
				+ " CROSS JOIN\tCORE.ENV AS ENV"
				+ " WHERE\t"
				+ "(LOAN.OPEN_DATE + 6 MONTHS) <= ENV.POSTING_DATE"
				+ " AND\tLOAN.BALANCE > 0.00"
				+ " AND\tLOAN.CREDIT_LIMIT <> 0.00"
				+ " AND\tLN_TYPE.DESCRIPTION = 'Home Equity LOC'";
	}
	
	@Override
	protected MultiThreadScript.MultiThreadTask getTask() throws ScriptException {		
		return new HELOCAnnualFeeTask(this);
	}

	public void beforeTasks() throws Exception {
		typeSerial = ScriptUtils.getSerialFromDescription(getConnection(), "LN_TYPE", "Home Equity LOC");
		feeSerial = ScriptUtils.getSerialFromDescription(getConnection(), "FEE", "HELOC Annual Fee");
		postingPolicySerial = ScriptUtils.getPostingPolicySerialFromFee(getConnection(), "HELOC Annual Fee");		
	}
	
	private class HELOCAnnualFeeTask extends MultiThreadTask {
		Serial loanSerial;
		String accNum;
		String loanID;
		
		public HELOCAnnualFeeTask(MultiThreadScript manager) {
			super(manager);
		}

		/**
		 * Reads the serial, then the ID, matching the query's column order. accNum becomes account
		 * number, ' L ', loan ID, and prefixes the step's exception descriptions.
		 */
		public void perform() throws Exception {
			loanSerial = getSerial();
			loanID = getString();
			accNum = ScriptLoanUtils.getAccountNumber(getConnection(), loanSerial) + " L " + loanID;
			
			enableOutput();
		}
		
		public void output() throws Exception {
			XMLSerialize xml = HELOCAnnualFee.this.getXMLReport("Heloc Annual Fee");
			
			xml.putSequence();
			xml.putTransaction();          
			xml.put("exceptionDescriptionPrefix", accNum);
			xml.putStep();                                                                
			xml.put("feeAssess");         
			xml.put("feeSerial", feeSerial.toKeyBridgeString());  
			xml.putOption("targetCategory","L");
			xml.put("targetSerial", loanSerial.toKeyBridgeString());             
			// The posting policy is forced only when the fee lookup found one.
			if(postingPolicySerial != null)
				xml.putForce("postingPolicySerial", postingPolicySerial.toKeyBridgeString()); 
			// These four calls pair with the four nested opens above: sequence, transaction, step
			// and feeAssess.
			xml.put();
			xml.put();
			xml.put();
			xml.put();                         
		}
	}

}
