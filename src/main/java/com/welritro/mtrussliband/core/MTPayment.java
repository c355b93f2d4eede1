/*
 * Holds one payment request as public fields with no behaviour of its own, so whoever fills it
 * decides which fields matter for a given bill type.
 */
package com.welritro.mtrussliband.core;

/**
 * One payment request, filled from a menu option or by the handlers.
 */
public class MTPayment {
    public String sLicID = "";
    public String sConfMessage = "";
    public String sBillType = "";
    public String sCurrency = "";
    public String sPrice = "";
    public String sLicOption = "";
    /**
     * The three licence limits are decimal text starting at "0", so they have to be parsed before
     * any arithmetic.
     */
    public String iLicDays = "0";
    public String iLicPlays = "0";
    public String iLicTime = "0";
    public String sShortCode = "";
    public String sKeyWord = "";
    public String sShortCodeExtern = "";
    public String sExtraTPCMTReply = "";
    public String sExtraTPCMTSender = "";
    public String sExtraTPCMTMessage = "";
    public String sGPlaySKU = "";
    public String sGPlayPurchaseType = "";
    public String sTerms = "";
    public String sTxnID = "";
    public String sAppID = "";
    public String sChanID = "";
    public boolean bIsIAP = false;
    public int iIsFallback = 0;
    public int iFallbackParentID = 0;
    public int iLicType = 0;
    /**
     * The button captions start in English and stay that way unless a menu option or handler
     * overwrites them.
     */
    public String sTxtOK = "OK";
    public String sTxtCancel = "Cancel";
    public String sTxtTerms = "Terms";
}
