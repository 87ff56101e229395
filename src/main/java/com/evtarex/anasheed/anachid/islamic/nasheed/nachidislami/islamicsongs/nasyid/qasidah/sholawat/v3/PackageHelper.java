package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store links: which store fits this build, and opening a link in it. */
public class PackageHelper {
    /** The stores a build can be made for. */
    public enum Market { PLAY, AMAZON, OTHER }

    /** The store this build is made for. */
    static Market market = Market.PLAY;

    private static final String DETAILS = "details?id=";

    public static boolean isAmazonBuild() {
        return market == Market.AMAZON;
    }

    public static boolean isOtherMarket() {
        return market == Market.OTHER;
    }

    /** The Amazon path for a Play sublink, or "" when the link has no Amazon form. */
    public static String getAmazonPath(String subLink) {
        return subLink.startsWith(DETAILS) ? "android?p=" + subLink.substring(DETAILS.length()) : "";
    }

    /** The other store's link for a Play sublink, or null when the link has no such form. */
    public static String getOtherMarketLink(Context context, String subLink) {
        return subLink.startsWith(DETAILS) ? "https://f-droid.org/packages/" + subLink.substring(DETAILS.length()) : null;
    }

    /** Views the market link, or the web link where no app takes the market one. */
    public static void openMarketLink(Context context, String marketUri, String webUri) {
        try {
            context.startActivity(viewIntent(context, marketUri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, webUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
