/*
 * Stores and reads password list entries, their history rows and category names in the app's
 * SQLite database. open() must be called first: it builds a PassDbHelper and keeps a writable
 * database, which every other method uses, and close() releases both. Writes go to the LIST and
 * LIST_HIST tables with trimmed text values. Name and category lookups read the LIST_V and
 * CATEGORY_V views, filtered by a language code so each category shows its description in that
 * language. Lookups report no match or a failure as -1 rather than throwing.
 */
package com.briberel.kpnpass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class ListDao {
    private PassDbHelper helper;
    private SQLiteDatabase database;
    /**
     * Holds null; comparing name against it with == or != acts as a plain null check.
     */
    private String nullText = null;
    private Context context;

    // constructor with parameters
    ListDao(Context context) {
        this.context = context;
    }

    /**
     * Returns the number of LIST rows removed, 0 when no row has that id; rows in LIST_HIST for
     * the same id are left in place.
     */
    int deleteList(Integer id) {
        return database.delete("LIST", "LIST_ID = " + id, null);
    }

    /**
     * Overwrites every editable column of the row with listId and returns the count of rows
     * changed. Each string argument must be non-null, since trim() is called on every one.
     */
    int updateList(Integer listId, Integer categoryId, String name, String web, String email, String account, String pass, String infoPass, String info, String creationDate) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY_ID", categoryId);
        values.put("NAME", name.trim());
        values.put("WEB", web.trim());
        values.put("EMAIL", email.trim());
        values.put("ACCOUNT", account.trim());
        values.put("PASS", pass.trim());
        values.put("INFO_PASS", infoPass.trim());
        values.put("INFO", info.trim());
        values.put("CREATION_DATE", creationDate.trim());
        String where = "LIST_ID = " + listId;
        return database.update("LIST", values, where, null);
    }

    /**
     * Returns 1 when a LIST row other than listId already has exactly the trimmed name, else -1. A
     * listId of 0 or below excludes no row, which suits a new entry. For example, listId 5 and
     * name "Bank" builds " where 1 = 1  and LIST_ID <> 5 and NAME = ?" with the single arg "Bank".
     * With a null name only the id filter applies, so any other row counts as a match.
     */
    int nameExists(Integer listId, String name) {
        String str = " where 1 = 1 ";
        if (listId > 0) {
            str = " where 1 = 1 " + " and LIST_ID <> " + listId;
        }
        String[] columns = {"LIST_ID"};
        String[] args = null;
        if (name != nullText) {
            str += " and NAME = ?";
            args = new String[]{name.trim()};
        } else {
            str += " ";
        }
        String raw = "SELECT " + columns[0] + " FROM " + "LIST" + str;
        Cursor cursor = database.rawQuery(raw, args);
        try {
            if (cursor.moveToFirst()) {
                return 1;
            }
        } catch (Exception e) {
            return -1;
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * A null or blank name returns the first list in the language. Returns -1 when nothing
     * matches or the id cannot be parsed.
     */
    int getListId(String lang, String name) {
        int res = -1;
        String[] columns = {"LIST_ID"};
        String str = " where LANG = ?";
        String[] args;
        if (name == nullText || name.trim().length() == 0) {
            str += " ";
            args = new String[]{lang.trim()};
        } else {
            str += " and NAME = ?";
            args = new String[]{lang.trim(), name.trim()};
        }
        // LIST_V carries one row per entry per language, so the LANG filter keeps one copy of each
        // entry; only the first row's id is read.
        String raw = "SELECT " + columns[0] + " FROM " + "LIST_V" + str;
        Cursor cursor = database.rawQuery(raw, args);
        try {
            if (cursor.moveToFirst()) {
                res = Integer.parseInt(cursor.getString(0));
            }
        } catch (Exception e) {
            return -1;
        } finally {
            cursor.close();
        }
        return res;
    }

    /**
     * Stores a snapshot of an entry's account and password fields under its listId and returns the
     * new HIST_ID, or -1 on failure as SQLiteDatabase.insert reports. NAME, WEB and EMAIL are not
     * copied; LIST_HIST_V takes the name from the current LIST row.
     */
    long insertHistory(Integer listId, Integer categoryId, String account, String pass, String infopass, String info, String creationDate) {
        ContentValues values = new ContentValues();
        values.put("LIST_ID", listId);
        values.put("CATEGORY_ID", categoryId);
        values.put("ACCOUNT", account.trim());
        values.put("PASS", pass.trim());
        values.put("INFO_PASS", infopass.trim());
        values.put("INFO", info.trim());
        values.put("CREATION_DATE", creationDate);
        return database.insert("LIST_HIST", null, values);
    }

    /**
     * Returns the new LIST_ID assigned by AUTOINCREMENT, or -1 when the insert fails.
     */
    long insertList(Integer categoryId, String name, String web, String email, String account, String pass, String infoPass, String info, String creationDate) {
        ContentValues values = new ContentValues();
        values.put("CATEGORY_ID", categoryId);
        values.put("NAME", name.trim());
        values.put("WEB", web.trim());
        values.put("EMAIL", email.trim());
        values.put("ACCOUNT", account.trim());
        values.put("PASS", pass.trim());
        values.put("INFO_PASS", infoPass.trim());
        values.put("INFO", info.trim());
        values.put("CREATION_DATE", creationDate);
        return database.insert("LIST", null, values);
    }

    /**
     * The first getWritableDatabase call on a new device runs PassDbHelper.onCreate, which builds
     * and seeds the schema. Returns this so a call can be chained onto the constructor.
     */
    public ListDao open() {

        helper = new PassDbHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Includes the ALL category, unlike getCategoryNamesExceptAll.
     */
    List<String> getCategoryNames(String lang) {
        String temp = " where LANG = ?";
        List<String> categories = new ArrayList<>();
        String raw = "SELECT DESCRIPTION FROM " + "CATEGORY_V"  + temp;
        Cursor cursor = database.rawQuery(raw, new String[]{lang.trim()});
        if (cursor.moveToFirst()) {
            do {
                categories.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }

    /**
     * Filters are appended in the same order as their bound args: the optional NAME substring
     * first, then LANG. The category id is added as a literal so it does not shift those
     * positions, and category 1 skips that filter. For example, name "ma", lang "EN" and
     * categoryId 4 give args ["%ma%", "EN"] plus "and CATEGORY_ID = 4". The NAME pattern uses the
     * untrimmed name.
     */
    List<String> getListNames(String lang, int categoryId, String name) {
        String str = " where 1 = 1 ";
        List<String> argList = new ArrayList<>();
        if (name != nullText && name.trim().length() != 0) {
            str += " and NAME like ?";
            argList.add("%" + name + "%");
        } else {
            str += " and 1 = 1 ";
        }
        str += " and LANG = ?";
        argList.add(lang.trim());
        String[] args = argList.toArray(new String[0]);
        if (categoryId != 1) {
            str += " and CATEGORY_ID = " + categoryId;
        }
        str += " order by NAME";
        List<String> lists = new ArrayList<>();
        String raw = "SELECT NAME FROM " + "LIST_V" + str;
        Cursor cursor = database.rawQuery(raw, args);
        if (cursor.moveToFirst()) {
            do {
                lists.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lists;
    }

    /**
     * Maps a category description in the given language back to its id. Returns -1 when nothing
     * matches or the id cannot be parsed.
     */
    int getCategoryId(String lang, String type) {
        int id = -1;
        String temp = " where LANG = ?";
        temp += " and DESCRIPTION = ?";
        String raw = "SELECT CATEGORY_ID FROM " + "CATEGORY_V"+ temp;
        Cursor cursor = database.rawQuery(raw, new String[]{lang.trim(), type.trim()});
        try {
            if (cursor.moveToFirst()) {
                id = Integer.parseInt(cursor.getString(0));
            }
        } catch (Exception e) {
            return id;
        } finally {
            cursor.close();
        }
        return id;
    }

    /**
     * Id 1 is the ALL category in the seeded data, so this returns only categories an entry can be
     * filed under.
     */
    List<String> getCategoryNamesExceptAll(String lang) {
        String temp = " where LANG = ?";
        temp += " and CATEGORY_ID <> 1 ";
        String raw = "SELECT DESCRIPTION FROM " + "CATEGORY_V" + temp;
        Cursor cursor = database.rawQuery(raw, new String[]{lang.trim()});
        List<String> categories = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                categories.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }

    void close() {
        helper.close();
        database.close();
    }

    /**
     * Counts rows by stepping the cursor through them. Returns 0 for a language with no entries
     * and -1 if reading fails.
     */
    int countLists(String lang) {
        String str = " where LANG = ?";
        int result = 0;
        String raw = "SELECT LIST_ID FROM " + "LIST_V" + str;
        Cursor cursor = database.rawQuery(raw, new String[]{lang.trim()});
        try {
            if (cursor.moveToFirst()) {
                do {
                    result++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            result = -1;
        } finally {
            cursor.close();
        }
        return result;

    }
}
