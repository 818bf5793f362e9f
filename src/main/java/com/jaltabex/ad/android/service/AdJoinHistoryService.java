/*
 * Keeps one shared instance that reads and writes the AD_JOIN_HISTORY table through
 * JaltabexAdSQLiteOpenHelper. saveAdJoinHistory first removes a pending row for the same package
 * and then inserts the new row with COMPLETE_YN "N". updateCompleted later sets that row to "Y" by
 * its rid. findByRid matches any row, while findByPackageName matches only pending ones. Each
 * lookup returns the first matching row, or null when none matches.
 */
package com.jaltabex.ad.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltabex.ad.android.database.JaltabexAdSQLiteOpenHelper;
import com.jaltabex.ad.android.entity.AdJoinHistory;

public class AdJoinHistoryService {

    /**
     * Created on the first getInstance call and reused afterwards, so the helper is built from the
     * first context passed.
     */
    private static AdJoinHistoryService instance;
    private Context context;
    private JaltabexAdSQLiteOpenHelper dbHelper;

    private final static String TABLE_NAME = "AD_JOIN_HISTORY";

    /**
     * Column projection used by both lookups; its order does not matter because each value is read
     * by column name.
     */
    private static final String[] FIELDS = {
            "RID",
            "PACKAGE_NAME",
            "USER_ID",
            "JALTABEX_USER_ID",
            "GENDER",
            "AGE",
            "IP_ADDRESS",
            "ADID",
            "GA",
            "MODEL_NAME",
            "OS_VERSION",
            "CARRIER",
            "COMPLETE_YN",
            "WIDEVINE_ID",
            "LEVEL_INFO"
    };

    private AdJoinHistoryService(Context context){
        this.context = context;
        this.dbHelper = new JaltabexAdSQLiteOpenHelper(context);
    }

    public static AdJoinHistoryService getInstance(Context context){
        if(instance == null){
            // Once the instance exists, the context passed to later calls is not used.
            instance = new AdJoinHistoryService(context);
        }
        return instance;
    }

    public void saveAdJoinHistory(AdJoinHistory adJoinHistory){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The lookup matches only rows with COMPLETE_YN 'N', so completed rows for the package
        // stay. Example: package "a" has pending row r1 and completed row r2; saving r3 deletes
        // r1, keeps r2 and inserts r3 as pending.
        AdJoinHistory oldOne = this.findByPackageName(adJoinHistory.packageName);
        if(oldOne != null){
            this.delete(oldOne);
        }
        // The flag is also overwritten on the caller's object, so after saving it reads "N"
        // whatever it held before.
        adJoinHistory.completeYn = "N";
        ContentValues values = new ContentValues();
        values.put("RID", adJoinHistory.rid);
        values.put("PACKAGE_NAME", adJoinHistory.packageName);
        values.put("USER_ID", adJoinHistory.userId);
        values.put("JALTABEX_USER_ID", adJoinHistory.jaltabexUserId);
        values.put("GENDER", adJoinHistory.gender);
        values.put("AGE", adJoinHistory.age);
        values.put("IP_ADDRESS", adJoinHistory.ipAddress);
        values.put("ADID", adJoinHistory.adid);
        values.put("GA", adJoinHistory.ga);
        values.put("MODEL_NAME", adJoinHistory.modelName);
        values.put("OS_VERSION", adJoinHistory.osVersion);
        values.put("CARRIER", adJoinHistory.carrier);
        values.put("COMPLETE_YN", adJoinHistory.completeYn);
        values.put("WIDEVINE_ID", adJoinHistory.widevineId);
        values.put("LEVEL_INFO", adJoinHistory.levelInfo);

        db.insert(TABLE_NAME, null, values);

    }


    public AdJoinHistory findByRid(String rid){

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] args = { rid };
        String sql = "RID = ?";
        // The rid is bound as an argument rather than concatenated into the selection.
        Cursor cursor = db.query(TABLE_NAME, FIELDS, sql, args, null, null, null);

