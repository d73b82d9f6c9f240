// Stand-in for Amazon's price model (replaces com.amazon.device.iap.model.Price): currency and value of a product.
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public class Price {

	private final Currency currency;
	private final BigDecimal value;

	public Price(Currency currency, BigDecimal value) {
		this.currency = currency;
		this.value = value;
	}

	public Currency getCurrency() {
		return currency;
	}

	public BigDecimal getValue() {
		return value;
	}
}
