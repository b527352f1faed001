/*
 * Maps the note string of a payment push to the string resources for the notification ticker,
 * title and text. GcmIntentService2 parses PaymentData from the extras, looks up its note with
 * fromKey, and drops the notification with a warning when no constant matches.
 */
package de.lanlerix.gcm;

import de.lanlerix.R;

public enum PaymentNote {
    /**
     * Keys are matched case-sensitively, so "LotHarvest" matches but "lotharvest" does not.
     */
    LOT_PAYMENT("LotPayment", R.string.notification_ticker_payment_lotpayment,
            R.string.notification_title_payment_lotpayment, R.string.notification_text_payment_lotpayment), LOT_HARVEST(
            "LotHarvest", R.string.notification_ticker_payment_lotharvest,
            R.string.notification_title_payment_lotharvest, R.string.notification_text_payment_lotharvest), INCENTIVE(
            "Incentive", R.string.notification_ticker_payment_incentive,
            R.string.notification_title_payment_incentive, R.string.notification_text_payment_incentive), COMPENSATION(
            "Compensation", R.string.notification_ticker_payment_compensation,
            R.string.notification_title_payment_compensation, R.string.notification_text_payment_compensation), SOCIAL_POST(
            "SocialPost", R.string.notification_ticker_payment_social_post,
            R.string.notification_title_payment_social_post, R.string.notification_text_payment_social_post);

    private final String key;

    private final int tickerMessageId;

    private final int titleId;

    private final int textId;

    private PaymentNote(String key, int tickerMsgId, int titleId, int textId) {
        this.key = key;
        this.tickerMessageId = tickerMsgId;
        this.titleId = titleId;
        this.textId = textId;
    }

    /**
     * Linear scan over values(); returns null for an unknown or null key.
     */
    public static PaymentNote fromKey(String key) {
        PaymentNote result = null;

        for (PaymentNote paymentNote : values()) {
            if (paymentNote.key.equals(key)) {
                result = paymentNote;
                break;
            }
        }

        return result;
    }

    public int getTextId() {
        return textId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getTickerMessageId() {
        return tickerMessageId;
    }

    public String getKey() {
        return key;
    }

}
