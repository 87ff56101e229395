/*
 * Binds the generic AudioScreenJobs base to the Audio301838 screen and its activity title string.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301838Test extends AudioScreenJobs<Audio301838> {
    public Audio301838Test() {
        super(Audio301838.class, R.string.Audio301838_activity_title);
    }
}
