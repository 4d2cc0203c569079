/*
 * An immutable holder: every field is final and set once, in the constructor. moneyBase stays text
 * and is parsed where it is used; GooglePlayPay.Finish turns text that is no number into 0.
 */
package com.pelranor.common;

/** The six strings of one sdkPay request, carried in a single Message.obj. */
public class ThirdParamInfo {
    public final String extraType;
    public final String gameReqNo;
    public final String productName;
    public final String productId;
    public final String moneyType;
    public final String moneyBase;

    public ThirdParamInfo(String extraType, String gameReqNo, String productName, String productId, String moneyType, String moneyBase) {
        this.extraType = extraType;
        this.gameReqNo = gameReqNo;
        this.productName = productName;
        this.productId = productId;
        this.moneyType = moneyType;
        this.moneyBase = moneyBase;
    }
}
