/*
 * Static, stateless helpers that turn raw measurement samples into results. They compute summary
 * statistics over integer samples and pick the radio or Wi-Fi snapshot matching a time offset from
 * lists polled at a fixed interval. They also translate controller error codes into measurement
 * error types and build latency and throughput point objects that pair a computed value with the
 * radio state at that moment.
 */
package com.alvonia.insight.measurement;

import controller.ControllerErrorType;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeasurementHelper {

    /**
     * Population standard deviation, dividing by n and not n - 1. Example: [2, 4] has mean 3,
     * squared deviations 1 + 1 = 2, and sqrt(2 / 2) = 1.
     */
    public static double standardDeviation(List<Integer> arr) {

        // Mittelwert berechnen
        long sum = 0;
        for (int i = 0; i < arr.size(); i++) {
            sum += arr.get(i).intValue();
        }
        // The sum is a long so that many large int samples cannot overflow before the division.
        double mean = (double) sum / (double) arr.size();

        // Standardabweichung
        double sd = 0;
        for (int i = 0; i < arr.size(); i++) {
            sd += Math.pow((double) (arr.get(i) - mean), 2);
        }

        sd = Math.sqrt(sd / arr.size());

        // Integer samples are finite, so NaN only comes from an empty list, where the mean is 0 /
        // 0; that case reports 0.
        if (Double.isNaN(sd)) {
            sd = 0;
        }

        return sd;
    }

    /**
     * Snapshots are assumed to be taken every pollingIntervalMs, so integer division gives the
     * slot. For example, posMs 2500 with an interval of 1000 gives index 2, the third entry.
     * Positions past the end clamp to the last entry. An empty list gives index -1 and get throws,
     * and an interval of 0 throws ArithmeticException.
     */
    public static RadioInfo getRadioInfoAt(int posMs, int pollingIntervalMs, List<RadioInfo> list) {
        int idx = posMs / pollingIntervalMs;

        if (idx >= list.size())
            idx = list.size() - 1;

        return list.get(idx);
    }

    /**
     * Same slot and clamping rule as getRadioInfoAt, applied to Wi-Fi snapshots.
     */
    public static WifiInfo getWifiInfoAt(int posMs, int pollingIntervalMs, List<WifiInfo> list) {
        int idx = posMs / pollingIntervalMs;

        if (idx >= list.size())
            idx = list.size() - 1;

        return list.get(idx);
    }


    /**
     * Most codes map to the value of the same name. SUCCESS becomes OK, UNKNOWN becomes
     * UNKNOWN_ERROR, UNKNOWN_REQUEST becomes CLIENT_REQUEST_ERROR, REQUEST_FAILED becomes
     * CONTROL_SERVER_REQUEST_ERROR and NO_FREE_SLOTS becomes NO_TESTSERVER_AVAILABLE. Any other
     * code falls to UNKNOWN_ERROR, and null throws NullPointerException.
     */
    public static MeasurementErrorType toMeasurementErrorType(ControllerErrorType contollerErrorType) {
        switch (contollerErrorType) {

            case ARGUMENT_NULL:
                return MeasurementErrorType.ARGUMENT_NULL;
            case BROKEN_PIPE:
                return MeasurementErrorType.BROKEN_PIPE;
            case CLOSED_BY_PEER:
                return MeasurementErrorType.CLOSED_BY_PEER;
            case CONNECTION_REFUSED:
                return MeasurementErrorType.CONNECTION_REFUSED;
            case INVALID_SIGNATURE:
                return MeasurementErrorType.INVALID_SIGNATURE;
            case IOEXCEPTION:
                return MeasurementErrorType.IOEXCEPTION;
            case SERVER_NOT_REACHABLE:
                return MeasurementErrorType.SERVER_NOT_REACHABLE;
            case SUCCESS:
                return MeasurementErrorType.OK;
            case TESTSERVER_NOT_READY:
                return MeasurementErrorType.TESTSERVER_NOT_READY;
            case TIMEOUT:
                return MeasurementErrorType.TIMEOUT;
            case UNEXPECTED_ANSWER:
                return MeasurementErrorType.UNEXPECTED_ANSWER;
            case UNEXPECTED_ERROR:
                return MeasurementErrorType.UNEXPECTED_ERROR;
            case UNKNOWN_HOST:
                return MeasurementErrorType.UNKNOWN_HOST;
            case INVALID_PARAMETER:
                return MeasurementErrorType.INVALID_PARAMETER;
            case UNKNOWN:
                return MeasurementErrorType.UNKNOWN_ERROR;
            case UNKNOWN_REQUEST:
                return MeasurementErrorType.CLIENT_REQUEST_ERROR;
            case REQUEST_FAILED:
                return MeasurementErrorType.CONTROL_SERVER_REQUEST_ERROR;
            case WRONG_CONNECTION:
                return MeasurementErrorType.WRONG_CONNECTION;
            case NO_FREE_SLOTS:
                return MeasurementErrorType.NO_TESTSERVER_AVAILABLE;
            default:
                return MeasurementErrorType.UNKNOWN_ERROR;
        }
    }

    /**
     * Returns 0 for an empty list, so an empty input cannot be told apart from a true median of 0.
     */
    public static int median(List<Integer> m) {
        if (m.size() == 0)
            return 0;

        if (m.size() == 1)
            return m.get(0);

        // The samples are copied so that the sort does not reorder the caller's list.
        List<Integer> well = new ArrayList<Integer>();

        for (int i = 0; i < m.size(); i++)
            well.add(m.get(i));

        Collections.sort(well);

        // For an even count, the two middle values are averaged in double and then rounded. [1, 2,
        // 4, 5] gives (2 + 4) / 2 = 3, and [1, 2] gives 1.5, which rounds to 2.
        if (well.size() % 2 == 0)
            return (int)Math.round(((double) well.get(well.size() /2) + well.get(well.size() /2 -1)) / 2.0);
        else
            return well.get(well.size() /2);
    }

    public static int mean(List<Integer> m) {
        if (m.size() == 0)
            return 0;

        if (m.size() == 1)
            return m.get(0);

        long sum = 0;

        for (int i = 0; i < m.size(); i++)
            sum += m.get(i);

        // sum / m.size() is long integer division, so the fraction is dropped before Math.round
        // runs. [1, 2] gives 3 / 2 = 1.
        return (int) Math.round(sum / m.size());
    }

    /**
     * An empty list returns 0. Otherwise a linear scan starts from Integer.MAX_VALUE, so any
     * sample replaces it.
     */
    public static int min(List<Integer> m) {
        if (m.size() == 0)
            return 0;

        if (m.size() == 1)
            return m.get(0);

        int min = Integer.MAX_VALUE;

        for (int i = 0; i < m.size(); i++)
            if (m.get(i) < min)
                min = m.get(i);

        return min;
    }

    /**
     * An empty list returns 0. Otherwise a linear scan keeps the largest value seen, starting from
     * 0.
     */
    public static int max(List<Integer> m) {
        if (m.size() == 0)
            return 0;

        if (m.size() == 1)
            return m.get(0);

        int max = 0;

        for (int i = 0; i < m.size(); i++)
            if (m.get(i) > max)
                max = m.get(i);

        return max;
    }

    /**
     * The ping time is narrowed to int for Rtt, and the connection type, network type and RX level
     * are copied from radioInfo. A null radioInfo throws NullPointerException.
     */
    public static MeasurementPointLatency createLatencyPoint(
            long pingTimeMs,
            RadioInfo radioInfo,
            long deltaMs) {
        MeasurementPointLatency result = new MeasurementPointLatency();
        result.Rtt = (int) pingTimeMs;
        result.ConnectionType = radioInfo.ConnectionType;
        result.NetworkType = radioInfo.NetworkType;
        result.RxLev = radioInfo.RXLevel;
        result.Delta = deltaMs;

        return result;
    }

    /**
     * Returns null when ms is 0 to avoid dividing by zero, so callers must handle a null point.
     * Otherwise the rate is bits over seconds: 125000 bytes in 1000 ms is 1,000,000 bit/s.
     */
    public static MeasurementPointThroughput createThroughputPoint(
            long bytes,
            long ms,
            RadioInfo radioInfo,
            WifiInfo wifiInfo,
            long deltaMs) {

        // Kleine Bereinigung
        if (ms == 0)
            return null;

        // Create Result
        MeasurementPointThroughput rateObj = new MeasurementPointThroughput();
        rateObj.BytesTransmitted = bytes;
        rateObj.ConnectionType = radioInfo.ConnectionType;
        rateObj.NetworkType = radioInfo.NetworkType;
        rateObj.RxLev = radioInfo.RXLevel;
        rateObj.WifiInfo = wifiInfo;
        rateObj.Delta = deltaMs;

        // Calculate rate in bits per second
        double seconds = (ms / (double) 1000);
        double bitsPerSecond = ((double) (bytes) * (double) 8) / seconds;
        // Narrowing the double to int drops the fraction. Rates above Integer.MAX_VALUE, about 2.1
        // Gbit/s, saturate at that value under Java's conversion rules.
        rateObj.ThroughputRate = (int) bitsPerSecond;

        return rateObj;
    }

    /**
     * The duration in seconds comes from the nanosecond timestamps. For example, 1000 packets of
     * 1250 bytes over 1,000,000,000 ns gives 10,000,000 bit/s. Equal timestamps divide by zero in
     * double: received bytes then give Infinity, which the int cast turns into Integer.MAX_VALUE,
     * while zero bytes give NaN, which casts to 0.
     */
    public static MeasurementPointUdpThroughput createUdpThroughputPoint(
            long nanosStart,
            long nanosTransmissionEnd,
            int minimumPackageSize,
            long udpPackagesReceived,
            long jitterSum,
            long jitterPackageCount,
            RadioInfo radioInfo,
            WifiInfo wifiInfo,
            int deltaMs) {
        MeasurementPointUdpThroughput result = new MeasurementPointUdpThroughput();
        result.PackagesReceived = udpPackagesReceived;
        result.JitterSum = jitterSum;
        result.JitterPackagesCount = jitterPackageCount;


        double duration = ((double) (nanosTransmissionEnd - nanosStart)) / 1000000000.0;
        // The bytes received are estimated as the minimum package size times the packet count,
        // using long arithmetic before the conversion to double.
        double bytes = minimumPackageSize * udpPackagesReceived;
        double rateBps = (bytes * 8) / duration;

        result.ThroughputRate = (int) rateBps;

        result.ConnectionType = radioInfo.ConnectionType;
        result.NetworkType = radioInfo.NetworkType;
        result.RxLev = radioInfo.RXLevel;
        result.Delta = deltaMs;
        // Unlike the other point builders, this one also keeps the whole RadioInfo reference next
        // to the copied fields.
        result.RadioInfo = radioInfo;
        result.WifiInfo = wifiInfo;

        return result;
    }
}
