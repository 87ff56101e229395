package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** How the audio screens play their tracks. */
public enum PlayerType {
    /** Tracks play through AudioService, straight from the assets or the network. */
    STREAM
}
