package com.belrazo.sdk.chat.model;

/**
 * A button the user pressed in a transaction step, for the app's transaction-button listener.
 */
public class TransactionData {
    private final String chatId;
    private final long transactionSequence;
    private final String stepSequence;
    private final String buttonId;
    private final String payload;
    private final String callbackUrl;
    private final long stepTimeout;

    public TransactionData(String chatId, long transactionSequence, String stepSequence, String buttonId,
                           String payload, String callbackUrl, long stepTimeout) {
        this.chatId = chatId;
        this.transactionSequence = transactionSequence;
        this.stepSequence = stepSequence;
        this.buttonId = buttonId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.stepTimeout = stepTimeout;
    }

    public String getChatId() {
        return chatId;
    }

    public long getTransactionSequence() {
        return transactionSequence;
    }

    public String getStepSequence() {
        return stepSequence;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getPayload() {
        return payload;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public long getStepTimeout() {
        return stepTimeout;
    }
}
