/*
 * Holds a payment's id, type, amount and callback URLs, exposed through getters only. Nothing in
 * this class assigns the fields, so they keep null and 0 unless set from outside its own code.
 */
package com.fennevo.phone.content;

public class Payment {

    private String id;
    private String notificationUrl;
    private String customerTransactionOkUrl;
    private String customerTransactionKoUrl;
    private String type;
    private float  amount = 0f;

    public String getId() {
        return id;
    }

    public String getNotificationUrl() {
        return notificationUrl;
    }

    public String getCustomerTransactionOkUrl() {
        return customerTransactionOkUrl;
    }

    public String getCustomerTransactionKoUrl() {
        return customerTransactionKoUrl;
    }

    public String getType() {
        return type;
    }

    public float getAmount() {
        return amount;
    }
}
