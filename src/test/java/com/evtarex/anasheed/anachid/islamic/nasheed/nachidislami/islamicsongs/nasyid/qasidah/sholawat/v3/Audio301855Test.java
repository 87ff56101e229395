/*
 * Binds the generic AudioScreenTest to Audio301855 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301855Test extends AudioScreenTest<Audio301855> {
    public Audio301855Test() {
        super(Audio301855.class, R.string.Audio301855_activity_title,
                R.array.Audio301855_track_titles, R.array.Audio301855_track_descriptions);
    }
}
