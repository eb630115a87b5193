/*
 * Builds posting requests and writes them as nested XML through XMLSerialize. Each nested subclass
 * fills a different set of optional fields through the protected setters. putStep writes the
 * category and targetSerial, then only those optional fields that are non-null, so the subclass
 * chosen decides which elements appear. putSequence calls putTransaction, which calls putStep, and
 * each adds one enclosing level, so a caller picks the entry point that matches how much wrapping
 * the surrounding XML already has. Enum values are written by their databaseTranslation code, not
 * by name.
 */
package com.prirezo.utils.XML;

import com.prirezo.script.Money;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;

import javax.xml.stream.XMLStreamException;

public class PostingRequest
{
	// Types of posting categories.
	public static enum CATEGORY 
	{
		NONE							("-","None"),
		DEPOSIT_OR_PAYMENT				("D","Deposit or payment"),
		WITHDRAWAL						("W","Withdrawal or advance"),
		REFINANCE						("R","Refinance"),				
		NEW_LOAN						("N","New loan"),
		FEE								("F","Fee"),
		COMMENT							("C","Comment"),
		HOLD_PLACEMENT					("H","Hold placement"),
		HOLD_RELEASE					("h","Hold release"),
		GENERAL_LEDGER					("G","General ledger"),
		CHECK_RECONCILIATION			("K","Check reconciliation");
	
		String databaseTranslation;
		String englishTranslation;
	
		CATEGORY(String databaseTranslation, String englishTranslation){ this.databaseTranslation = databaseTranslation; this.englishTranslation = englishTranslation; }
	};
	
	/**
	 * Account kind of the target serial; in TransferRequest it describes the sending side. Its "K"
	 * code also appears in CATEGORY, but the two are written under different option names.
	 */
	public static enum TARGET_CATEGORY	
	{ 
		SHARE							("S","Share"),
		LOAN							("L","Loan"),
		CHECKING_ACCOUNT				("K","Checking account");
		String databaseTranslation;
		String englishTranslation;
		TARGET_CATEGORY(String databaseTranslation, String englishTranslation){ this.databaseTranslation = databaseTranslation; this.englishTranslation = englishTranslation; }
	};
	
	public static enum RECIPIENT_CATEGORY
	{
		// Valid for transfer posting request only.
		SHARE							("S","Share"),
		LOAN							("L","Loan"),
		CHECKING_ACCOUNT				("K","Checking account");
		String databaseTranslation;
		String englishTranslation;
		RECIPIENT_CATEGORY(String databaseTranslation, String englishTranslation){ this.databaseTranslation = databaseTranslation; this.englishTranslation = englishTranslation; }
	};
	
	// Transfer posting request only.
	public static enum TRANSFER_OPTION
	{ 
		TRANSFER						("T","Transfer"),
		NONE							("-","None");
		String databaseTranslation;
		String englishTranslation;
		TRANSFER_OPTION(String databaseTranslation, String englishTranslation){ this.databaseTranslation = databaseTranslation; this.englishTranslation = englishTranslation; }
	};

	/**
	 * category and targetSerial are required: putStep dereferences both, so a null in either
	 * throws NullPointerException when the XML is written, not at construction.
	 */
	private final CATEGORY category;
	private final Serial targetSerial;
	/**
	 * Written only by putTransaction, so XML produced by putStep alone carries no prefix.
	 */
	private final String exceptionDescriptionPrefix;
 	private Serial recipientSerial; // For transfers only
	private Money amount; // For all requests but comment requests.
	private Serial GLSerial; // Only for GL offset requests.
	private TARGET_CATEGORY targetCategory;
	private RECIPIENT_CATEGORY recipientCategory; // For transfers only
	private TRANSFER_OPTION transferOption; // For transfers only
	private String description; // Comment or GL description.
	
	/**
	 * Private, so outside this class instances come only from the nested subclasses; each passes
	 * category and target serial here and sets the rest afterward.
	 */
	private PostingRequest(String exceptionDescriptionPrefix, CATEGORY category, Serial targetSerial) 
	{
		this.exceptionDescriptionPrefix = exceptionDescriptionPrefix; 
		this.category = category; 
		this.targetSerial = targetSerial;
	}

