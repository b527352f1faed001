package de.lanlerix.gcm;

/**
 * The "params" of a payment push. The field names are the JSON names.
 */
public class PaymentData {

    /**
     * The reason of the payment, a PaymentNote key such as "LotPayment".
     */
    private String note;

    /**
     * The user's points after the payment.
     */
    private int balance;

    public PaymentData() {
    }

    public String getNote() {
        return this.note;
    }

    public int getBalance() {
        return this.balance;
    }

    @Override
    public String toString() {
        return "PaymentData{" + "note='" + note + '\'' + ", balance=" + balance + '}';
    }
}
