package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.content.Context;
import android.widget.Toast;

/** Opens this item's market link in the store that fits the build. */
public class Market243420 {
    public void runIntent(final Context context) {
        final String subLink = context.getApplicationContext().getResources().getString(R.string.Market243420_sublink);

        if (PackageHelper.isAmazonBuild()) {
            final String asin = PackageHelper.getAmazonPath(subLink);
            // An empty ASIN from getAmazonPath shows a short toast instead of opening anything.
            if (asin.length() > 0) {
                PackageHelper.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (PackageHelper.isOtherMarket()) {
            final String fdroidUri = PackageHelper.getOtherMarketLink(context, subLink);
            // A null or empty link opens nothing and shows no message.
            if (fdroidUri != null && !fdroidUri.equals(""))
                PackageHelper.openMarketLink(context, fdroidUri, fdroidUri);
        }
        else {
            PackageHelper.openMarketLink(context, "market://" + subLink,
                    subLink.startsWith("details?") || subLink.startsWith("developer?")
                            ? "http://play.google.com/store/apps/" + (subLink) // details?id=
                            : subLink.startsWith("dev?") ? "https://play.google.com/store/apps/" + subLink // dev?id=
                            : "http://play.google.com/store/" + (subLink));
        }
    }
}
