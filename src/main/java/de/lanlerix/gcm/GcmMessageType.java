/*
 * Maps the "loc-key" string of a push payload to a message type and to the string resources for
 * its notification ticker, title and text. PAYMENT and INFO carry 0 for all three because
 * GcmIntentService2 takes their texts from PaymentNote or from the payload instead.
 */
package de.lanlerix.gcm;

import de.lanlerix.R;

public enum GcmMessageType {
    /**
     * Keys are compared case-sensitively and mix styles ("lotbought", "Here2Minutes"), so they
     * must match the payload exactly. Constant order matters because the ordinal serves as the
     * notification id.
     */
    LOTBOUGHT("lotbought", R.string.notification_ticker_lotbought, R.string.notification_title_lotbought,
            R.string.notification_text_lotbought), HERE2MINUTES("Here2Minutes",
            R.string.notification_ticker_here2minutes, R.string.notification_title_here2minutes,
            R.string.notification_text_here2minutes), LATE5MINUTES("Late5Minutes",
            R.string.notification_ticker_late5minutes, R.string.notification_title_late5minutes,
            R.string.notification_text_late5minutes), LATE("Late", R.string.notification_ticker_late,
            R.string.notification_title_late, R.string.notification_text_late), CANCELED_BY_PROVIDER(
            "canceled_by_provider", R.string.notification_ticker_canceled_by_provider,
            R.string.notification_title_canceled_by_provider, R.string.notification_text_canceled_by_provider), CANCELED_BY_CONSUMER(
            "canceled_by_consumer", R.string.notification_ticker_canceled_by_consumer,
            R.string.notification_title_canceled_by_consumer, R.string.notification_text_canceled_by_consumer), ARRIVED(
            "Arrived", R.string.notification_ticker_arrived, R.string.notification_title_arrived,
            R.string.notification_text_arrived), APPROACH("nearby", R.string.notification_ticker_approach,
            R.string.notification_title_approach, R.string.notification_text_approach), PAYMENT("payment", 0, 0, 0), INFO(
            "info", 0, 0, 0);

    private final String key;

    private final int tickerMessageId;

    private final int titleId;

    private final int textId;

    private GcmMessageType(String key, int tickerMsgId, int titleId, int textId) {
        this.key = key;
        this.tickerMessageId = tickerMsgId;
        this.titleId = titleId;
        this.textId = textId;
    }

    /**
     * Linear scan with exact equals; returns null for an unknown or null key, which callers must
     * check, as sendNotification does.
     */
    public static GcmMessageType fromKey(String key) {
        GcmMessageType result = null;

        for (GcmMessageType gcmMessageType : values()) {
            if (gcmMessageType.key.equals(key)) {
                result = gcmMessageType;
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
