package com.jaltabex.ad.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @brief   윈조이 광고 관련 필요한 데이터를 DB에서 관리하기 위한 SQLiteOpenHelper를 상속받는 클래스
 */
public class JaltabexAdSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME       = "JALTABEX_AD.db";      // 기본 Database 명
    private static final int DATABASE_VERSION       = 2;                    // Database Version



    /* 윈조이 광고 시 필요한 테이블 쿼리문 */
    private static String CREATE_AD_JOIN_HISTORY    =
            "CREATE TABLE AD_JOIN_HISTORY (" +
                    "RID             TEXT PRIMARY KEY, " +
                    "PACKAGE_NAME    TEXT, " +
                    "USER_ID         TEXT, " +
                    "JALTABEX_USER_ID  TEXT, " +
                    "GENDER          TEXT, " +
                    "AGE             TEXT, " +
                    "IP_ADDRESS      TEXT, " +
                    "ADID            TEXT, " +
                    "GA              TEXT, " +
                    "MODEL_NAME      TEXT, " +
                    "OS_VERSION      TEXT, " +
                    "CARRIER         TEXT, " +
                    "COMPLETE_YN     TEXT, " +
                    "WIDEVINE_ID     TEXT, " +
                    "LEVEL_INFO      TEXT" +
                    ")";





    /**
     * @brief   생성자
     * @detail  JaltabexAdSQLiteOpenHelper 를 최초 생성합니다.
     *
     * @param context   컨텍스트
     */
    public JaltabexAdSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        /* 테이블 생성 */
        db.execSQL(CREATE_AD_JOIN_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* 테이블 업데이트 */

        /* 기존 테이블 삭제 */
        db.execSQL("DROP TABLE IF EXISTS AD_JOIN_HISTORY");

         /* 새로운 테이블 생성 */
        db.execSQL(CREATE_AD_JOIN_HISTORY);
    }
}
