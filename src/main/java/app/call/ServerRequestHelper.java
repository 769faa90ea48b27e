/*
 * Static helpers for server requests. One checks connectivity, accepting any connected Wi-Fi or
 * mobile network. The other builds the semicolon-separated key=value parameter string for a
 * request. That string draws on client config, the current network's country, the SDK version and
 * the advertising id. Neither helper keeps state.
 */
package app.call;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.calldorado.analytics.CalldoradoStatsCommunicationService;
import com.calldorado.android.ClientConfig;

import java.util.Locale;

public class ServerRequestHelper {
    private static final String logTag = "UUX";

    /**
     * Scans every network the manager reports and returns true if any entry whose type name is
     * WIFI or MOBILE, ignoring case, is connected. Other network types are not counted.
     */
    public static boolean isNetworkConnected(CalldoradoStatsCommunicationService s) {

        ConnectivityManager cm = (ConnectivityManager)
                s.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        boolean isWifi = false;
        boolean isMobile = false;

        for(NetworkInfo networkInfo: networkInfos){

            if(networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()){
                    isWifi = true;
                }
            }

            if(networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) if(networkInfo.isConnected()){
                isMobile = true;
            }
        }

        return isWifi || isMobile;
    }


    /**
     * Returns the lower-cased ISO country of the current network. It returns an empty string when
     * the manager is null or any exception is thrown. Locale.ENGLISH keeps the lower-casing
     * independent of the device locale.
     */
    private static String getNetworkCountry(Context context) {
        String networkCountry = "";

        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if(tm != null){
                networkCountry = tm.getNetworkCountryIso().toLowerCase(Locale.ENGLISH);
            }


        }
        catch (Exception e) {

        }
        return networkCountry;
    }

    public static String buildRequestParams(Context context, String caller, long timestamp, String adunitid) {

        AppLogger.debug(logTag, " Timestamp added before server transmit: " + timestamp);

        ConfigHolder configHolder = ConfigHolder.getInstance(context.getApplicationContext());
        ClientConfig clientConfig = ConfigHolder.getInstance(context.getApplicationContext()).getClientConfig();

        String package_extra = clientConfig.O();

        String country = getNetworkCountry(context.getApplicationContext());

        String sdkVersion = configHolder.getSdkVersion();
        String clId = clientConfig.w();

        // Values are inserted as-is with no escaping, and a null value appears as the text null.
        // Every field, the last included, ends with a semicolon, for example
        // package=p;event=e;...;adid=x;.
        String postStringParam = "package=" + package_extra + ";"
                + "event=" + caller + ";"
                + "country=" + country + ";"
                + "version=" + sdkVersion + ";"
                + "time=" + timestamp + ";"
                + "adunitid=" + adunitid + ";"
                + "apid=" + clientConfig.H() + ";"
                + "clid=" + clId + ";"
                + "adid=" + configHolder.getAdvertisingId(context) + ";"
                ;
        return postStringParam;
    }
}
