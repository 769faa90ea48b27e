/*
 * Sends reporting broadcasts for scrape results, ad impressions, page impressions and waterfall
 * logs. Each static method builds a fresh Intent with a fixed action string and copies its
 * arguments into extras under fixed keys. It then sends the Intent through the context it was
 * given. Every method except the scrape one also logs what it sends. The class keeps no state, so
 * the methods can be called in any order and from any caller holding a suitable context.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.service.DataUtilityService;
import com.calldorado.android.ui.CallerIdActivity;

import java.util.ArrayList;

public class BroadcastSender {

    private  static final String logTag = "UUZ";

    /**
     * Receivers of the scrap action must read these same key names. The error list goes in as a
     * string array list, so its elements are expected to be strings. The three times are stored as
     * longs.
     */
    public static void broadcastScrapResult(DataUtilityService context, ArrayList error, long scraptime, long sourcetime, long completetime){
        Intent intent = new Intent();
        intent.setAction("com.cdo.rapporting.scrap");

        intent.putStringArrayListExtra("error", error);
        intent.putExtra("sourcetime", sourcetime);
        intent.putExtra("scraptime", scraptime);
        intent.putExtra("completetime", completetime);

        context.sendBroadcast(intent);
    }

    /**
     * Reads the fill flag and provider from the result set twice, once for the extras and once for
     * the log. A null result set or profile model throws before anything is sent.
     */
    public static void broadcastAdImpression(CallerIdActivity context, AdResultSet adResultSet, boolean reborn){

        Intent intent = new Intent();
        intent.setAction("com.cdo.ad.impression");
        intent.putExtra("fill", adResultSet.isFill());
        intent.putExtra("provider", adResultSet.getProfileModel().getProvider());
        intent.putExtra("reborn", reborn);

        AppLogger.info(logTag, "broadCastAdFill fill=" + adResultSet.isFill() + ", provider=" + adResultSet.getProfileModel().getProvider() + ", reborn=" + reborn);

        context.sendBroadcast(intent);


    }

    /**
     * Carries no extras, so receivers only learn that a page impression happened.
     */
    public static void broadcastPageImpression(CallerIdActivity context){

        Intent intent = new Intent();
        intent.setAction("com.cdo.page.impression");

        AppLogger.info(logTag, "broadcastPageImpression");

        context.sendBroadcast(intent);


    }

    /**
     * The time travels as a string, so receivers get it exactly as the caller formatted it.
     */
    public static void broadcastAdImpressionTime(CallerIdActivity context, String time){

        Intent intent = new Intent();
        intent.setAction("com.cdo.ad.impression_time");
        intent.putExtra("time", time);

        AppLogger.info(logTag, "broadCastAdImpressionTime time=" + time);

        context.sendBroadcast(intent);
    }

    /**
     * Uses the same three extras as the next method and differs only in its action, so receivers
     * can tell the two waterfall log kinds apart by action alone.
     */
    public static void broadcastWaterfallDfpLog(Context context, String classTag, String methodTag, String message){
        Intent intent = new Intent();
        intent.setAction("com.cdo.rapporting.waterfall_dfp_logs");
        intent.putExtra("classTag", classTag);
        intent.putExtra("methodTag", methodTag);
        intent.putExtra("message", message);

        AppLogger.info(logTag, "broadCastWaterfallChainStatus classTag=" + classTag + ", methodTag=" + methodTag + ", message=" + message);

        context.sendBroadcast(intent);
    }


    public static void broadcastWaterfallFacebookLog(Context context, String classTag, String methodTag, String message){
        Intent intent = new Intent();
        intent.setAction("com.cdo.rapporting.waterfall_facebook_logs");
        intent.putExtra("classTag", classTag);
        intent.putExtra("methodTag", methodTag);
        intent.putExtra("message", message);

        AppLogger.info(logTag, "broadCastWaterfallChainStatus classTag=" + classTag + ", methodTag=" + methodTag + ", message=" + message);

        context.sendBroadcast(intent);
    }

    /**
     * Stores the text under the key exception instead of message. Its log line still starts with
     * the same prefix as the two log broadcasts above.
     */
    public static void broadcastWaterfallException(Context context, String classTag, String methodTag, String exception){
        Intent intent = new Intent();
        intent.setAction("com.cdo.rapporting.waterfall_exceptions");
        intent.putExtra("classTag", classTag);
        intent.putExtra("methodTag", methodTag);
        intent.putExtra("exception", exception);

        AppLogger.info(logTag, "broadCastWaterfallChainStatus classTag=" + classTag + ", methodTag=" + methodTag + ", exception=" + exception);

        context.sendBroadcast(intent);
    }


}
