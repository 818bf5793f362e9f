package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase's start-up provider (declared in the manifest, as Firebase's library
 * declares it): it initializes the default FirebaseApp when the app starts. It serves no data.
 */
public class FirebaseInitProvider extends ContentProvider {
    @Override public boolean onCreate() { FirebaseApp.initializeApp(getContext()); return false; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
