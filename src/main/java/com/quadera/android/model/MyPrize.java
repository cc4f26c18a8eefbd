/*
 * Plain data holder with getters only: nothing in the class assigns the fields, so any value never
 * filled stays null, or 0.0 for valueNumber. The nested blocks must be Serializable too, so that a
 * prize serializes together with them.
 */
package com.quadera.android.model;

import java.io.Serializable;

/**
 * A prize the user won, as the backend lists it. Payout flags are "1" when that method may be
 * used; gift voucher and donation are optional blocks.
 */
public class MyPrize implements Serializable {

    private String id;
    private String country;
    private String currency;
    /**
     * The prize amount, in the unit named by currency.
     */
    private double valueNumber;
    /** Seconds since the epoch, as a string. */
    private String time;
    private String amazon;
    private String buttonText;
    private String bank;
    private String manual;
    private String payPal;
    private GiftVoucherPrize giftVoucherPrize;
    private Donation donation;

    /**
     * Holds the label for claiming a gift voucher.
     */
    public static class GiftVoucherPrize implements Serializable {
        private String claimLabel;

        public String getClaimLabel() { return claimLabel; }
    }

    /**
     * Button text and colours plus charity text and logo for offering the prize as a donation.
     */
    public static class Donation implements Serializable {
        private String donateButtonText;
        private String donateButtonColor;
        private String donateButtonTextColor;
        private String donateCharityText;
        /** Base64 image bytes. */
        private String donateCharityLogo;

        public String getDonateButtonText() { return donateButtonText; }
        public String getDonateButtonColor() { return donateButtonColor; }
        public String getDonateButtonTextColor() { return donateButtonTextColor; }
        public String getDonateCharityText() { return donateCharityText; }
        public String getDonateCharityLogo() { return donateCharityLogo; }
    }

    public String getId() { return id; }
    public String getCountry() { return country; }
    public String getCurrency() { return currency; }
    public double getValueNumber() { return valueNumber; }
    public String getTime() { return time; }
    public String getAmazon() { return amazon; }
    public String getButtonText() { return buttonText; }
    public String getBank() { return bank; }
    public String getManual() { return manual; }
    public String getPayPal() { return payPal; }
    public GiftVoucherPrize getGiftVoucherPrize() { return giftVoucherPrize; }
    public Donation getDonation() { return donation; }
}
