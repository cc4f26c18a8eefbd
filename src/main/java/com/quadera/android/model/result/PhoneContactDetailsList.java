/*
 * Pairs one contact's phone-number details with its email details. The constructor keeps the given
 * lists themselves and the getters hand back the same objects, so a change by holder or reader
 * shows to both.
 */
package com.quadera.android.model.result;

import com.quadera.android.model.ContactDetail;

import java.util.ArrayList;

/**
 * The phone numbers and emails of one phone-book contact, read from the phone book and posted on
 * the event bus for PhoneContactDetails.
 */
public class PhoneContactDetailsList {
	private final ArrayList<ContactDetail> phoneNumbers;
	private final ArrayList<ContactDetail> emails;

	public PhoneContactDetailsList(ArrayList<ContactDetail> phoneNumbers, ArrayList<ContactDetail> emails) {
		this.phoneNumbers = phoneNumbers;
		this.emails = emails;
	}

	public ArrayList<ContactDetail> getPhoneNumbers() {
		return phoneNumbers;
	}

	public ArrayList<ContactDetail> getEmails() {
		return emails;
	}
}
