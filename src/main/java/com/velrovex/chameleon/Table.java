/*
 * Holds one reference to a native message table: the segments and fields of one message, which
 * the engine fills and reads through the handle (Engine.parse, generate and
 * createEmptyMessageTable). The constructor adds a reference, which release gives back once before
 * it zeroes the handle.
 */
package com.velrovex.chameleon;

/**
 *    A message table, filled and read by the engine.
 */
public class Table
{
    /**
     * Native handle, 0 after release; no method other than release tests it.
     */
    private long TableHandle;

    /**
     *    Creates a new, empty table.
     */
    public Table() throws ChameleonException
    {
        TableHandle = CHMtableCreate();
        // Increment the reference count
        CHMtableAddRef(TableHandle);
    }

    /**
     *    Releases the native table handle.
     */
    public void release() throws ChameleonException
    {
        // The zero test and the reset below keep a second call, such as the one from finalize,
        // from releasing the handle twice.
        if ( 0 != TableHandle )
        {
            CHMtableRelease(TableHandle);
            TableHandle = 0;
        }
    }

    /**
     *    Makes sure the handle gets released.
     */
    protected void finalize() throws ChameleonException
    {
        release();
    }

    /**
     *    The native handle, passed to the engine's native calls.
     */
    public long handle()
    {
        return TableHandle;
    }

    private native long CHMtableCreate() throws ChameleonException;

    private native void CHMtableAddRef(long table) throws ChameleonException;

    private native void CHMtableRelease(long table) throws ChameleonException;

    static
    {
        System.loadLibrary("chm_java");
    }
}
