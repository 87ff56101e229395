/*
 * Binds the generic AudioScreenTest to Audio301846 with its activity title and its track title and
 * description arrays.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

public class Audio301846Test extends AudioScreenTest<Audio301846> {
    public Audio301846Test() {
        super(Audio301846.class, R.string.Audio301846_activity_title,
                R.array.Audio301846_track_titles, R.array.Audio301846_track_descriptions);
    }
}
