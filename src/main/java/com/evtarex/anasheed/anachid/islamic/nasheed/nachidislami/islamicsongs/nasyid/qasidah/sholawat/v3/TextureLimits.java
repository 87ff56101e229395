package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

/** The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it (0 = not read yet). */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
