/*
 * Builds XML change requests for table records. Each FMOperation subclass writes one step: insert,
 * insert under a parent, update, delete, or delete-all. The shared final methods nest that step
 * inside a transaction, or a transaction inside a sequence. Field, wrapped by FieldInsert and
 * FieldUpdate, holds a column name with old and new contents, and per-field flags decide whether a
 * contents element is written with putForce or put. Callers build an operation, optionally add
 * fields, then call putStep, putTransaction or putSequence on an XMLSerialize that sits where that
 * element belongs.
 */
package com.prirezo.utils.XML;

import com.prirezo.script.ScriptException;
import com.prirezo.script.Serial;
import com.prirezo.script.XMLSerialize;
import com.prirezo.utils.ScriptUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class FM {

		
	/**
	 * Holder shared by FieldInsert and FieldUpdate with no setters; after construction none of its
	 * strings is null, so the getters can be written straight into the XML.
	 */
	private static class Field {
		
		private String columnName = null;
		private String oldContents = null;
		private String newContents = null;
		
		private Field(String columnName, String oldContents, String newContents) throws ScriptException {
			
			// null values are stored as empty strings
			this.columnName = ScriptUtils.coalesce(columnName, "");
			this.oldContents = ScriptUtils.coalesce(oldContents, "");
			this.newContents = ScriptUtils.coalesce(newContents, "");
			
		}
		
		public String getColumnName() {
			return columnName;
		}
		
		public String getOldContents() {
			return oldContents;
		}
		
		public String getNewContents() {
			return newContents;
		}
		
	}
	
	
	
	/**
	 * Column value for an insert; old contents is always the empty string because an insert has no
	 * prior value to compare against.
	 */
	public static class FieldInsert {

		private final Field field;
		
		/**
		 * When true, FMInsert and FMInsertOnParent write this field's newContents with putForce
		 * instead of put.
		 */
		private boolean putForceNewContents = false;
		
		
		public FieldInsert(String columnName, String newContents) throws ScriptException {
			
			field = new Field(columnName, "", newContents);
			
		}
		
		public String getColumnName() {
			return field.getColumnName();
		}
		
		public String getNewContents() {
			return field.getNewContents();
		}
		
		public boolean getPutForceNewContents() {
			return putForceNewContents;
		}
	
		
		
		public void enablePutForceNewContents() {
			putForceNewContents = true;
		}
		
	}
	
	
	
	/**
	 * Column change for FMUpdate, carrying both the expected old value and the new one; each of
	 * the two can be forced independently.
	 */
	public static class FieldUpdate {
		
		private final Field field;
		
		private boolean putForceNewContents = false;
		private boolean putForceOldContents = false;
		
		public FieldUpdate(String columnName, String oldContents, String newContents) throws ScriptException {
			
			field = new Field(columnName, oldContents, newContents);
			
		}
		
		/**
		 * Both Serial arguments must be non-null, since toString is called on each before Field
		 * sees them.
		 */
		public FieldUpdate(String columnName, Serial oldContents, Serial newContents) throws ScriptException {
			
			field = new Field(columnName, oldContents.toString(), newContents.toString());
			
		}
		
		public String getColumnName() {
			return field.getColumnName();
		}
		
		public String getOldContents() {
			return field.getOldContents();
		}
		
		public String getNewContents() {
			return field.getNewContents();
		}
		
		
		
		/**
		 * Private, but FMUpdate.putStep can still read it because nested classes of FM share
		 * access to each other's private members.
		 */
		private boolean getPutForceNewContents() {
			return putForceNewContents;
		}
		
		private boolean getPutForceOldContents() {
			return putForceOldContents;
		}
		
		
		
		public void enablePutForceNewContents() {
			putForceNewContents = true;
		}
		
		public void enablePutForceOldContents() {
			putForceOldContents = true;
		}
		
	}
	
	
	
	/**
	 * Base for all operations. Subclass constructors fill the protected fields and supply only
	 * putStep. The insert operations leave targetSerial null, and only FMInsertOnParent sets
	 * targetParentSerial.
	 */
	public static abstract class FMOperation {
		
		protected String tableName = null;
		protected String targetSerial = null;
		protected String targetParentSerial = null;
		protected String exceptionDescriptionPrefix = null;
		
		
		/**
		 * Writes a transaction holding the prefix and this operation's single step, then closes
		 * it; being final, every subclass is wrapped the same way.
		 */
		public final void putTransaction(XMLSerialize xml) throws XMLStreamException {
			
			xml.putTransaction();
			xml.put("exceptionDescriptionPrefix", exceptionDescriptionPrefix);
			putStep(xml);
			// put() without arguments closes the element opened last
			xml.put();
			
		}
		
		
		
		/**
		 * Wraps putTransaction in a sequence, giving a sequence, transaction, step nesting for a
		 * request with one operation.
		 */
		public final void putSequence(XMLSerialize xml) throws XMLStreamException {
			
			xml.putSequence();
			putTransaction(xml);
			xml.put();
			
		}
		
		
		/**
		 * Must write one complete step element and close everything it opens, because
		 * putTransaction closes the transaction immediately afterwards.
		 */
		public abstract void putStep(XMLSerialize xml) throws XMLStreamException;
		
	}
	
	
	
	public static class FMInsert extends FMOperation {
		
		private List<FieldInsert> newFields = new ArrayList<FieldInsert>();
		
		
		public FMInsert(String tableName, String exceptionDescriptionPrefix, FieldInsert... newFields) {
			this.tableName = tableName;
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
			// Copies the varargs into the ArrayList created above so that addFieldInsert can grow
			// it later.
			this.newFields.addAll(Arrays.asList(newFields));
		}
		
		
		/**
		 * Keeps the caller's list itself, not a copy: addFieldInsert then adds to that list, and
		 * any change the caller makes to it shows up in the output.
		 */
		public FMInsert(String tableName, String exceptionDescriptionPrefix, List<FieldInsert> newFields) {
			this.tableName = tableName;
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
			this.newFields = newFields;
		}
		
		
		/**
		 * Rejects null so that putStep never dereferences a null entry added through this method.
		 */
		public void addFieldInsert(FieldInsert field) throws ScriptException {
			
			if (field == null) {
				throw new ScriptException("Cannot pass a null field");
			}
			
			newFields.add(field);
			
		}
		
		
		
		@Override
		public void putStep(XMLSerialize xml) throws XMLStreamException {

			// Opens step, then record; the two closing put() calls at the end close the record
			// first and then the step.
			xml.putStep();
			xml.putRecord();
			xml.putOption("operation", "I");
				xml.put("tableName", tableName);
				for (FieldInsert field: newFields) {
					
					xml.put("field");
						xml.put("columnName", field.getColumnName());
						// Each field element holds columnName followed by newContents, and the
						// field's flag chooses putForce or put.
						if (field.getPutForceNewContents()) {
							xml.putForce("newContents", field.getNewContents());
						} else {
							xml.put("newContents", field.getNewContents());
						}
					xml.put();
					
				}
			xml.put();
			xml.put();
			
		}
		
		
	}
	
	
	
	public static class FMInsertOnParent extends FMOperation {
		
		private FieldInsert[] newFields = new FieldInsert[0];
		
		
		public FMInsertOnParent(String tableName, Serial targetParentSerial, String exceptionDescriptionPrefix, FieldInsert... newFields) {
			this.tableName = tableName;
			// A null parent serial becomes the empty string, so the targetParentSerial element is
			// still written.
			if (targetParentSerial == null) {
				this.targetParentSerial = "";
			} else {
				this.targetParentSerial = targetParentSerial.toKeyBridgeString();
			}
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
			// Stores the caller's varargs array directly, whereas the List constructor below takes
			// an array snapshot, so later edits to that list are not seen.
			this.newFields = newFields;
		}
		
		
		public FMInsertOnParent(String tableName, Serial targetParentSerial, String exceptionDescriptionPrefix, List<FieldInsert> newFields) {
			this.tableName = tableName;
			if (targetParentSerial == null) {
				this.targetParentSerial = "";
			} else {
				this.targetParentSerial = targetParentSerial.toKeyBridgeString();
			}
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
			this.newFields = newFields.toArray(new FieldInsert[newFields.size()]);
		}
		
		
		@Override
		public void putStep(XMLSerialize xml) throws XMLStreamException {

			xml.putStep();
			xml.putRecord();
			xml.putOption("operation", "I");
				xml.put("tableName", tableName);
				xml.put("targetParentSerial", targetParentSerial);
				for (FieldInsert field: newFields) {
					
					xml.put("field");
						xml.put("columnName", field.getColumnName());
						if (field.getPutForceNewContents()) {
							xml.putForce("newContents", field.getNewContents());
						} else {
							xml.put("newContents", field.getNewContents());
						}
					xml.put();
					
				}
			xml.put();
			xml.put();
			
		}
		
		
	}
	
	
	
	public static class FMUpdate extends FMOperation {
		
		/**
		 * Package-private, unlike the field lists of the other operations, so other code in this
		 * package can reach it directly.
		 */
		FieldUpdate[] updateFields = new FieldUpdate[0];
		
		
		public FMUpdate(String tableName, Serial targetSerial, String exceptionDescriptionPrefix, FieldUpdate... updateFields) {
			this.tableName = tableName;
			// A null target becomes the empty string, so the targetSerial element is still
			// written.
			if (targetSerial == null) {
				this.targetSerial = "";
			} else {
				this.targetSerial = targetSerial.toKeyBridgeString();
			}
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
			this.updateFields = updateFields;
		}
		
		
		public FMUpdate(String tableName, Serial targetSerial, String exceptionDescriptionPrefix, List<FieldUpdate> updateFields) {
			this.tableName = tableName;
			if (targetSerial == null) {
				this.targetSerial = "";
			} else {
				this.targetSerial = targetSerial.toKeyBridgeString();
			}
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
			this.updateFields = updateFields.toArray(new FieldUpdate[updateFields.size()]);
		}
		
		
		
		@Override
		public void putStep(XMLSerialize xml) throws XMLStreamException {

			xml.putStep();
			xml.putRecord();
			xml.putOption("operation", "U");
				xml.put("tableName", tableName);
				xml.put("targetSerial", targetSerial);
				for (FieldUpdate field: updateFields) {
					
					xml.put("field");
						xml.put("columnName", field.getColumnName());
						// Within each field, newContents is written before oldContents, and each
						// uses its own force flag.
						if (field.getPutForceNewContents()) {
							xml.putForce("newContents", field.getNewContents());
						} else {
							xml.put("newContents", field.getNewContents());
						}
						if (field.getPutForceOldContents()) {
							xml.putForce("oldContents", field.getOldContents());
						} else {
							xml.put("oldContents", field.getOldContents());
						}
					xml.put();
				}
			xml.put();
			xml.put();
			
		}
		
		
	}
	
	
	
	
	public static class FMDelete extends FMOperation {
		
		public FMDelete(String tableName, Serial targetSerial, String exceptionDescriptionPrefix) {
			this.tableName = tableName;
			if (targetSerial == null) {
				this.targetSerial = "";
			} else {
				this.targetSerial = targetSerial.toKeyBridgeString();
			}
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
		}
		
		
		@Override
		public void putStep(XMLSerialize xml) throws XMLStreamException {
			
			xml.putStep();
			xml.putRecord();
				// A delete writes no field elements; the table name and target serial alone
				// identify the record.
				xml.putOption("operation", "D");
				xml.put("tableName", tableName);
				xml.put("targetSerial", targetSerial);
			xml.put();
			xml.put();
			
		}
		
		
	}
	
	
	
	public static class FMDeleteAll extends FMOperation {
		
		public FMDeleteAll(String tableName, Serial targetSerial, String exceptionDescriptionPrefix) {
			this.tableName = tableName;
			if (targetSerial == null) {
				this.targetSerial = "";
			} else {
				this.targetSerial = targetSerial.toKeyBridgeString();
			}
			this.exceptionDescriptionPrefix = exceptionDescriptionPrefix;
		}
		
		
		@Override
		public void putStep(XMLSerialize xml) throws XMLStreamException {
			
			xml.putStep();
			// Deletes through a recordDelete element instead of a record carrying an operation
			// option, so no operation code is written here.
			xml.put("recordDelete");
				xml.put("tableName", tableName);
				xml.put("targetSerial", targetSerial);
			xml.put();
			xml.put();
			
		}
		
		
	}
	
	
}
