/*
 * Creates and seeds the SQLite database file KPNPASSLST.DB at schema version 1. onCreate builds
 * six tables and four views, then inserts the fixed category codes and their descriptions per
 * language, skipping rows that are already present. CATEGORY_V joins LOOKUP rows of type CATEGORY
 * to CATEGORY by code, giving one row per category per language. LIST_V and LIST_HIST_V build on
 * CATEGORY_V, so a query on them filtered by LANG sees each entry once. onUpgrade drops all tables
 * and views and reruns onCreate, which discards stored data.
 */
package com.briberel.kpnpass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PassDbHelper extends SQLiteOpenHelper {

    static final Integer SHORT_TIMEOUT = 15000;
    static final Integer LONG_TIMEOUT = 60000;

    /**
     * Hold the current seed row while onCreate loops over categoryRows and lookupRows.
     */
    private Integer categoryId;
    private String categoryCode;
    private String lookupType, lookupCode, description, language;
    String[][] productRows =
            {
                    {"1", "standard", "SUBS"},
                    {"2", "impexp", "SUBS"}
            };
    String[][] featureRows =
            {
                    {"standard", "add_record"},
                    {"standard", "list_screen"},
                    {"standard", "update_password"},
                    {"standard", "user_setup"},
                    {"impexp", "import_list"},
                    {"impexp", "export_list"}
            };

    private String categoryTable = "CATEGORY";
    /**
     * Dropped by onUpgrade; each name must match a table that onCreate creates.
     */
    private String [] tables =  {categoryTable, "LIST", "LIST_HIST", "LOOKUP", "LOGIN_USER", "IMPORT_LIST" };
    private String lookupView = "LOOKUP_V";
    /**
     * Dropped by onUpgrade before onCreate runs again.
     */
    private String [] views = {"LIST_V", "CATEGORY_V", lookupView, "LIST_HIST_V" };

    /**
     * Each row is an id and a CODE. The CODE must match a CATEGORY row in lookupRows, or
     * CATEGORY_V gives no description for that id. Id 1 is ALL, which ListDao treats as no
     * category filter.
     */
    private String [][] categoryRows =
            {
                    {"1", "ALL"},
                    {"2", "BANK"},
                    {"3", "SOCIAL"},
                    {"4", "EMAIL"},
                    {"5", "ESHOP"},
                    {"6", "WEB"},
                    {"7", "OTHER"},
            };

    /**
     * Columns are TYPE, CODE, DESCRIPTION and LANG. Each category code needs one row per language,
     * or CATEGORY_V omits that category, and its entries, in that language.
     */
    private String [][] lookupRows =
            {
                    {"LANGUAGE", "EN", "English", "EN"},
                    {"LANGUAGE", "TR", "Turkish", "EN"},
                    {"LANGUAGE", "DE", "German", "EN"},
                    {"LANGUAGE", "ES", "Spanish", "EN"},
                    {"LANGUAGE", "FR", "French", "EN"},

                    {"CATEGORY", "ALL", "All", "EN"},
                    {"CATEGORY", "BANK", "Bank", "EN"},
                    {"CATEGORY", "SOCIAL", "Social", "EN"},
                    {"CATEGORY", "EMAIL", "E-Mail", "EN"},
                    {"CATEGORY", "ESHOP", "E-Shopping", "EN"},
                    {"CATEGORY", "WEB", "Web", "EN"},
                    {"CATEGORY", "OTHER", "Other", "EN"},

                    {"CATEGORY", "ALL", "Hepsi", "TR"},
                    {"CATEGORY", "BANK", "Banka", "TR"},
                    {"CATEGORY", "SOCIAL", "Sosyal", "TR"},
                    {"CATEGORY", "EMAIL", "E-Posta", "TR"},
                    {"CATEGORY", "ESHOP", "E-Al\u0131\u015fveri\u015f", "TR"},
                    {"CATEGORY", "WEB", "Web", "TR"},
                    {"CATEGORY", "OTHER", "Di\u011fer", "TR"},

                    {"CATEGORY", "ALL", "Alles", "DE"},
                    {"CATEGORY", "BANK", "Bank", "DE"},
                    {"CATEGORY", "SOCIAL", "Sozial", "DE"},
                    {"CATEGORY", "EMAIL", "Email", "DE"},
                    {"CATEGORY", "ESHOP", "E-Einkaufen", "DE"},
                    {"CATEGORY", "WEB", "Das Gespinst", "DE"},
                    {"CATEGORY", "OTHER", "Andere", "DE"},

                    {"CATEGORY", "ALL", "Todas", "ES"},
                    {"CATEGORY", "BANK", "Banco", "ES"},
                    {"CATEGORY", "SOCIAL", "Social", "ES"},
                    {"CATEGORY", "EMAIL", "El E-Mail", "ES"},
                    {"CATEGORY", "ESHOP", "E-Compras", "ES"},
                    {"CATEGORY", "WEB", "Internet", "ES"},
                    {"CATEGORY", "OTHER", "Otro", "ES"},

                    {"CATEGORY", "ALL", "Tout", "FR"},
                    {"CATEGORY", "BANK", "Banque", "FR"},
                    {"CATEGORY", "SOCIAL", "Social", "FR"},
                    {"CATEGORY", "EMAIL", "Email", "FR"},
                    {"CATEGORY", "ESHOP", "E-Shopping", "FR"},
                    {"CATEGORY", "WEB", "Web", "FR"},
                    {"CATEGORY", "OTHER", "Autre", "FR"}

            };

    /**
     * Raising the version number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    PassDbHelper(Context context) {
        super(context, "KPNPASSLST.DB", null, 1);
    }

    /**
     * Returns the string "1" when the query finds any row, else "-1". The where text must begin
     * with a space and its own "where" keyword.
     */
    private String rowExists(SQLiteDatabase db, String table, String where) {
        String raw = "SELECT  * FROM " + table + where;
        Cursor cursor = db.rawQuery(raw, null);
        String str = "-1";
        if (cursor.getCount() > 0) {
            str = "1";
        }
        cursor.close();
        return str;
    }

    /**
     * Returns "0" when the upper-cased input contains any listed keyword or symbol as a whole
     * space-separated word, else "1"; a null input returns "1". Matching whole words keeps "ORDER"
     * from tripping "OR", while "drop it" becomes " DROP IT " and matches " DROP ".
     */
    String validateInput(String str) {
        String[] values = {"WHERE", "SELECT", "FROM", "DELETE", "DROP", "ALTER", "TABLE", "INSERT", "UPDATE", "SET", "JOIN", "OR", "||", ";"};
        Integer index;
        String ret = "1";
        if (null != str) {
            String strinput = " " + str.toUpperCase() + " "; // SPACE IN BOTH SIDE IMPORTANT

            for (String value : values) {
                String temp = " " + value + " ";
                index = strinput.indexOf(temp);
                if (index != -1) {
                    ret = "0";
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String str;

        str = "CREATE TABLE IF NOT EXISTS LOGIN_USER(USER TEXT NOT NULL PRIMARY KEY ,PASSWORD TEXT NOT NULL , EMAIL TEXT NOT NULL , SECRETQ1 TEXT  , SECRETA1 TEXT  , SECRETQ2 TEXT , SECRETA2 TEXT , PATTERN_PASSWORD TEXT  , FINGER_PASSWORD TEXT , AESKEY TEXT , AESIV TEXT , LOGIN_TYPE TEXT , DEVICE_ID TEXT , MAC_ADDRESS TEXT , CREATION_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP  )";
        db.execSQL(str);

        str = "CREATE TABLE IF NOT EXISTS LOOKUP(TYPE TEXT NOT NULL ,CODE TEXT NOT NULL , DESCRIPTION TEXT NOT NULL, LANG TEXT NOT NULL )";
        db.execSQL(str);

        // CATEGORY_ID has no AUTOINCREMENT; its ids come from categoryRows.
        str = "CREATE TABLE IF NOT EXISTS " + categoryTable + "(CATEGORY_ID INTEGER PRIMARY KEY ,CODE TEXT NOT NULL )";
        db.execSQL(str);

        str = "CREATE TABLE IF NOT EXISTS LIST(LIST_ID INTEGER PRIMARY KEY AUTOINCREMENT,CATEGORY_ID INTEGER , NAME TEXT , WEB TEXT , EMAIL TEXT , ACCOUNT TEXT , PASS TEXT , INFO_PASS TEXT , INFO TEXT , CREATION_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP  )";
        db.execSQL(str);

        str = "CREATE TABLE IF NOT EXISTS LIST_HIST(HIST_ID INTEGER PRIMARY KEY AUTOINCREMENT,LIST_ID INTEGER , CATEGORY_ID INTEGER , ACCOUNT TEXT , PASS TEXT , INFO_PASS TEXT , INFO TEXT , CREATION_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP  )";
        db.execSQL(str);

        str = "CREATE TABLE IF NOT EXISTS IMPORT_LIST(IMPORT_ID INTEGER PRIMARY KEY AUTOINCREMENT,CATEGORY_ID INTEGER , CATEGORY_NAME TEXT , NAME TEXT , WEB TEXT , EMAIL TEXT , ACCOUNT TEXT , PASS TEXT , INFO_PASS TEXT , INFO TEXT , CREATION_DATE TEXT , ERROR_FLAG TEXT , ERROR_TEXT TEXT , IMPORT_TYPE TEXT , IMPORT_FLAG TEXT ) ";
        db.execSQL(str);

        // These CREATE VIEW statements have no IF NOT EXISTS, so they fail if the view is already
        // there; onUpgrade drops the views before calling onCreate.
        str = "CREATE VIEW " + lookupView + " AS SELECT L.TYPE , L.CODE , L.DESCRIPTION , L.LANG FROM LOOKUP L  ";
        db.execSQL(str);

        str = "CREATE VIEW CATEGORY_V AS " +
                "SELECT C.CATEGORY_ID , L.DESCRIPTION , L.LANG FROM " + lookupView + " L ," + categoryTable  +" C " +
                " WHERE L.TYPE = 'CATEGORY' AND L.CODE = C.CODE";
        db.execSQL(str);

        // Inner join: an entry whose CATEGORY_ID has no category row in CATEGORY_V does not appear
        // in LIST_V.
        str = "CREATE VIEW LIST_V AS " +
                "SELECT L.LIST_ID , L.CATEGORY_ID , L.NAME , C.DESCRIPTION CATEGORY_NAME , C.LANG , L.WEB , L.EMAIL , L.ACCOUNT , L.PASS , L.INFO_PASS , L.INFO , L.CREATION_DATE FROM LIST L , CATEGORY_V C " +
                " WHERE C.CATEGORY_ID = L.CATEGORY_ID";
        db.execSQL(str);

        // The name comes from the live LIST row, so history rows whose entry was deleted drop out
        // of this view.
        str = "CREATE VIEW LIST_HIST_V AS " +
                "SELECT L.LIST_ID , L.HIST_ID , L.CATEGORY_ID , H.NAME , C.DESCRIPTION CATEGORY_NAME , C.LANG , L.ACCOUNT , L.PASS , L.INFO_PASS , L.INFO , L.CREATION_DATE FROM LIST_HIST L , CATEGORY_V C , LIST H  " +
                " WHERE C.CATEGORY_ID = L.CATEGORY_ID AND H.LIST_ID = L.LIST_ID";
        db.execSQL(str);

        String temp;

        Integer rows = categoryRows.length;
        Integer columns = categoryRows[0].length;
        // The inner loop only copies each column into the matching field; the insert happens once
        // per row after it.
        for (Integer i = 0; i < rows ; i++) {
            for (Integer j = 0; j < columns ; j++) {
                if (j == 0) {
                    categoryId = Integer.parseInt(categoryRows[i][0].trim());
                }
                if (j == 1) {
                    categoryCode = categoryRows[i][1].trim();
                }
            }
            temp = " where CATEGORY_ID = " +  categoryId;
            // Seeding only when the id is absent lets onCreate run again without duplicating
            // categories.
            if (rowExists(db, categoryTable, temp).equals("-1")) {
                ContentValues values = new ContentValues();

                values.put("CATEGORY_ID", categoryId);
                values.put("CODE", categoryCode);
                db.insert(categoryTable, null, values);
            }

        }

        rows = lookupRows.length;
        columns = lookupRows[0].length;
        for (Integer i = 0; i < rows ; i++) {
            for (Integer j = 0; j < columns ; j++) {
                if (j == 0) {
                    lookupType = lookupRows[i][0].trim();
                }
                if (j == 1) {
                    lookupCode = lookupRows[i][1].trim();
                }
                if (j == 2) {
                    description = lookupRows[i][2].trim();
                }
                if (j == 3) {
                    language = lookupRows[i][3].trim();
                }
            }
            // Presence is keyed on TYPE, CODE and LANG, so a changed description for an existing
            // key is not written.
            temp = " where TYPE = '" +  lookupType + "' AND CODE = '" + lookupCode + "' AND LANG = '" + language + "'";
            if (rowExists(db, "LOOKUP", temp).equals("-1")) {
                ContentValues values = new ContentValues();

                values.put("TYPE", lookupType);
                values.put("CODE", lookupCode);
                values.put("DESCRIPTION", description);
                values.put("LANG", language);
                db.insert("LOOKUP", null, values);
            }
        }
    }

    @Override
    @SuppressWarnings("UnusedParameters")
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }

        for (String view : views) {
            db.execSQL("DROP VIEW IF EXISTS " + view);
        }

        onCreate(db);
    }
}
