/*
 * Binds the generic AudioScreenTest to Audio301836 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301836Test extends AudioScreenTest<Audio301836> {
    public Audio301836Test() {
        super(Audio301836.class, R.string.Audio301836_activity_title,
                R.array.Audio301836_track_titles, R.array.Audio301836_track_descriptions);
    }
}
