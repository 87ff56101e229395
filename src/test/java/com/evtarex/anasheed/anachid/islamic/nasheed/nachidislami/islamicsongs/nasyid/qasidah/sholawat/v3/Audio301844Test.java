/*
 * Binds the generic AudioScreenTest to Audio301844 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301844Test extends AudioScreenTest<Audio301844> {
    public Audio301844Test() {
        super(Audio301844.class, R.string.Audio301844_activity_title,
                R.array.Audio301844_track_titles, R.array.Audio301844_track_descriptions);
    }
}
