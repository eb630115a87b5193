package com.prirezo.utils.output.XML.KeyBridge;

import com.prirezo.script.ScriptException;
import com.prirezo.script.XMLSerialize;
import com.prirezo.utils.XML.Fee;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * One posting sequence: a transaction per step, each holding its exception description prefix and
 * then the step.
 */
public class Sequence {

	private final List<Fee> steps = new ArrayList<Fee>();

	public void addStep(FeeAssess step, String exceptionDescriptionPrefix) throws ScriptException {
		steps.add(step.toFee(exceptionDescriptionPrefix));
	}

	public boolean isEmpty() {
		return steps.isEmpty();
	}

	public void putSequence(XMLSerialize xml) throws XMLStreamException {
		xml.putSequence();
		for (Fee step : steps) {
			step.putTransaction(xml);
		}
		xml.put();
	}
}
