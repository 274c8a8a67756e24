package com.evtevex.zxing;

import android.content.Context;

/**
 * Starts the external code scanner; skipSymbologies leaves the code formats unrestricted.
 */
public interface ZxingScanner {

    void startZxingScanner(Context context, boolean skipSymbologies);
}
