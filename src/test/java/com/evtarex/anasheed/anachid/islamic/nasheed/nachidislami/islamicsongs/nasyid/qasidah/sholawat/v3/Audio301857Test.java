/*
 * Binds the generic AudioScreenJobs base to the Audio301857 screen and its activity title string.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301857Test extends AudioScreenJobs<Audio301857> {
    public Audio301857Test() {
        super(Audio301857.class, R.string.Audio301857_activity_title);
    }
}
