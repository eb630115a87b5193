// Stand-in for the host's script API: a decimal amount.
package com.prirezo.script;

import java.math.BigDecimal;

public class Money {

	private BigDecimal amount = BigDecimal.ZERO;

	public void fromString(String text) {
		amount = new BigDecimal(text.trim());
	}

	public boolean isLessThan(Money other) {
		return amount.compareTo(other.amount) < 0;
	}

	public String toKeyBridgeString() {
		return amount.toPlainString();
	}

	@Override
	public String toString() {
		return amount.toPlainString();
	}
}
