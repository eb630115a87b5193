/*
 * Builds paper statement fee assessments, one person at a time, on top of the person task manager
 * base class. beforeTaskHook resolves the posting date and the serials for the fee, its posting
 * policy, the Basic Checking share type and the exempt note type. Each task then reads these from
 * the enclosing manager. For an eligible person, every account that qualifies adds one FeeAssess
 * step to a per-person Sequence. The Sequence is written to the posting report only when it holds
 * at least one step.
 */
package misc.script.helping;

import BatchScriptBase.Database.GenericPersonTaskManager;

import com.prirezo.script.Script;
import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;
import com.prirezo.script.utils.Data.Account;
import com.prirezo.script.utils.Data.Person;
import com.prirezo.script.utils.Data.Share;
import com.prirezo.utils.ScriptAccountUtils;
import com.prirezo.utils.ScriptPersonUtils;
import com.prirezo.utils.ScriptUtils;
import com.prirezo.utils.output.XML.KeyBridge.FeeAssess;
import com.prirezo.utils.output.XML.KeyBridge.Sequence;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;

public class PaperStatementFee extends GenericPersonTaskManager
{

	/**
	 * Filled by beforeTaskHook and read by each task; these fields stay null until that hook has
	 * run.
	 */
	Serial feeSerial;

	Serial feePostingPolicy;

	Serial shTypeBasCheck;

	Serial noteTypePaperStmt;

	Date postingDate;

	public static void runScript(Script script) throws Exception {
		PaperStatementFee manager = new PaperStatementFee(script);
		manager.run();
	}

	public PaperStatementFee(Script value) throws Exception {
		super(value);
	}

	@Override
	protected PaperStatementFeeTask getTask() throws ScriptException {
		return new PaperStatementFeeTask(this);
	}

	@Override
	protected void beforeTaskHook() throws Exception {
		postingDate = getPostingDate();

		feeSerial = ScriptUtils.getSerialFromDescription(getConnection(), "FEE", "Paper Statement Fee");

		feePostingPolicy = ScriptUtils.getPostingPolicySerialFromFee(getConnection(), "Paper Statement Fee");

		shTypeBasCheck = ScriptUtils.getSerialFromDescription(getConnection(), "SH_TYPE", "Basic Checking");

		noteTypePaperStmt = ScriptUtils.getSerialFromDescription(getConnection(), "NOTE_TYPE", "Paper Stmt Fee Exempt");
	}

	private class PaperStatementFeeTask extends GenericPersonTask
	{
		public PaperStatementFeeTask(PaperStatementFee manager) {
			super(manager);
		}

		@Override
		public void performTask() throws Exception {
			Sequence seq = new Sequence();

			Person person = getPerson();

			// Don't complete if the person is an individual that is less than 18 years old.

			if (person.getCategory().getCode().equals("I")) {
				// Check age.
				if (ScriptPersonUtils.getAgeInYears(getConnection(), person.getSerial()) < 18) {
					if (!seq.isEmpty()) {
						addKeyBridgeOutput("Paper Statement Fee Posting Report", seq);
					}
					// Returning here skips every account of the person, so a minor is never fee'd
					// on any account.
					return;
				}
			}

			// Fee only accounts whose e-statement option is not E and that have no active
			// paper statement fee exempt note

			for (Account account : person.getAccountList()) {
				// Because of the short-circuit, the note lookup runs only for accounts whose
				// e-statement code is something other than E.
				if (!account.getEStatementOption().getCode().equals("E")
						&& !ScriptAccountUtils.hasActiveNote(getDatabaseConnection(), account.getSerial(), postingDate, Arrays.asList(noteTypePaperStmt))) {
					// At most one share per account is fee'd; an account with no open Basic
					// Checking share yields null and is skipped.
					Share feeShare = getShareToFee(account.getShare());
					if (feeShare != null) {
						FeeAssess feeAssess = new FeeAssess();
						feeAssess.setFeeSerial(feeSerial);
						feeAssess.setPostingPolicySerial(feePostingPolicy);
						feeAssess.setTargetSerial(feeShare.getSerial());
						// The step label is the account number, " S ", then the share ID; for
						// example, account 1234 and share 0001 give "1234 S 0001".
						seq.addStep(feeAssess, account.getAccountNumber() + " S " + feeShare.getShareID());
					}
				}
			}

			// Produces one report output per person, and nothing for a person with no steps.
			if (!seq.isEmpty()) {
				addKeyBridgeOutput("Paper Statement Fee Posting Report", seq);
			}
		}

		/**
		 * Returns the open Basic Checking share with the largest balance, or null for an empty
		 * list or no match. Only a strictly larger balance replaces the current pick, so ties keep
		 * the earlier share: balances 50, 120, 120 select the first 120.
		 */
		private Share getShareToFee(List<Share> shareList) throws Exception {
			Share feeShare = null;
			for (Share share : shareList) {
				if (share.getType().equals(shTypeBasCheck) && share.getCloseDate() == null) {
					if (feeShare == null) {
						feeShare = share;
					}
					else if (feeShare.getBalance().isLessThan(share.getBalance())) {
						feeShare = share;
					}
				}
			}

			return feeShare;
		}

	}

}
