/*
 * Binds the generic AudioScreenTest to Audio301831 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301831Test extends AudioScreenTest<Audio301831> {
    public Audio301831Test() {
        super(Audio301831.class, R.string.Audio301831_activity_title,
                R.array.Audio301831_track_titles, R.array.Audio301831_track_descriptions);
    }
}
