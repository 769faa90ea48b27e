package app.call;

import android.content.Context;

import com.calldorado.android.ad.AdLoadingService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Holds ad result with info like priority
 */
public final class AdResultSet implements Comparable {

	public AdProfileModel getProfileModel() {
		return profileModel;
	}

	public enum LoadTrigger{
		INIT_SDK, REBOOT, UPGRADE, CALL, TIMER, SEARCH, RECOVERED
	}

	private AdLoaderBase adLoader;
	/**
	 * true if ad loading was successful, false if ad loading failed
	 */
	private boolean fill;
	private int priority;
	private long timeStamp;
	private AdProfileModel profileModel;
	private LoadTrigger loadedFrom;
	private String nofillCause;

	/**
	 * Holds ad result with info like priority
	 * @param loader the adprovider
	 * @param fill true if ad loading was successful, false if ad loading failed
	 * @param timeStamp the time of event
	 * @param priority the priority of the ad compared to others
	 * @param loadTrigger the trigger of the ad (call, upgrade, reboot, etc)
	 */
	public AdResultSet(AdLoaderBase loader, boolean fill, long timeStamp, int priority, AdProfileModel profileModel, LoadTrigger loadTrigger) {
		this.adLoader = loader;
		this.profileModel = profileModel;
		this.fill = fill;
		this.timeStamp = timeStamp;
		this.priority = priority;
		this.loadedFrom = loadTrigger;
	}
	
	public long getTimeStamp(){
		return timeStamp;
	}
	
	public AdLoaderBase getAdLoader() {
		return adLoader;
	}

	public boolean isFill() {
		return fill;
	}

	public int getPriority() {
		return priority;
	}

	@Override
	public int compareTo(Object another) {
		AdResultSet ard2 = (AdResultSet) another;
		return getPriority() - ard2.getPriority();
	}

	@Override
	public String toString() {
		return "AdResultSet{" +
				"adLoader=" + adLoader +
				", fill=" + fill +
				", priority=" + priority +
				", timeStamp=" + timeStamp +
				", profileModel=" + profileModel +
				", loadedFrom=" + loadedFrom +
				'}';
	}

	public String toDebugString(Context context) {
		Timestamp a = new Timestamp(timeStamp);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:S");
		return "AdResultSet{" +
				"\n    hashCode=" + hashCode() +
				",\n     provider=" + adLoader.getProviderName() +
				",\n     fill=" + fill + (nofillCause!=null ? ",\n     nofill cause=" + nofillCause: "") +
				",\n     priority=" + priority +
				",\n     click zone=" + profileModel.getClickZone() +
				",\n     loaded from=" + loadedFrom.toString() +
				",\n     timestamp=" + sdf.format(a) +
				",\n     ad timeout=" + profileModel.getTimeout(context, loadedFrom)/1000 + "sec." +
				"\n}";
	}

	public boolean isExpired(AdLoadingService ctx){
		if(profileModel == null){
			return false;
		}
		long timeout = profileModel.getTimeout(ctx, loadedFrom);
		long now = System.currentTimeMillis();
		return timeStamp + timeout <= now;
	}

	public LoadTrigger getLoadedFrom() {
		return loadedFrom;
	}

	public void setNofillCause(String nofillCause) {
		this.nofillCause = nofillCause;
	}
}
