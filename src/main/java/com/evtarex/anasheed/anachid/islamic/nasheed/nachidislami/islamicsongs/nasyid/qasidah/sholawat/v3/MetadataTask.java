package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to its listener on the UI thread. A
 * screen keeps the running task and cancels it when the dialog waiting for it goes away; a
 * cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
