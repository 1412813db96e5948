/*
 * Exists so Android creates this provider at app start and runs its onCreate, which calls
 * Peer5Sdk.initialize with the provider's context; the data methods serve nothing.
 */
package com.fendavia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Content provider whose only job is to initialize the Peer5Sdk when it is created.
 */

public class Peer5Provider extends ContentProvider {

  @Override
  public boolean onCreate() {
    // Android calls a provider's onCreate on the main thread before Application.onCreate, so the
    // WebView that initialize builds is created on the main thread.
    Peer5Sdk.initialize(getContext());
    return false;
  }

  /**
   * Every query, getType, insert, update and delete does nothing and returns null or 0.
   */
  @Nullable
  @Override
  public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
    return null;
  }

  @Nullable
  @Override
  public String getType(@NonNull Uri uri) {
    return null;
  }

  @Nullable
  @Override
  public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
    return null;
  }

  @Override
  public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
    return 0;
  }
}
