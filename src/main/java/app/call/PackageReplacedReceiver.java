/*
 * Runs after the app package is replaced, when the receiver is enabled. It wipes two third-party
 * preference files, resets an XML config entry once, settles the opt-in state and the call
 * settings, and may copy six preference files to new names. It then records the parsed SDK version
 * and sends init. migrateAllPrefs pairs source and target file names and hands each pair to
 * copyPrefs. Intents with other actions go to the next receiver.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calldorado.android.ClientConfig;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.AdLoadingService;
import com.calldorado.data.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PackageReplacedReceiver extends BaseReceiver {

	private static final String logTag = "U67";
	private final String screenPrioKey = "ciamedia.screenPrio";
	private final String ciamediaPrefsName = "ciamedia";
	private final String statsPrefsName = "com.ciamedia.stats.receiver.shared_preferences";
	private final String adProfileKey = "ciamedia.adProfileContainer";
	private final String targetingKey = "ciamedia.targeting";
	private final String xmlPrefsKey = "ciamedia.xml";

	public PackageReplacedReceiver(Context context) {
		super(context);
	}

	@Override
	public void onReceive(Intent intent) {
		if ((intent.getAction().equals("android.intent.action.PACKAGE_REPLACED") || intent
				.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) && enabled) {
			AppLogger.debug(logTag, " processing intent ...");

			currentIntent = intent;

			// Clear any preferences left behind by the FB SDK
			final SharedPreferences deviceIdFBPrefs = context.getSharedPreferences("FBAdPrefs", 0);
			if (deviceIdFBPrefs != null)
			{
				// Log the stored device ID hash before clearing
				if (deviceIdFBPrefs.contains("deviceIdHash"))
				{
					AppLogger.debug(logTag, "FB deviceIdHash: "+deviceIdFBPrefs.getString("deviceIdHash", "Non existent"));
				}

				// Every key in this file is removed, not only the one logged above, and commit
				// writes the change synchronously.
				deviceIdFBPrefs.edit().clear().commit();
			}

			final SharedPreferences fbFeSharedPrefs = context.getSharedPreferences("com.facebook.ads.FEATURE_CONFIG", 0);
			if (fbFeSharedPrefs != null)
			{
				// Log the stored FB feature flags before clearing
				if (fbFeSharedPrefs.contains("adnw_enable_exoplayer"))
				{
					AppLogger.debug(logTag, "FB adnw_enable_exoplayer="+fbFeSharedPrefs.getString("adnw_enable_exoplayer", "Non existent"));
				}
				if (fbFeSharedPrefs.contains("ios_load_app_store_in_background_enabled"))
				{
					AppLogger.debug(logTag, "FB ios_load_app_store_in_background_enabled="+fbFeSharedPrefs.getString("ios_load_app_store_in_background_enabled", "Non existent"));
				}
				if (fbFeSharedPrefs.contains("adnw_android_video_caching_enabled"))
				{
					AppLogger.debug(logTag, "FB adnw_android_video_caching_enabled="+fbFeSharedPrefs.getString("adnw_android_video_caching_enabled", "Non existent"));
				}

				fbFeSharedPrefs.edit().clear().commit();
			}
			final ConfigHolder	conf = ConfigHolder.getInstance(context.getApplicationContext());
			final ClientConfig	config = conf.getClientConfig();

			final int currentCalldoradoVersion = Integer.parseInt(conf.getSdkVersion().replaceAll("\\.", ""));
			AppLogger.debug(logTag, "currentCalldoradoVersion "+currentCalldoradoVersion);
			AppLogger.debug(logTag, "!conf.isNewXMLLoaded() "+ !config.ax());

			try{
				// Runs only while config.ax() is false, and config.ay() is called first. An
				// existing XML entry gets the value "0" and xmlAttributes.bb() is called;
				// otherwise a new entry with "0" and an empty second argument is passed to
				// xmlAttributes.b.
				if(!config.ax()){
					config.ay();
					final XMLAttributes xmlAttributes = XMLAttributes.a(context);
					final XmlConfigEntry xmlEntry = xmlAttributes.bc();
					if (xmlEntry != null) {
						AppLogger.debug(logTag, "xml != null");
						xmlEntry.setValue("0");
						xmlAttributes.bb();
					} else {
						AppLogger.debug(logTag, "xml == null");
						xmlAttributes
								.b(new XmlConfigEntry("0", ""));
					}
				}
			}catch (NumberFormatException error){
				error.printStackTrace();
			}


			// The opt-in flag and the keys checked below come from the same preference file, and a
			// missing flag counts as not shown.
			final boolean optinHasBeenShown = context.getSharedPreferences(
					"calldorado", 0)
					.getBoolean("optInHasBeenShown", false);

			AppLogger.debug(logTag, "optinHasBeenShown=" + optinHasBeenShown);

			final SharedPreferences prefs = context.getSharedPreferences(
					"calldorado", 0);
			if(optinHasBeenShown){
				// Shown but with no stored answer: config.f(false) is called and every setting is
				// switched off.
				if (!prefs.contains("cfgIsOptInAccepted")) {
					config.f(false);
					disableAllSettings();
				} else {
					// With an answer stored, config.u() decides between calling config.g(false)
					// and switching all settings off.
					if (config.u())
					{
						config.g(false);
					} else if (!config.u()) {
						disableAllSettings();
					}
				}
			}else if(!prefs.contains("bypassActionRec")){
				context.getSharedPreferences("calldorado", 0).edit().putBoolean("optInHasBeenShown", true).commit();
				conf.getClientConfig().f(true);
				conf.getClientConfig().g(false);
			}


			String s = this.getClass().getPackage().getName();
			// Migration needs a parsed version of at least 2000 (2310 passes, 231 does not),
			// config.az() false, and a package name containing the checked substring; config.aA()
			// runs before the copies and the holder is reloaded after them.
			if (currentCalldoradoVersion >= 2000 && !config.az() && s.contains("ciamedia")) {
				config.aA();
				migrateAllPrefs();
				configHolder.reload(context);
			}

			AppLogger.debug(logTag, "Sending INIT");

			// config.u(false) is called here, after the opt-in checks above have read config.u().
			config.c(currentCalldoradoVersion);
			config.u(false);

			sendInit();

			// The ad loading service gets the upgrade tag only when config.aN() returns 4.
			if (config.aN() == 4) {
				AdLoadingService.a(context, "UPGRADE_INTENT");
			}

			return;
		} else {
			if (nextReceiver != null) {
				nextReceiver.onReceive(intent);
			}
		}
	}

	/**
	 * Copies six preference files to their new names in list order and leaves the source files as
	 * they are.
	 */
	private void migrateAllPrefs() {
		List<PrefPair> prefPairs = new ArrayList<PrefPair>();
		prefPairs.add(new PrefPair("calldorado.screenPrio", screenPrioKey));
		prefPairs.add(new PrefPair("calldorado", ciamediaPrefsName));
		prefPairs.add(new PrefPair("com.calldorado.stats.receiver.shared_preferences", statsPrefsName));
		prefPairs.add(new PrefPair("calldorado.adProfileContainer", adProfileKey));
		prefPairs.add(new PrefPair("calldorado.targeting", targetingKey));
		prefPairs.add(new PrefPair("calldorado.xml", xmlPrefsKey));

		for (PrefPair prefPair : prefPairs) {
			copyPrefs(prefPair);
		}
	}

	/**
	 * Each value is put again according to its runtime type. String sets match no branch and are
	 * not copied, though they are still logged. Target keys that are absent from the source are
	 * kept, and one commit follows all the entries.
	 */
	private void copyPrefs(PrefPair prefPair) {
		SharedPreferences sourcePrefs = context.getSharedPreferences(prefPair.source, 0);
		SharedPreferences targetPrefs = context.getSharedPreferences(prefPair.target, 0);
		Map<String, ?> allPrefs = sourcePrefs.getAll();

		SharedPreferences.Editor targetPrefsEditor = targetPrefs.edit();
		for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
			if (entry.getValue().getClass().equals(Boolean.class)) {
				targetPrefsEditor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
			} else if (entry.getValue().getClass().equals(Float.class)) {
				targetPrefsEditor.putFloat(entry.getKey(), (Float) entry.getValue());
			} else if (entry.getValue().getClass().equals(Integer.class)) {
				targetPrefsEditor.putInt(entry.getKey(), (Integer) entry.getValue());
			} else if (entry.getValue().getClass().equals(Long.class)) {
				targetPrefsEditor.putLong(entry.getKey(), (Long) entry.getValue());
			} else if (entry.getValue().getClass().equals(String.class)) {
				targetPrefsEditor.putString(entry.getKey(), (String) entry.getValue());
			}

			AppLogger.debug("map values", entry.getKey() + ": " + entry.getValue().toString());
		}
		targetPrefsEditor.commit();
	}

	/**
	 * Stores a setting whose ten flags are all false, then passes config.ac() plus one to
	 * config.p, the same step PriorityReceiver takes after storing a new setting.
	 */
	public void disableAllSettings() {
		ClientConfig config = ConfigHolder.getInstance(context).getClientConfig();
		config.a(new Setting(false, false, false, false, false, false,
				false, false, false, false));
		config.p(config.ac() + 1);
	}

	/**
	 * The constructor takes the source name first, which is the reverse of the field order.
	 */
	final class PrefPair {
		public String target;
		public String source;

		public PrefPair(String source, String target) {
			this.target = target;
			this.source = source;
		}
	};

}
