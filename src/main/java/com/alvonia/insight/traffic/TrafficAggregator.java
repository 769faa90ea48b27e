/*
 * Aggregates throughput samples and byte counts into 15-minute bins, keeping Wi-Fi totals plus,
 * for each carrier (MCC/MNC), mobile figures split by network generation. record puts each sample
 * in the current bin. When a sample falls in a different quarter, hour or day, the finished bin
 * becomes one TrafficThroughputResult per carrier, those results are stored, and the state is
 * reset. Throughput is summarised by a percentile that depends on the sample count. The whole
 * object is Java-serialized to Base64 and saved in settings periodically, so an unfinished bin can
 * be restored with deserialize; the saved value is cleared after a flush.
 */
package com.alvonia.insight.traffic;

import android.util.Base64;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.NetworkGenerations;
import com.alvonia.insight.util.TimeFormatter;
import com.alvonia.insight.results.TrafficThroughputResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class TrafficAggregator implements Serializable {

	private static final String TAG = "a";

	/**
	 * quarter, hour and dayOfMonth identify the open bin. year stays 0 until the first bin opens,
	 * and flushResults uses that to skip.
	 */
	private int quarter = 0;
	private int hour = 0;
	private int dayOfMonth = 0;
	private int year = 0;
	private int month = 0;
	private int timeZoneOffset = 0;
	private int updateCount = 0;

	/**
	 * Created on the first record call with the default time zone and locale, and reused for every
	 * sample after that.
	 */
	private Calendar calendar;

	private long wifiRxBytes;
	private long wifiTxBytes;

	/**
	 * Positive Wi-Fi throughput samples for the open bin, stored as boxed Long values.
	 */
	private ArrayList wifiRxSamples;
	private ArrayList wifiTxSamples;


	private CarrierTable carriers;

	/**
	 * Sorts the list in place, then takes the 99th percentile for more than 50 values, the 95th
	 * for 21–50, and the 80th otherwise, interpolating linearly between neighbours. Example: ten
	 * values 10..100 give index 0.8 * 9 = 7.2, leftIndex 7 and weight 0.2, so the result is 80 +
	 * 0.2 * (90 - 80) = 82.
	 */
	private long percentile(ArrayList values) {
		int numValues = values.size();

		if (numValues == 0) {
			return 0;
		}

		Collections.sort(values);

		double percentile = numValues > 50 ? .99 : numValues > 20 ? .95 : .8;

		// Compute
		double index = percentile * ((double) numValues - 1);
		int leftIndex = (int) index;
		double weight = index - leftIndex;

		// check if we're at 0
		if (index < 1) {
			return (long) values.get(0);
		} else // check if we should use the topmost index
			if (index >= numValues) {
				return (long) values.get(numValues - 1);
			}

		// interpolate between the neighbouring values
		long homeWardV = (long) values.get(leftIndex);

		if (numValues > leftIndex + 1) {
			long awayV = (long) values.get(leftIndex + 1);
			homeWardV = (long) (homeWardV + weight * (awayV - homeWardV));
		}

		return homeWardV;
	}

	public static TrafficAggregator deserialize(String data) {
		try {
			// The Base64 flags must match the ones serialize uses. Any failure, such as bad
			// Base64, an incompatible class or the wrong type, returns null.
			byte[] byteData = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(byteData));
			TrafficAggregator obj = (TrafficAggregator) ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private String serialize() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream ois = new ObjectOutputStream(out);
			ois.writeObject(this);
			ois.close();

			return Base64.encodeToString(out.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An empty string is returned when writing the object fails.
		return "";
	}

	@SuppressWarnings("unchecked")
	private void reset() {
		wifiRxSamples = new ArrayList();
		wifiTxSamples = new ArrayList();

		wifiRxBytes = 0;
		wifiTxBytes = 0;

		carriers = new CarrierTable();
	}


	/**
	 * Writes the closed bin. Wi-Fi figures are copied into each carrier's result, so a bin with no
	 * carrier entries yields no result at all.
	 */
	private void flushResults() {
		if (year == 0) {
			return;
		}

		if (carriers == null || wifiRxSamples == null || wifiTxSamples == null) {
			return;
		}

		// Timestamp of the bin's hour at minute zero, using the offset captured when the bin
		// opened; the quarter goes in its own field.
		String undecodableString = TimeFormatter.formatTimestampWithOffset(year, month, dayOfMonth,
				hour, 0, 0, 0, true, timeZoneOffset);

		int numWifiRx = wifiRxSamples.size();
		long rvWifiRx = percentile(wifiRxSamples);
		int numWifiTx = wifiTxSamples.size();
		long rvWifiTx = percentile(wifiTxSamples);


		CarrierTable.CarrierEntry[] array = carriers.getEntries();
		for (CarrierTable.CarrierEntry entry : array) {
			TrafficThroughputResult result = new TrafficThroughputResult(InsightCore.getInsightConfig().PROJECT_ID(),
					InsightCore.getGUID());

			result.Day = dayOfMonth;
			result.Hour = hour;
			result.Quarter = quarter;
			result.Month = month;
			result.Year = year;
			result.TimestampBin = undecodableString;
			result.MCC = entry.mcc;
			result.MNC = entry.mnc;

			// A mobile percentile is set only when there are at least 10 samples; otherwise the
			// result keeps its defaults for that generation. Wi-Fi has no such minimum.
			if (entry.rx2gSamples.size() >= 10) {
				result.RvMobile2gRxSamples = entry.rx2gSamples.size();
				result.RvMobile2gRx = percentile(entry.rx2gSamples);
			}
			if (entry.rx3gSamples.size() >= 10) {
				result.RvMobile3gRxSamples = entry.rx3gSamples.size();
				result.RvMobile3gRx = percentile(entry.rx3gSamples);
			}
			if (entry.rx4gSamples.size() >= 10) {
				result.RvMobile4gRxSamples = entry.rx4gSamples.size();
				result.RvMobile4gRx = percentile(entry.rx4gSamples);
			}
			if (entry.tx2gSamples.size() >= 10) {
				result.RvMobile2gTxSamples = entry.tx2gSamples.size();
				result.RvMobile2gTx = percentile(entry.tx2gSamples);
			}
			if (entry.tx3gSamples.size() >= 10) {
				result.RvMobile3gTxSamples = entry.tx3gSamples.size();
				result.RvMobile3gTx = percentile(entry.tx3gSamples);
			}
			if (entry.tx4gSamples.size() >= 10) {
				result.RvMobile4gTxSamples = entry.tx4gSamples.size();
				result.RvMobile4gTx = percentile(entry.tx4gSamples);
			}
			result.TrafficBytesRxMobile = entry.bytesRx;
			result.TrafficBytesTxMobile = entry.bytesTx;
			result.RvWifiRx = rvWifiRx;
			result.RvWifiRxSamples = numWifiRx;
			result.RvWifiTx = rvWifiTx;
			result.RvWifiTxSamples = numWifiTx;
			result.TrafficBytesRxWifi = wifiRxBytes;
			result.TrafficBytesTxWifi = wifiTxBytes;

			InsightCore.getDatabaseHelper().addResult(FileTypes.TTR, result);

			if (InsightCore.getInsightConfig().STATSMANAGER_ENABLED()) {
				InsightCore.getStatsDatabase().addResult(result);
			}
		}

		// The bin is now stored, so the saved unfinished aggregation is cleared.
		InsightCore.getInsightSettings().setTrafficAggregation("");
	}

	public TrafficAggregator() {
	}

	/**
	 * recordTime is epoch milliseconds and is binned by local time. Samples of zero or less are
	 * left out of the percentile lists, but byte counts are always added.
	 */
	public void record(long recordTime, RadioInfo radioInfo, long wifiRx, long wifiTx, long mobileRx, long mobileTx, long mobileRxBytes, long mobileTxBytes, long bytesWifiRx, long bytesWifiTx) {
		int currentDayOfMonth;
		int currentHour;
		int currentQuarter;


		if (calendar == null)
			calendar = GregorianCalendar.getInstance();

		calendar.setTimeInMillis(recordTime);
		currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		// Example: minute 37 gives 37 / 15 = 2, so quarter 3.
		currentQuarter = (calendar.get(Calendar.MINUTE) / 15) + 1; // Division would produce
		// 0-3 but we want 1-4

		// Did we exit the current bin?
		if ((hour != currentHour) | (dayOfMonth != currentDayOfMonth) | (quarter != currentQuarter)) {
			flushResults();
			reset();

			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1; // indexed from 0
			// The offset at recordTime includes any daylight-saving shift in effect then.
			timeZoneOffset = calendar.getTimeZone().getOffset(recordTime);

			dayOfMonth = currentDayOfMonth;
			hour = currentHour;
			quarter = currentQuarter;
		}

		// Wi-Fi data is recorded before the generation check, so it counts even when the mobile
		// generation is unknown.
		if (wifiRx > 0) {
			wifiRxSamples.add(wifiRx);
		}
		if (wifiTx > 0) {
			wifiTxSamples.add(wifiTx);
		}

		wifiRxBytes += bytesWifiRx;
		wifiTxBytes += bytesWifiTx;

		NetworkGenerations gen = RadioController.getNetworkGeneration(radioInfo.NetworkType);
		if (gen == null) {
			// An unknown generation adds no carrier sample and skips the periodic save for this
			// call.
			return;
		}

		carriers.addSample(radioInfo.MCC, radioInfo.MNC, mobileRx, mobileTx, gen, mobileRxBytes, mobileTxBytes);

		// Save the serialized aggregation every 5th update
		if (updateCount++ % 5 == 0) {
			InsightCore.getInsightSettings().setTrafficAggregation(serialize());
		}
	}

	/**
	 * Inner class, so it is serialized together with its enclosing aggregator.
	 */
	final class CarrierTable implements Serializable {

		private ArrayList entries = new ArrayList();

		public CarrierTable() {
		}

		/**
		 * Finds the carrier by a linear search on mcc and mnc, and adds a new entry on the first
		 * sample for an unseen pair.
		 */
		public void addSample(String mcc, String mnc, long rxSample, long txSample, NetworkGenerations gen, long bytesRx, long bytesTx) {
			CarrierEntry entry = null;

			for (int i = 0; i < entries.size(); i++) {
				CarrierEntry e = (CarrierEntry) entries.get(i);
				if (e.mcc.equals(mcc) && e.mnc.equals(mnc)) {
					entry = e;
					break;
				}
			}

			if (entry == null) {
				entry = new CarrierEntry();
				entry.mcc = mcc;
				entry.mnc = mnc;

				entries.add(entry);
			}

			entry.addSample(rxSample, txSample, gen, bytesRx, bytesTx);
		}

		public CarrierEntry[] getEntries() {
			return (CarrierEntry[]) entries.toArray(new CarrierEntry[entries.size()]);
		}

		final class CarrierEntry implements Serializable {

			public String mcc = "";
			public String mnc = "";

			public long bytesRx = 0;
			public long bytesTx = 0;
			public ArrayList rx2gSamples = new ArrayList();
			public ArrayList rx3gSamples = new ArrayList();
			public ArrayList rx4gSamples = new ArrayList();
			public ArrayList tx2gSamples = new ArrayList();
			public ArrayList tx3gSamples = new ArrayList();
			public ArrayList tx4gSamples = new ArrayList();

			public CarrierEntry() {
			}

			/**
			 * Sorts positive samples into lists by generation. Byte counts are added whatever the
			 * generation.
			 */
			public void addSample(long rxSample, long txSample, NetworkGenerations gen, long bytesRxSample, long bytesTxSample) {
				switch (gen) {
				case Gen2:
					if (rxSample > 0) {
						rx2gSamples.add(rxSample);
					}
					if (txSample > 0) {
						tx2gSamples.add(txSample);
					}
					break;
				case Gen3:
					if (rxSample > 0) {
						rx3gSamples.add(rxSample);
					}
					if (txSample > 0) {
						tx3gSamples.add(txSample);
					}
					break;
				case Gen4:
					if (rxSample > 0) {
						rx4gSamples.add(rxSample);
					}
					if (txSample > 0) {
						tx4gSamples.add(txSample);
					}
					break;
				// Any other generation adds no throughput samples, but its bytes are still counted
				// below.
				default:
					break;
				}

				bytesRx += bytesRxSample;
				bytesTx += bytesTxSample;
			}
		}
	}

}
