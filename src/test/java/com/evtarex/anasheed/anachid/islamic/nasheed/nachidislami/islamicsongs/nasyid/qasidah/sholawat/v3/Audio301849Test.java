/*
 * Binds the generic AudioScreenJobs base to the Audio301849 screen and its activity title string.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301849Test extends AudioScreenJobs<Audio301849> {
    public Audio301849Test() {
        super(Audio301849.class, R.string.Audio301849_activity_title);
    }
}
