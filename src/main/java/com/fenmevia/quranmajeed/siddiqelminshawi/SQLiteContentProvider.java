/*
 * Abstract ContentProvider base holding one per-thread Boolean in a ThreadLocal.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
