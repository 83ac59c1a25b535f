/*
 * Closes a LoadOutputsThread's loading dialog; that thread posts it from a finally block, so it
 * also runs after a failed load.
 */
package com.velvoza.mobile.ux;

class DismissProgressRunnable implements Runnable
{
    final LoadOutputsThread loadThread;

    DismissProgressRunnable(final LoadOutputsThread _loadThread)
    {
        loadThread = _loadThread;
    } // end DismissProgressRunnable()

    @Override
    public void run()
    {
        loadThread.progressDialog.dismiss();
    } // end run()
}
