/*
 * Pairs a value with its label; there are no setters, so an entry stays as constructed.
 */
package com.quadera.android.model;

import java.io.Serializable;

/**
 * One phone number or email address of a phone-book contact. The header is the number or the
 * address itself; the label is its type as the phone book names it (mobile, home, work...).
 */
public class ContactDetail implements Serializable {
	/**
	 * Fixed so details inside saved contacts still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String header;
	private String label;

	public ContactDetail(String header, String label) {
		this.header = header;
		this.label = label;
	}

	public String getHeader() {
		return header;
	}

	public String getLabel() {
		return label;
	}
}
