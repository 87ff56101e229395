/*
 * Binds the generic AudioScreenTest to Audio301842 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301842Test extends AudioScreenTest<Audio301842> {
    public Audio301842Test() {
        super(Audio301842.class, R.string.Audio301842_activity_title,
                R.array.Audio301842_track_titles, R.array.Audio301842_track_descriptions);
    }
}