	/**
	 * The setters do no checks; a null passed through a subclass constructor just leaves that
	 * element out of the XML.
	 */
	protected void setAmount(Money amount) 						{ this.amount = amount; }
	protected void setGLSerial(Serial GLSerial) 				{ this.GLSerial = GLSerial; }
	protected void setTargetCategory(TARGET_CATEGORY targetCategory) 	{ this.targetCategory = targetCategory; }
	protected void setRecipientCategory(RECIPIENT_CATEGORY recipientCategory) 	{ this.recipientCategory = recipientCategory; }
	protected void setDescription(String description) 			{ this.description = description; }
	protected void setTransferOption(TRANSFER_OPTION transferOption){ this.transferOption = transferOption; }
	protected void setRecipientSerial(Serial recipientSerial)    { this.recipientSerial = recipientSerial; }
	
	public final void putStep(XMLSerialize xml) throws XMLStreamException
	{
		xml.putStep();
		xml.put("postingRequest");
		// Written as the short code, e.g. FEE gives "F".
		xml.putOption("category", category.databaseTranslation);
		xml.put("targetSerial", targetSerial.toKeyBridgeString());
		
		// Optional elements follow in this fixed order when set; e.g. a CommentRequest yields
		// category "C", targetSerial, targetCategory and description, with no amount.
		if (transferOption!=null)
			xml.putOption("transferOption", transferOption.databaseTranslation);

		if (targetCategory!=null)
			xml.putOption("targetCategory", targetCategory.databaseTranslation);

		if (recipientCategory!=null)
			xml.putOption("recipientCategory", recipientCategory.databaseTranslation);
				
		if (amount!=null)
			xml.put("amount", amount);
		
		if (GLSerial!=null)
			xml.put("glAccountSerial", GLSerial);
		
		if (recipientSerial!=null)
			xml.put("recipientSerial", recipientSerial);
		
		if (description!=null)
			xml.put("description", description);

		// These two closing calls match the postingRequest opening and putStep, so adding a
		// nesting level here needs one more close.
		xml.put();
		xml.put();
	}

	public final void putTransaction(XMLSerialize xml) throws XMLStreamException
	{
		// The prefix is written as the transaction's first child, before the step, and the
		// trailing put closes the transaction.
		xml.putTransaction();
		xml.put("exceptionDescriptionPrefix", exceptionDescriptionPrefix);
		putStep(xml);
		xml.put();
	}
	
	public final void putSequence(XMLSerialize xml) throws XMLStreamException
	{
		xml.putSequence();
		putTransaction(xml);
		xml.put();
	}


	/**
	 * General ledger offset request.
	*/
	public static class GLOffsetRequest extends PostingRequest
	{
		/**
		 * The caller chooses the category; this six-argument form leaves description null, so no
		 * description element is written.
		 */
		public GLOffsetRequest(String exceptionDescription, CATEGORY category, Serial targetAccountSerial, TARGET_CATEGORY targetCategory, Serial GLSerial, Money amount)
		{
		  super(exceptionDescription, category, targetAccountSerial);
		  setTargetCategory(targetCategory);
		  setGLSerial(GLSerial);
		  setAmount(amount);
		}
		
		public GLOffsetRequest(String exceptionDescription, CATEGORY category, Serial targetAccountSerial, TARGET_CATEGORY targetCategory, Serial GLSerial, Money amount, String description)
		{
		  super(exceptionDescription, category, targetAccountSerial);
		  setTargetCategory(targetCategory);
		  setGLSerial(GLSerial);
		  setAmount(amount);
		  setDescription(description);
		}
	}

	public static class CommentRequest extends PostingRequest
	{
		public CommentRequest(String exceptionDescription, TARGET_CATEGORY targetCategory, Serial targetAccountSerial, String description)
		{
		  // Category is fixed to COMMENT and amount is never set, so comment XML carries no amount
		  // element.
		  super(exceptionDescription, CATEGORY.COMMENT, targetAccountSerial);
		  setTargetCategory(targetCategory);
		  setDescription(description);
		}
	}
	
	public static class TransferRequest extends PostingRequest
	{
		/**
		 * senderSerial becomes targetSerial and senderCategory becomes targetCategory, so in the
		 * XML the sender appears under target names and the receiving side under recipient names.
		 */
		public TransferRequest(String exceptionDescription, CATEGORY category, TARGET_CATEGORY senderCategory, Serial senderSerial, 
				               TRANSFER_OPTION transferOption, RECIPIENT_CATEGORY recipientCategory, Serial recipientSerial, Money amount)
		{
		  super(exceptionDescription, category, senderSerial);
		  setTransferOption(transferOption);
		  setTargetCategory(senderCategory);
		  setRecipientCategory(recipientCategory);
		  setRecipientSerial(recipientSerial);
		  setAmount(amount);
		}
	}
}
