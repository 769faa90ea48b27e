/*
 * Handles a custom pacemaker broadcast that carries an encrypted payload from another app
 * instance. It ignores the broadcast when the sender id equals this client's own id. Otherwise it
 * refreshes the sender's record timestamp in the stored id store and decrypts the byte-array
 * payload with the key carried in the intent. It parses the result as JSON and merges in the ad
 * response and id store it contains, each only when newer than the local copy. decryptString
 * builds the cipher name strings from the static byte table, and applyServerResponse performs the
 * ad-response merge.
 */
package app.call;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.ClientConfig;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PacemakerReceiver extends BaseCallReceiver {
    private static final String logTag = "UUc";

    public PacemakerReceiver(Context context) {
        super(context);
    }

    @Override
    public void handleIntent(Intent intent) {

        if (intent.getAction().equals("com.calldorado.android.intent.PACEMAKER") && enabled){

            AppLogger.debug(logTag, " processing intent ...");
            currentIntent = intent;


            String rawJsonStr = null;
            // getExtras returns null for an intent without extras, in which case this line throws
            // before any check runs.
            byte[] packedData = currentIntent.getExtras().getByteArray("CALLDORADO_PACKAGES_EXTRA");
            byte[] keyBytes = currentIntent.getExtras().getByteArray("CALLDORADO_PACKAGES_EXTRA_2");
            String clId = currentIntent.getStringExtra("CALLDORADO_PACKAGES_EXTRA_3");


            ClientConfig config = ConfigHolder.getInstance(context).getClientConfig();

            AppLogger.info(logTag, "Broadcast received from clid: " + clId);

            // A null sender id skips the self check, and the record lookup below then runs with
            // null.
            if(clId != null && clId.equals(config.w())){
                AppLogger.info(logTag, "Broadcast received from self...returning");
                return;
            }

            ClidStore store = config.Z();

            if(store != null){
                ClidRecord clidRecord = store.getRecord(clId);

                // Touching the record and writing the whole store back marks the sender as seen
                // even if the payload later fails to decrypt or parse.
                if(clidRecord != null){
                    clidRecord.setTimestamp(System.currentTimeMillis());
                    config.a(store);
                }
            }


            // decrypt
            try {

                // Both strings come from the same table, with the first and third arguments
                // swapped. intern only shares the resulting String instances.
                String cipherAlgo = decryptString(encryptedData[28],encryptedData[28],encryptedData[38]).intern();
                String cipherSpec = decryptString(encryptedData[38],encryptedData[28],encryptedData[28]).intern();

                // Only UnsupportedEncodingException is caught here. When it is thrown, rawJsonStr
                // stays null and nothing below is applied.
                CipherFactory cipherFactory = CipherFactory.create(cipherAlgo, cipherSpec.getBytes(), keyBytes);
                rawJsonStr = new String(cipherFactory.decrypt(packedData), "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (rawJsonStr != null) {
                AppLogger.debug(logTag, "rawJsonStr" + rawJsonStr);

                // parse raw string
                JSONObject jsonObject = null;
                // A parse failure leaves jsonObject null, so the whole merge is skipped.
                try {
                    jsonObject = new JSONObject(rawJsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    ConfigHolder configHolder = ConfigHolder.getInstance(context);
                    ResponseParser responseParser = ResponseParser.parse(jsonObject);
                    applyServerResponse(configHolder, responseParser.getAdResponse());

                    ClidStore fcdResponse = responseParser.getClidStore();

                    if(fcdResponse != null) {

                        ClidStore localResponse = configHolder.getClientConfig().Z();

                        // The received store replaces the local one only when no local store
                        // exists or the received timestamp is strictly later. An equal timestamp
                        // keeps the local copy.
                        if (localResponse == null || fcdResponse.getTimestamp().after(localResponse.getTimestamp())) {
                            configHolder.getClientConfig().a(fcdResponse);
                        }

                    }
                }
            }
        }

        else if (nextReceiver != null) nextReceiver.handleIntent(intent);
    }

    /**
     * Replaces the cached ad response under the same strictly-newer rule. It then stores, in
     * client config, the value of each package entry whose name matches this app's package
     * ignoring case. If several entries match, the last one wins. An older or equal response
     * changes nothing at all.
     */
    private void applyServerResponse(ConfigHolder configHolder, AdResponse adResponse) {
        if (adResponse == null) return;
        ResponseCache responseCache = configHolder.getResponseCache();
        if (responseCache.getResponse() == null || adResponse.getTimestamp().after(responseCache.getResponse().getTimestamp())) {
            configHolder.getResponseCache().setResponse(adResponse);
            for (PackageEntry next : adResponse.getPackages()) {
                if (context.getPackageName().equalsIgnoreCase(next.getPackageName())) {
                    ClientConfig config = configHolder.getClientConfig();

                    config.b(next.getValue());
                }
            }
        }
    }

    private static int seedValue = 49;
    /**
     * Signed deltas read by decryptString. Each output byte is the previous byte plus one table
     * entry minus one.
     */
    private static final byte[] encryptedData = {
            122, 69, -54, 69, 35, -48, 52, -68, 20, 18,
            25, 6, -46, 50, -34, 20, 19, -17, 10, -57,
            68, -19, 18, -42, 13, -11, -8, 11, 0, -1,
            0, 27, 5, 9, -11, -39, 34, -3, 1, 2,
            -12, -3, 35, -66, 2, 19, -11, 10, 11, 23
    };


    // Decodes a string from the encoded table; the arguments select start value, length and table offset
    private static String decryptString(byte startSeed, int lengthSeed, short offsetSeed) {
        // Length shrinks by 3 per unit of lengthSeed, and the first byte drops by 7 per unit of
        // startSeed. offsetKey moves 23 slots per unit of offsetSeed. For example, lengthSeed 2
        // gives length 24 - 6 = 18. The arguments therefore choose both the size of the string and
        // where reading starts in the table.
        int length = 24 - lengthSeed * 3;
        byte[] table = encryptedData;
        int value = 85 - startSeed * 7;
        int offsetKey = 26 - offsetSeed * 23;
        byte[] key = new byte[length];
        int last = length - 1;
        int position = 0;
        if (table == null) {
            value = last + value - 1;
        }

        while (true) {
            // Each pass writes the current value before advancing offsetKey. The first delta used
            // is therefore at the starting offset plus one, and the last byte is written without
            // reading a further delta.
            key[position] = (byte) value;
            offsetKey++;
            if (position == last) {
                // This deprecated String constructor takes each byte as the low 8 bits of a char
                // whose high byte is given, here 0, so no charset decoding happens.
                return new String(key, 0);
            }
            value = value + table[offsetKey] - 1;
            position++;
        }
    }

}
