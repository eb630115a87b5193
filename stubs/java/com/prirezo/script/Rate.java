// Stand-in for the host's script API: a decimal rate.
package com.prirezo.script;

import java.math.BigDecimal;

public class Rate {

	private BigDecimal rate;

	public void fromString(String text) {
		rate = new BigDecimal(text.trim());
	}

	@Override
	public String toString() {
		return rate.toPlainString();
	}
}
