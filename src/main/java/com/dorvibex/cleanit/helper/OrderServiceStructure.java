/*
 * Holds the fields of one order line behind plain getters and setters: a name, a type, an optional
 * Parse object, two counts, a price and two flags. SharedHelperObject keeps lists of these for the
 * order in progress.
 */
package com.dorvibex.cleanit.helper;

import com.parse.ParseObject;

/**
 * One item or option of an order in progress. It has no logic; hand-entered items have no
 * service object and are marked entered.
 */
public class OrderServiceStructure {
    private String serviceName;
    private String type;
    private ParseObject serviceObject;
    /**
     * count and pieceCount are independent; nothing here derives one from the other or from price.
     */
    private int count;
    private int pieceCount;
    /**
     * Stored as given, with no rounding or currency; any total is computed by callers.
     */
    private float price;
    private boolean isEntered;
    /**
     * Both flags are false on a new object until a setter changes them.
     */
    private boolean optionOn;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ParseObject getServiceObject() {
        return serviceObject;
    }

    public void setServiceObject(ParseObject serviceObject) {
        this.serviceObject = serviceObject;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public void setPieceCount(int pieceCount) {
        this.pieceCount = pieceCount;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public boolean isEntered() {
        return isEntered;
    }

    public void setIsEntered(boolean isEntered) {
        this.isEntered = isEntered;
    }

    public boolean isOptionOn() {
        return optionOn;
    }

    public void setOptionOn(boolean optionOn) {
        this.optionOn = optionOn;
    }
}
