/*
 * Binds the generic AudioScreenTest to Audio301833 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301833Test extends AudioScreenTest<Audio301833> {
    public Audio301833Test() {
        super(Audio301833.class, R.string.Audio301833_activity_title,
                R.array.Audio301833_track_titles, R.array.Audio301833_track_descriptions);
    }
}
