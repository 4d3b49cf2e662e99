package com.transsion.pay.bean;

/**
 * Model class for payment result.
 */
public class PayResult {
    
    /**
     * The status flags start false and are set independently; nothing here keeps success
     * consistent with sent, delivered or confirmed.
     */
    private boolean success;
    private boolean confirmed;
    private boolean sent;
    private boolean delivered;
    private String orderId;
    private String productId;
    private String payChannel;
    private String transactionId;
    private long timestamp;
    /**
     * The SMS that pays: sent to destinationNumber as prefix, a space and suffix.
     */
    private String destinationNumber;
    private String messagePrefix;
    private String messageSuffix;
    /**
     * Public fields, read and written directly. errorMessage starts empty rather than null, and
     * both codes stay -1 until a caller assigns them.
     */
    public String errorMessage = "";
    public int resultCode = -1;
    public int statusCode = -1;

    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public boolean isConfirmed() {
        return confirmed;
    }
    
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
    
    public boolean isSent() {
        return sent;
    }
    
    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
    
    public void setSent(boolean sent) {
        this.sent = sent;
    }
    
    public String getOrderId() {
        return orderId;
    }
    
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    
    public String getProductId() {
        return productId;
    }
    
    public void setProductId(String productId) {
        this.productId = productId;
    }
    
    public String getPayChannel() {
        return payChannel;
    }
    
    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }
    
    public String getTransactionId() {
        return transactionId;
    }
    
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    public String getMessagePrefix() {
        return messagePrefix;
    }

    public void setMessagePrefix(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    public String getMessageSuffix() {
        return messageSuffix;
    }

    public void setMessageSuffix(String messageSuffix) {
        this.messageSuffix = messageSuffix;
    }
}
