/*
 * Abstract content provider base that keeps one Boolean for each calling thread.
 */
package com.mivorio.dev241078.app883936;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
