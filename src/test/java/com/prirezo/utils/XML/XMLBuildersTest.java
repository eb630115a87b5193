/*
 * Writes each posting XML builder into an in-memory XMLSerialize and compares the exact text. The
 * FM inserts, updates and deletes, the fee assessment, the three posting request kinds and
 * KeyBridgeUtils.createAttribute are covered. Each case pins down element order, which optional
 * elements appear and how enum options become one-character values.
 */
package com.prirezo.utils.XML;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirezo.script.Money;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;
import com.prirezo.utils.XML.FM.FieldInsert;
import com.prirezo.utils.XML.FM.FieldUpdate;
import com.prirezo.utils.XML.PostingRequest.CATEGORY;
import com.prirezo.utils.XML.PostingRequest.RECIPIENT_CATEGORY;
import com.prirezo.utils.XML.PostingRequest.TARGET_CATEGORY;
import com.prirezo.utils.XML.PostingRequest.TRANSFER_OPTION;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;

import org.junit.jupiter.api.Test;

/** The posting XML that the builders write into an XMLSerialize. */
class XMLBuildersTest {

	/**
	 * Lets putSequence, putTransaction and putStep be passed as method references despite their
	 * checked exceptions.
	 */
	interface Writing {
		void write(XMLSerialize xml) throws Exception;
	}

