/*
 * Callback through which StalkerThread reports, from its own thread, that connecting ended.
 */
package com.cyritor.nuvitv;

public interface StalkerThreadListener {
    void setConnecting(boolean connecting);
}
