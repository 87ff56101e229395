/*
 * Binds the generic AudioScreenTest to Audio301837 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301837Test extends AudioScreenTest<Audio301837> {
    public Audio301837Test() {
        super(Audio301837.class, R.string.Audio301837_activity_title,
                R.array.Audio301837_track_titles, R.array.Audio301837_track_descriptions);
    }
}
