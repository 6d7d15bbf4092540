package com.briberel.kpnpass;

/**
 * One row of a record's password history: the decrypted password and the date it was set.
 */
public class HistoryItem {

    private final String pass;
    private final String date;

    public HistoryItem(String pass, String date) {
        this.pass = pass;
        this.date = date;
    }

    public String getPass() {
        return pass;
    }

    public String getDate() {
        return date;
    }
}
