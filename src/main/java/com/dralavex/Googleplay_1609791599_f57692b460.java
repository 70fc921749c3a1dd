/*
 * Opens a store page for the link held in this class's sublink string resource. It picks the
 * Amazon app store, an alternate store, or Google Play depending on the device, and records a
 * "Market" analytics event for each link it opens.
 */
package com.dralavex;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1609791599_f57692b460 {
    public Googleplay_1609791599_f57692b460() {
    }

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Googleplay_1609791599_f57692b460_sublink);
        if(MarketLinkHelper.isAmazonDevice()){
            String appId = MarketLinkHelper.extractAppId(sublink);
            // When no app id can be extracted, the user sees a toast and no analytics event is
            // recorded.
            if (appId.length() > 0){
                String uri = "amzn://apps/" + appId;
                String fallbackUri = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketLinkHelper.openMarketLink(context, uri, fallbackUri);
                AnalyticsTracker.trackEvent("Market", uri, null);
            }else{
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }else if(MarketLinkHelper.hasAlternateStore()){
            String alternateStoreLink = MarketLinkHelper.resolveAlternateLink(context, sublink);
            // An unresolved alternate link leads to no navigation, no toast and no event.
            if (alternateStoreLink != null && !alternateStoreLink.equals("")) {
                MarketLinkHelper.openMarketLink(context, alternateStoreLink, alternateStoreLink);
                AnalyticsTracker.trackEvent("Market", alternateStoreLink, null);
            }
        }else {
            String uri = "market://" + sublink;
            String fallbackUri;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                fallbackUri = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                fallbackUri = "https://play.google.com/store/apps/" + sublink;
            } else {
                fallbackUri = "http://play.google.com/store/" + sublink;
            }

            MarketLinkHelper.openMarketLink(context, uri, fallbackUri);
            AnalyticsTracker.trackEvent("Market", uri, null);
        }
    }

}
