/*
 * Abstract ContentProvider base that holds only a per-thread Boolean flag.
 */
package com.mivorio.dev241078.app226377;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
