/*
 * Stand-in for GaragumChat's user provider (content://com.garagumgames.garagummobile.user), the
 * sign-in service that GaragumChat.read asks with call("getUser"): it answers the status
 * ("logged_in", "not_logged_in", "open_app", ...), user_id and username that a run or test set
 * through GaragumChatApp. Other calls get nothing.
 */
package com.garagumgames.garagummobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class UserProvider extends ContentProvider {
    static volatile String status;
    static volatile String userId;
    static volatile String username;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getUser".equals(method)) return null;
        Bundle user = new Bundle();
        user.putString("status", status);
        user.putString("user_id", userId);
        user.putString("username", username);
        return user;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