        // With no match, the cursor is closed and null is returned; with several matches, only the
        // first is read below.
        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        AdJoinHistory adJoinHistory = new AdJoinHistory();
        // The cursor starts before the first row, so this single move lands on the first match.
        cursor.moveToNext();
        adJoinHistory.rid             = cursor.getString(cursor.getColumnIndexOrThrow("RID"));
        adJoinHistory.packageName     = cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_NAME"));
        adJoinHistory.userId          = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
        adJoinHistory.jaltabexUserId    = cursor.getString(cursor.getColumnIndexOrThrow("JALTABEX_USER_ID"));
        adJoinHistory.gender          = cursor.getString(cursor.getColumnIndexOrThrow("GENDER"));
        adJoinHistory.age             = cursor.getString(cursor.getColumnIndexOrThrow("AGE"));
        adJoinHistory.ipAddress       = cursor.getString(cursor.getColumnIndexOrThrow("IP_ADDRESS"));
        adJoinHistory.adid            = cursor.getString(cursor.getColumnIndexOrThrow("ADID"));
        adJoinHistory.ga              = cursor.getString(cursor.getColumnIndexOrThrow("GA"));
        adJoinHistory.modelName       = cursor.getString(cursor.getColumnIndexOrThrow("MODEL_NAME"));
        adJoinHistory.osVersion       = cursor.getString(cursor.getColumnIndexOrThrow("OS_VERSION"));
        adJoinHistory.carrier         = cursor.getString(cursor.getColumnIndexOrThrow("CARRIER"));
        adJoinHistory.completeYn      = cursor.getString(cursor.getColumnIndexOrThrow("COMPLETE_YN"));
        adJoinHistory.widevineId      = cursor.getString(cursor.getColumnIndexOrThrow("WIDEVINE_ID"));
        adJoinHistory.levelInfo       = cursor.getString(cursor.getColumnIndexOrThrow("LEVEL_INFO"));
        cursor.close();

        return adJoinHistory;
    }

    public AdJoinHistory findByPackageName(String packageName){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] args = { packageName };
        // The literal 'N' matches the value saveAdJoinHistory writes, so this finds only entries
        // not yet marked complete.
        String sql = "PACKAGE_NAME = ? AND COMPLETE_YN = 'N'";
        Cursor cursor = db.query(TABLE_NAME, FIELDS, sql, args, null, null, null);

        if(cursor.getCount() == 0){
            cursor.close();
            return null;
        }

        AdJoinHistory adJoinHistory = new AdJoinHistory();
        cursor.moveToNext();
        adJoinHistory.rid             = cursor.getString(cursor.getColumnIndexOrThrow("RID"));
        adJoinHistory.packageName     = cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_NAME"));
        adJoinHistory.userId          = cursor.getString(cursor.getColumnIndexOrThrow("USER_ID"));
        adJoinHistory.jaltabexUserId    = cursor.getString(cursor.getColumnIndexOrThrow("JALTABEX_USER_ID"));
        adJoinHistory.gender          = cursor.getString(cursor.getColumnIndexOrThrow("GENDER"));
        adJoinHistory.age             = cursor.getString(cursor.getColumnIndexOrThrow("AGE"));
        adJoinHistory.ipAddress       = cursor.getString(cursor.getColumnIndexOrThrow("IP_ADDRESS"));
        adJoinHistory.adid            = cursor.getString(cursor.getColumnIndexOrThrow("ADID"));
        adJoinHistory.ga              = cursor.getString(cursor.getColumnIndexOrThrow("GA"));
        adJoinHistory.modelName       = cursor.getString(cursor.getColumnIndexOrThrow("MODEL_NAME"));
        adJoinHistory.osVersion       = cursor.getString(cursor.getColumnIndexOrThrow("OS_VERSION"));
        adJoinHistory.carrier         = cursor.getString(cursor.getColumnIndexOrThrow("CARRIER"));
        adJoinHistory.completeYn      = cursor.getString(cursor.getColumnIndexOrThrow("COMPLETE_YN"));
        adJoinHistory.widevineId      = cursor.getString(cursor.getColumnIndexOrThrow("WIDEVINE_ID"));
        adJoinHistory.levelInfo       = cursor.getString(cursor.getColumnIndexOrThrow("LEVEL_INFO"));
        cursor.close();

        return adJoinHistory;
    }

    /**
     * Every row with this rid gets "Y"; an unknown rid updates nothing and raises no error.
     */
    public void updateCompleted(String rid){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("COMPLETE_YN", "Y");

        String sql = "RID = ?";
        String[] args = {rid};

        db.update(TABLE_NAME, values, sql, args);
    }


    /**
     * Only the rid of the passed object is used, so every row sharing that rid is removed whatever
     * its other fields hold.
     */
    public void delete(AdJoinHistory adJoinHistory){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selection = "RID = ?";
        String[] selectionArgs = {adJoinHistory.rid};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

}
