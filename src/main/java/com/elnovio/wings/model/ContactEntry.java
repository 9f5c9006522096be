/*
 * Value holder with public, changeable fields; the constructor fills all nine at once.
 */
package com.elnovio.wings.model;

/**
 * One row of tbl_wings_circle: a circle with its host and its national and international proxies.
 */
public final class ContactEntry {
    public String zone;
    public String circle;
    public String imsCircleZone;
    public String imsAreaCode;
    public String host;
    public String pNationalOp;
    public String sNationalOp;
    public String pInternationalOp;
    public String sInternationalOp;

    /**
     * All nine parameters are Strings, so the compiler cannot catch two swapped arguments; keep
     * the order zone, circle, imsCircleZone, imsAreaCode, host, pNationalOp, sNationalOp,
     * pInternationalOp, sInternationalOp.
     */
    public ContactEntry(String zone, String circle, String imsCircleZone, String imsAreaCode, String host,
            String pNationalOp, String sNationalOp, String pInternationalOp, String sInternationalOp) {
        this.zone = zone;
        this.circle = circle;
        this.imsCircleZone = imsCircleZone;
        this.imsAreaCode = imsAreaCode;
        this.host = host;
        this.pNationalOp = pNationalOp;
        this.sNationalOp = sNationalOp;
        this.pInternationalOp = pInternationalOp;
        this.sInternationalOp = sInternationalOp;
    }
}