	/**
	 * putStartDocument is never called, so the expected strings have no XML declaration and begin
	 * with the builder's own element.
	 */
	static String xml(Writing writing) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLSerialize xml = new XMLSerialize();
		xml.setXMLWriter(out);
		writing.write(xml);
		xml.putEndDocument();
		return out.toString(StandardCharsets.UTF_8);
	}

	static Serial serial(String value) {
		Serial serial = new Serial();
		serial.fromString(value);
		return serial;
	}

	static Money money(String value) {
		Money money = new Money();
		money.fromString(value);
		return money;
	}

	@Test
	void fmInsertsAndUpdatesChoosePutOrPutForceByEachFieldsFlags() throws Exception {
		FieldInsert forced = new FieldInsert("DESCRIPTION", "New");
		forced.enablePutForceNewContents();
		List<FieldInsert> fields = new ArrayList<FieldInsert>(List.of(new FieldInsert("ID", null)));
		FM.FMInsert insert = new FM.FMInsert("LOAN", "add", fields);
		insert.addFieldInsert(forced);
		FieldUpdate update = new FieldUpdate("TYPE_SERIAL", serial("1"), serial("2"));
		update.enablePutForceOldContents();

		// The null ID value is still written, as an empty newContents element. Only the field that
		// had enablePutForceNewContents gets force="Y". The added field follows the fields given
		// to the constructor.
		assertEquals("<sequence><transaction><exceptionDescriptionPrefix>add</exceptionDescriptionPrefix><step><record><operation option=\"Y\">I</operation>"
				+ "<tableName>LOAN</tableName><field><columnName>ID</columnName><newContents></newContents></field>"
				+ "<field><columnName>DESCRIPTION</columnName><newContents force=\"Y\">New</newContents></field></record></step></transaction></sequence>",
				xml(insert::putSequence));
		// putStep leaves out the transaction wrapper and its prefix. A null parent gives an empty
		// targetParentSerial element.
		assertEquals("<step><record><operation option=\"Y\">I</operation><tableName>NOTE</tableName><targetParentSerial></targetParentSerial>"
				+ "<field><columnName>DESCRIPTION</columnName><newContents force=\"Y\">New</newContents></field></record></step>",
				xml(new FM.FMInsertOnParent("NOTE", null, "on", forced)::putStep));
		// newContents is written before oldContents, and only oldContents carries force="Y" here.
		assertEquals("<transaction><exceptionDescriptionPrefix>upd</exceptionDescriptionPrefix><step><record><operation option=\"Y\">U</operation>"
				+ "<tableName>LOAN</tableName><targetSerial>7</targetSerial><field><columnName>TYPE_SERIAL</columnName><newContents>2</newContents>"
				+ "<oldContents force=\"Y\">1</oldContents></field></record></step></transaction>",
				xml(new FM.FMUpdate("LOAN", serial("7"), "upd", List.of(update))::putTransaction));
	}

	@Test
	void fmDeletesWriteOnlyTheTableAndTarget() throws Exception {
		// A single-record delete writes operation D with no fields.
		assertEquals("<step><record><operation option=\"Y\">D</operation><tableName>REPORT</tableName><targetSerial>3</targetSerial></record></step>",
				xml(new FM.FMDelete("REPORT", serial("3"), "del")::putStep));
		// A delete-all uses a recordDelete element with no operation. A null target still writes
		// an empty targetSerial.
		assertEquals("<step><recordDelete><tableName>NOTE</tableName><targetSerial></targetSerial></recordDelete></step>",
				xml(new FM.FMDeleteAll("NOTE", null, "all")::putStep));
	}

	@Test
	void feeWritesOnlyTheOptionalValuesThatAreSet() throws Exception {
		Fee fee = new Fee(serial("5"), serial("200"), Fee.TARGET_CATEGORY.LOAN, "3001 L 0050");
		// postingPolicySerial is written empty even when unset, while the other optional values
		// are left out entirely.
		assertEquals("<sequence><transaction><exceptionDescriptionPrefix>3001 L 0050</exceptionDescriptionPrefix><step><feeAssess><feeSerial>5</feeSerial>"
				+ "<targetCategory option=\"Y\">L</targetCategory><targetSerial>200</targetSerial><postingPolicySerial></postingPolicySerial>"
				+ "</feeAssess></step></transaction></sequence>", xml(fee::putSequence));

		// Once set, the optional values appear in a fixed order after postingPolicySerial.
		// ADJUSTMENT_OPTION.NO is written as "-" and WAIVE_COUNTING as "W".
		fee.setPostingPolicy(serial("9"));
		fee.setRelationshipSerial(serial("4"));
		fee.setEffectiveDate(Date.valueOf("2024-03-15"));
		fee.setAdjustmentOption(Fee.ADJUSTMENT_OPTION.NO);
		fee.setSpecifiedFeeOption(Fee.SPECIFIED_FEE_OPTION.WAIVE_COUNTING);
		fee.setSpecifiedFeeAmount(money("12.50"));
		assertEquals("<step><feeAssess><feeSerial>5</feeSerial><targetCategory option=\"Y\">L</targetCategory><targetSerial>200</targetSerial>"
				+ "<postingPolicySerial>9</postingPolicySerial><relationshipSerial>4</relationshipSerial><effectiveDate>2024-03-15</effectiveDate>"
				+ "<adjustmentOption option=\"Y\">-</adjustmentOption><specifiedFeeOption option=\"Y\">W</specifiedFeeOption>"
				+ "<specifiedFeeAmount>12.50</specifiedFeeAmount></feeAssess></step>", xml(fee::putStep));
	}

	@Test
	void postingRequestsWriteTheirFieldsInAFixedOrder() throws Exception {
		// The elements follow a fixed order that is not the constructor's argument order:
		// category, targetSerial, targetCategory, amount, glAccountSerial, description.
		assertEquals("<sequence><transaction><exceptionDescriptionPrefix>gl</exceptionDescriptionPrefix><step><postingRequest>"
				+ "<category option=\"Y\">D</category><targetSerial>1</targetSerial><targetCategory option=\"Y\">S</targetCategory>"
				+ "<amount>10.00</amount><glAccountSerial>8</glAccountSerial><description>Offset</description></postingRequest></step></transaction></sequence>",
				xml(new PostingRequest.GLOffsetRequest("gl", CATEGORY.DEPOSIT_OR_PAYMENT, serial("1"), TARGET_CATEGORY.SHARE, serial("8"), money("10.00"), "Offset")::putSequence));
		// A comment request writes no amount.
		assertEquals("<step><postingRequest><category option=\"Y\">C</category><targetSerial>2</targetSerial><targetCategory option=\"Y\">L</targetCategory>"
				+ "<description>Note</description></postingRequest></step>",
				xml(new PostingRequest.CommentRequest("c", TARGET_CATEGORY.LOAN, serial("2"), "Note")::putStep));
		// transferOption sits between targetSerial and targetCategory, and recipientSerial comes
		// last. The amount keeps the text it was given ("5"), without decimals.
		assertEquals("<step><postingRequest><category option=\"Y\">W</category><targetSerial>3</targetSerial><transferOption option=\"Y\">T</transferOption>"
				+ "<targetCategory option=\"Y\">K</targetCategory><recipientCategory option=\"Y\">S</recipientCategory><amount>5</amount>"
				+ "<recipientSerial>4</recipientSerial></postingRequest></step>",
				xml(new PostingRequest.TransferRequest("t", CATEGORY.WITHDRAWAL, TARGET_CATEGORY.CHECKING_ACCOUNT, serial("3"), TRANSFER_OPTION.TRANSFER,
						RECIPIENT_CATEGORY.SHARE, serial("4"), money("5"))::putStep));
		// TRANSFER_OPTION.NONE is written as "-".
		assertEquals("<step><postingRequest><category option=\"Y\">D</category><targetSerial>3</targetSerial><transferOption option=\"Y\">-</transferOption>"
				+ "<targetCategory option=\"Y\">S</targetCategory><recipientCategory option=\"Y\">L</recipientCategory><amount>5</amount>"
				+ "<recipientSerial>4</recipientSerial></postingRequest></step>",
				xml(new PostingRequest.TransferRequest("t", CATEGORY.DEPOSIT_OR_PAYMENT, TARGET_CATEGORY.SHARE, serial("3"), TRANSFER_OPTION.NONE,
						RECIPIENT_CATEGORY.LOAN, serial("4"), money("5"))::putStep));
	}

	@Test
	void createAttributeHasNoNamespace() throws XMLStreamException {
		Attribute attribute = KeyBridgeUtils.createAttribute("option", "Y");
		assertEquals("option", attribute.getName().getLocalPart());
		// The namespace URI is an empty string, not null.
		assertEquals("", attribute.getName().getNamespaceURI());
		assertEquals("Y", attribute.getValue());
	}
}
