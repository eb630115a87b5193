// Stand-in for the host's script API: writes a posting XML document through javax.xml.stream.
package com.prirezo.script;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLSerialize {

	private XMLStreamWriter writer;

	public void setXMLWriter(OutputStream stream) throws XMLStreamException {
		writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
	}

	public void putStartDocument() throws XMLStreamException {
		writer.writeStartDocument("UTF-8", "1.0");
	}

	/** Opens the root element, which carries the posting date. */
	public void putBatchQuery(String postingDate) throws XMLStreamException {
		writer.writeStartElement("batchQuery");
		writer.writeAttribute("postingDate", postingDate);
	}

	/** Opens an element; put() closes the one opened last. */
	public void put(String name) throws XMLStreamException {
		writer.writeStartElement(name);
	}

	public void put() throws XMLStreamException {
		writer.writeEndElement();
	}

	/** One element holding the value; a null value gives an empty element. */
	public void put(String name, String value) throws XMLStreamException {
		writer.writeStartElement(name);
		if (value != null) {
			writer.writeCharacters(value);
		}
		writer.writeEndElement();
	}

	public void put(String name, Serial value) throws XMLStreamException {
		put(name, value == null ? null : value.toKeyBridgeString());
	}

	public void put(String name, Money value) throws XMLStreamException {
		put(name, value == null ? null : value.toKeyBridgeString());
	}

	public void putOption(String name, String code) throws XMLStreamException {
		putMarked(name, "option", code);
	}

	public void putForce(String name, String value) throws XMLStreamException {
		putMarked(name, "force", value);
	}

	private void putMarked(String name, String mark, String value) throws XMLStreamException {
		writer.writeStartElement(name);
		writer.writeAttribute(mark, "Y");
		if (value != null) {
			writer.writeCharacters(value);
		}
		writer.writeEndElement();
	}

	public void putSequence() throws XMLStreamException {
		put("sequence");
	}

	public void putTransaction() throws XMLStreamException {
		put("transaction");
	}

	public void putStep() throws XMLStreamException {
		put("step");
	}

	public void putRecord() throws XMLStreamException {
		put("record");
	}

	/** Closes whatever is still open, ends the document and flushes. */
	public void putEndDocument() throws XMLStreamException {
		writer.writeEndDocument();
		writer.flush();
	}
}
