/*
 * Builds a StAX attribute from a name and value, using a fresh XMLEventFactory per call.
 */
package com.prirezo.utils.XML;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;

public class KeyBridgeUtils {

	public static Attribute createAttribute(String name, String value) {

		return XMLEventFactory.newInstance().createAttribute(name, value);

	}

}
