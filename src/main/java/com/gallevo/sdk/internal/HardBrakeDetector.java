/*
 * Detects hard braking by scoring 30-second windows of features derived from GPS and motion.
 * onMotion turns each motion point into a smoothed horizontal acceleration sample. onGps filters
 * fixes, moves the window pair forward, and derives a turn sample from four buffered fixes and a
 * deceleration sample from five. When a window rolls over with at least ten counted fixes, or when
 * onTick runs, detectHardBrake takes the lowest deceleration and turn samples in the range and
 * gates them with a linear candidate test. It then adds peak acceleration and gyroscope RMS into a
 * second linear score, and reports an event at -3.6 or below.
 */
package com.gallevo.sdk.internal;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class HardBrakeDetector extends DataListener
{

  /**
   * The boundaries of this detector's current and next windows.
   */
  private long windowStart = -1L;
  private long windowEnd = -1L;
  private long nextWindowStart = -1L;
  private long nextWindowEnd = -1L;

  /**
   * Counts accepted fixes since the last evaluation. It is reset only when a rollover actually
   * runs detectHardBrake, so fixes from windows that were skipped keep counting.
   */
  private int gpsWindowCount = 0;
  /**
   * Used only for the 500 ms spacing check in onGps.
   */
  private GPS lastGps;

  private boolean windowInitialized = false;

  /**
   * Raw motion points, queried by time range for the gyroscope RMS.
   */
  private TimedBuffer<Motion> motionHistory;

  private MotionRingBuffer<GPS> gpsBuffer;

  private TimedBuffer<SpeedSample> speedSamples;

  /**
   * A short ring of recent motion points; its snapshot is averaged into each acceleration sample.
   */
  private MotionRingBuffer<Motion> motionBuffer;

  private TimedBuffer<AccelSample> accelHistory;

  private TimedBuffer<TurnSample> turnSamples;

  public HardBrakeDetector(CentralDataStore dataSink, BroadcastSender broadcastSender, long timestamp, boolean prod)
  {
    super(dataSink, broadcastSender, timestamp, prod);
    this.motionBuffer = new MotionRingBuffer<Motion>(6, Motion.class);
    this.motionHistory = new TimedBuffer<Motion>(90, Motion.class);
    this.speedSamples = new TimedBuffer<SpeedSample>(90, SpeedSample.class);
    this.turnSamples = new TimedBuffer<TurnSample>(90, TurnSample.class);

    this.gpsWindowCount = 0;
    this.lastGps = null;

    this.gpsBuffer = new MotionRingBuffer<GPS>(5, GPS.class);
    this.accelHistory = new TimedBuffer<AccelSample>(90, AccelSample.class);
  }

  @Override
  public final void onMotion(Motion m) {
    if (m == null) {
      return;
    }
    this.motionBuffer.add(m);
    this.motionHistory.add(m);

    // The sample takes the mean of accelerationXYMagnitude over the snapshot and the first
    // element's timestamp. For example, magnitudes 1, 2 and 3 give 2.0. An empty snapshot adds a
    // default sample with timestamp 0 and magnitude 0.
    List<Motion> window = this.motionBuffer.snapshot();
    AccelSample accelSample;
    if (window != null && window.size() != 0) {
      double sum = 0.0;
      for (Motion motion : window) {
        sum += motion.accelerationXYMagnitude();
      }
      accelSample = new AccelSample();
      accelSample.timestamp = window.get(0).timestamp;
      accelSample.accelMagnitude = sum / window.size();
    } else {
      accelSample = new AccelSample();
    }
    this.accelHistory.add(accelSample);
  }

  @Override
  public final void onGps(GPS gps) {
    if (gps == null) {
      return;
    }

    // A fix is kept only with accuracy of 30 or less, non-negative speed, and either no previous
    // fix or a gap above 500 ms. After the inversion on the next line, timeOk means the spacing is
    // acceptable. With a previous fix at 1000, a fix at 1400 is dropped and one at 1600 is kept.
    boolean accuracyOk = gps.horizontalAccuracy <= 30.0D;
    boolean timeOk = (this.lastGps != null) && (gps.timestamp - this.lastGps.timestamp <= 500L);
    timeOk = !timeOk;
    boolean speedOk = gps.rawSpeed >= 0.0D;
    if (!accuracyOk || !timeOk || !speedOk) {
      return;
    }

    // The first accepted fix anchors both windows. A fix at 10000 gives a current window of
    // [10000, 40000] and a next window of [40000, 70000].
    if (!this.windowInitialized) {
      windowStart = gps.timestamp;
      windowEnd = windowStart + 30000L;
      nextWindowStart = windowEnd;
      nextWindowEnd = nextWindowStart + 30000L;
      this.windowInitialized = true;
    }

    // The windows shift by one step per late fix, whatever the gap. A fix at 70001 with ten or
    // more counted fixes evaluates [10000, 40000], then the windows become [40000, 70000] and
    // [70000, 100000].
    if (gps.timestamp > nextWindowEnd) {
      if (this.gpsWindowCount >= 10) {
        detectHardBrake(windowStart, windowEnd);
        this.gpsWindowCount = 0;
      }
      windowStart = nextWindowStart;
      windowEnd = nextWindowEnd;
      nextWindowStart = nextWindowEnd;
      nextWindowEnd = nextWindowStart + 30000L;
    }

    this.gpsBuffer.add(gps);
    this.gpsWindowCount += 1;
    this.lastGps = gps;

    // The turn sample is the change between the median speed of positions 0–2 and of positions
    // 1–3, divided by the seconds between positions 1 and 2, and stamped at position 1. Speeds 10,
    // 9, 8, 7 one second apart give medians 9 and 8, so the value is -1.
    if (this.gpsBuffer.snapshot().size() >= 4) {
      List<GPS> gpsList = this.gpsBuffer.snapshot();
      GPS gpsA = gpsList.get(0);
      GPS gpsB = gpsList.get(1);
      GPS gpsC = gpsList.get(2);
      GPS gpsD = gpsList.get(3);
      double speed0 = medianSpeed(gpsA, gpsB, gpsC);
      double speed1 = medianSpeed(gpsB, gpsC, gpsD);
      double dtSeconds = (double) (gpsC.timestamp - gpsB.timestamp) / 1000.0D;
      TurnSample turnSample = new TurnSample();
      turnSample.timestamp = gpsB.timestamp;
      turnSample.curvatureRate = (speed1 - speed0) / dtSeconds;
      this.turnSamples.add(turnSample);
    }

    if (this.gpsBuffer.snapshot().size() < 5) {
      return;
    }

    List<GPS> gpsList = this.gpsBuffer.snapshot();
    GPS p0 = gpsList.get(0);
    GPS p1 = gpsList.get(1);
    GPS p2 = gpsList.get(2);
    GPS p3 = gpsList.get(3);
    GPS p4 = gpsList.get(4);

    // Four speed slopes are taken relative to position 2, plus a curvature term built from the
    // average speed after position 2 minus the average before, scaled by 2 over the total span.
    double accel1 = (p2.rawSpeed - p0.rawSpeed) / ((double) (p2.timestamp - p0.timestamp) / 1000.0D);
    double accel2 = (p2.rawSpeed - p1.rawSpeed) / ((double) (p2.timestamp - p1.timestamp) / 1000.0D);
    double accel3 = (p3.rawSpeed - p2.rawSpeed) / ((double) (p3.timestamp - p2.timestamp) / 1000.0D);
    double accel4 = (p4.rawSpeed - p2.rawSpeed) / ((double) (p4.timestamp - p2.timestamp) / 1000.0D);

    double distA = GeoMath.haversineDistance(p0.latitude, p0.longitude, p2.latitude, p2.longitude);
    double distB = GeoMath.haversineDistance(p4.latitude, p4.longitude, p2.latitude, p2.longitude);
    double segA = (double) (p2.timestamp - p0.timestamp) / 1000.0D;
    double segB = (double) (p4.timestamp - p2.timestamp) / 1000.0D;
    double segTotal = (double) (p4.timestamp - p0.timestamp) / 1000.0D;
    double curvature = 2.0D * (distB / segB - distA / segA) / segTotal;

    // accel1 and accel4 are counted twice and curvature three times, then the mean of the three
    // middle sorted values becomes decelScore. Sorted values -3, -2, -2, -1, -1, -1, 0, 0, 1 give
    // -1.
    double[] speedFeatures = {accel1, accel1, accel2, accel3, accel4, accel4, curvature, curvature, curvature};
    Arrays.sort(speedFeatures);
    double medianScore =
        (speedFeatures[3] + speedFeatures[4] + speedFeatures[5]) / 3.0D;

    SpeedSample sample = new SpeedSample();
    sample.timestamp = p2.timestamp;
    sample.gps = p2;
    sample.decelScore = medianScore;
    this.speedSamples.add(sample);
  }

  @Override
  public final void onTick(long timestamp) {
    detectHardBrake(nextWindowStart, nextWindowEnd);
  }

  private void detectHardBrake(long windowStartMs, long windowEndMs) {
    SpeedSample speedSample = findSpeedSample(windowStartMs, windowEndMs);
    TurnSample turnSample = findTurnSample(windowStartMs, windowEndMs);

    // A range with no speed sample or no turn sample reports nothing.
    if (speedSample == null || turnSample == null) {
      return;
    }

    if (!isHardBrakeCandidate(speedSample.decelScore, turnSample.curvatureRate)) {
      return;
    }

    double peakAccel = findPeakAccel(speedSample.timestamp);
    double maxGyroRms = maxGyroRms(windowStartMs, windowEndMs);
    double severity = scoreHardBrake(
        speedSample.decelScore,
        turnSample.curvatureRate,
        peakAccel,
        maxGyroRms);

    if (severity <= -3.6) {
      reportHardBrake(speedSample, severity);
    }
  }

  /**
   * Returns the sample with the lowest decelScore in the range. Because the test is >=, a tie goes
   * to the later sample. The -1 start value is overwritten at index 0, and an empty range returns
   * null.
   */
  private SpeedSample findSpeedSample(long windowStartMs, long windowEndMs) {
    List<SpeedSample> winSamples = this.speedSamples.getRange(windowStartMs, windowEndMs);
    double minScore = -1.0D;
    SpeedSample peakSample = null;

    for (int i = 0; i < winSamples.size(); i++) {
      if (i == 0 || minScore >= winSamples.get(i).decelScore) {
        minScore = winSamples.get(i).decelScore;
        peakSample = winSamples.get(i);
      }
    }
    return peakSample;
  }

  /**
   * Uses the same minimum search as findSpeedSample, applied to curvatureRate.
   */
  private TurnSample findTurnSample(long windowStartMs, long windowEndMs) {
    List<TurnSample> winSamples = this.turnSamples.getRange(windowStartMs, windowEndMs);
    double minCurvature = -1.0D;
    TurnSample peakSample = null;
    for (int i = 0; i < winSamples.size(); i++) {
      if (i == 0 || minCurvature >= winSamples.get(i).curvatureRate) {
        minCurvature = winSamples.get(i).curvatureRate;
        peakSample = winSamples.get(i);
      }
    }
    return peakSample;
  }

  /**
   * Jerk is computed over ±8 s but kept only within ±7 s of the reference, and acceleration is
   * read over ±7 s. The result is the peakAccel of the peak closest in time to the reference, with
   * ties going to the later peak, or 0 when there are no peaks.
   */
  private double findPeakAccel(long referenceTimeMs) {
    List<JerkSample> jerkSamples = computeJerkSamples(referenceTimeMs - 8000L, referenceTimeMs + 8000L, referenceTimeMs);
    List<AccelSample> accelSamples = this.accelHistory.getRange(referenceTimeMs - 7000L, referenceTimeMs + 7000L);
    List<AccelPeak> peaks = findPeaks(jerkSamples, accelSamples);

    double bestDistance = -1.0D;
    double bestPeakAccel = 0.0D;

    for (int i = 0; i < peaks.size(); i++) {
      double distance = Math.abs(peaks.get(i).timestamp - referenceTimeMs);
      if (i == 0 || distance <= bestDistance) {
        bestDistance = distance;
        bestPeakAccel = peaks.get(i).peakAccel;
      }
    }
    return bestPeakAccel;
  }

  /**
   * The reported magnitude is the absolute value of the severity score. Start and end locations
   * are both set to the fix stored with the speed sample.
   */
  private void reportHardBrake(SpeedSample speedSample, double featureScore) {
    JSONObject json = new JSONObject();
    try {
      json.put("magnitude_mps2", Math.abs(featureScore));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Event.EventBuilder builder = new Event.EventBuilder(
        EventType.HardBrake, "sdk_hard_brake_v1", speedSample.timestamp, this.prod);
    builder.data = json.toString();
    GPS gps = speedSample.gps;
    Event.EventBuilder locatedBuilder = builder.setStartLocation(gps.latitude, gps.longitude);
    this.forwardEvent(locatedBuilder.setEndLocation(gps.latitude, gps.longitude).buildEvent());
  }

  private double maxGyroRms(long windowStartMs, long windowEndMs) {
    List<Motion> motions = this.motionHistory.getRange(windowStartMs, windowEndMs);
    // Fewer than 10 motion points return 0, which removes the gyroscope term from the score.
    // Otherwise the result is the largest per-axis RMS.
    if (motions.isEmpty() || motions.size() < 10) {
      return 0.0D;
    }
    double sumX = 0.0D;
    double sumY = 0.0D;
    double sumZ = 0.0D;
    int count = 0;
    for (Motion m : motions) {
      sumX += m.gyroscopeX * m.gyroscopeX;
      sumY += m.gyroscopeY * m.gyroscopeY;
      sumZ += m.gyroscopeZ * m.gyroscopeZ;
      count++;
    }
    double rmsX = Math.sqrt(sumX / count);
    double rmsY = Math.sqrt(sumY / count);
    double rmsZ = Math.sqrt(sumZ / count);

    return Math.max(Math.max(rmsX, rmsY), rmsZ);
  }

  /**
   * Each jerk averages three consecutive rates, i→i+1, i+1→i+2 and i+2→i+3, and is stamped at i+1.
   * The loop bound means fewer than four acceleration samples yield no jerk at all.
   */
  private List<JerkSample> computeJerkSamples(long windowStartMs, long windowEndMs, long referenceTimeMs) {
    List<AccelSample> accelSamples = this.accelHistory.getRange(windowStartMs, windowEndMs);
    List<JerkSample> jerkSamples = new ArrayList<>();

    for (int i = 0; i < accelSamples.size() - 3; i++) {
      AccelSample a0 = accelSamples.get(i);
      AccelSample a1 = accelSamples.get(i + 1);
      double jerk1 = accelRate(a0, a1);

      AccelSample a2 = accelSamples.get(i + 1);
      AccelSample a3 = accelSamples.get(i + 2);
      double jerk2 = accelRate(a2, a3);

      AccelSample a4 = accelSamples.get(i + 2);
      AccelSample a5 = accelSamples.get(i + 3);
      double jerk3 = accelRate(a4, a5);

      double avgJerk = (jerk1 + jerk2 + jerk3) / 3.0D;
      JerkSample jerkSample = new JerkSample();
      jerkSample.timestamp = accelSamples.get(i + 1).timestamp;
      jerkSample.jerk = avgJerk;

      if (jerkSample.timestamp >= referenceTimeMs - 7000L
          && jerkSample.timestamp <= referenceTimeMs + 7000L) {
        jerkSamples.add(jerkSample);
      }
    }
    return jerkSamples;
  }

  /**
   * Jerk and acceleration samples are paired by index, not by timestamp, up to the shorter list. A
   * peak opens when jerk rises above 0.75 with none open, then tracks the highest acceleration
   * seen (ties go to the later sample). It is marked declining once jerk falls below -0.1, and is
   * closed and kept when a later jerk is above -0.1. A peak still open at the end is dropped.
   */
  private static List<AccelPeak> findPeaks(List<JerkSample> jerkSamples, List<AccelSample> accelSamples) {
    List<AccelPeak> peaks = new ArrayList<>();
    int n = Math.min(jerkSamples.size(), accelSamples.size());

    long peakStart = -1L;
    AccelPeak peak = null;
    boolean lookForDecline = false;

    for (int i = 0; i < n; i++) {
      double jerk = jerkSamples.get(i).jerk;

      if (jerk > 0.75D && peakStart == -1L) {
        peakStart = jerkSamples.get(i).timestamp;
        peak = new AccelPeak();
        peak.timestamp = accelSamples.get(i).timestamp;
        peak.peakAccel = accelSamples.get(i).accelMagnitude;
      } else {
        if (peakStart != -1L) {
          if (peak.peakAccel <= accelSamples.get(i).accelMagnitude) {
            peak.timestamp = accelSamples.get(i).timestamp;
            peak.peakAccel = accelSamples.get(i).accelMagnitude;
          }
          if (jerk < -0.1D) {
            lookForDecline = true;
            continue;
          }
        }
        if (lookForDecline && jerk > -0.1D) {
          peaks.add(peak);
          peakStart = -1L;
          lookForDecline = false;
        }
      }
    }
    return peaks;
  }

  /**
   * A zero time step returns 0 instead of dividing by zero.
   */
  private static double accelRate(AccelSample before, AccelSample after) {
    double dtSeconds = (double) (after.timestamp - before.timestamp) / 1000.0D;
    if (dtSeconds == 0.0D) {
      return 0.0D;
    }
    return (after.accelMagnitude - before.accelMagnitude) / dtSeconds;
  }

  private static double medianSpeed(GPS gps1, GPS gps2, GPS gps3) {
    List<Double> speeds = Arrays.asList(gps1.rawSpeed, gps2.rawSpeed, gps3.rawSpeed);
    return MedianFilter.median(speeds);
  }

  public static Boolean hasRequiredSensors(DeviceInfo deviceInfo)
  {
    return Boolean.valueOf(deviceInfo.isAvailable("accelerometer")
        && deviceInfo.isAvailable("gps"));
  }

  /**
   * Lower means harder braking. For decel -4, curvature -3, peak 2 and gyro 0.1, the score is
   * -1.958 - 0.8673 - 1.1682 + 0.129 - 0.9336 = -4.798, which is at or below -3.6 and so gets
   * reported.
   */
  private static double scoreHardBrake(double decelScore, double curvatureRate, double peakAccel, double gyroRms) {
    return 0.4895D * decelScore
        + 0.2891D * curvatureRate
        + (-0.5841D) * peakAccel
        + 1.29D * gyroRms
        + (-0.9336D);
  }

  /**
   * For decel -4 and curvature -3, the score is -2.93 - 2.2581 - 0.3811 = -5.569, which is at or
   * below -1.5, so the pair passes as a candidate.
   */
  private static boolean isHardBrakeCandidate(double decelScore, double curvatureRate) {
    double score = 0.7325D * decelScore
        + 0.7527D * curvatureRate
        + (-0.3811D);
    return score <= -1.5D;
  }

  /**
   * One sample per accepted fix once four fixes are buffered. Timestamped lets
   * TimedBuffer.getRange select it by time.
   */
  static class TurnSample implements Timestamped {
    long timestamp;
    double curvatureRate;

    private TurnSample() {
    }

    @Override
    public long getTimestamp() {
      return this.timestamp;
    }
  }

  /**
   * One sample per motion point, read back by range for jerk and peak search.
   */
  static class AccelSample implements Timestamped {
    long timestamp;
    double accelMagnitude;

    private AccelSample() {
    }

    @Override
    public long getTimestamp() {
      return this.timestamp;
    }
  }

  /**
   * One sample per accepted fix once five are buffered. It keeps the middle fix so the event can
   * be located.
   */
  static class SpeedSample implements Timestamped {
    long timestamp;
    GPS gps;
    double decelScore;

    private SpeedSample() {
    }

    @Override
    public long getTimestamp() {
      return this.timestamp;
    }
  }

  /**
   * Built on demand in computeJerkSamples and never buffered.
   */
  static final class JerkSample implements Timestamped {
    long timestamp;
    double jerk;

    private JerkSample() {
    }

    @Override
    public final long getTimestamp() {
      return this.timestamp;
    }
  }

  /**
   * One closed peak from findPeaks, holding the time and size of its highest acceleration.
   */
  static final class AccelPeak implements Timestamped {
    long timestamp;
    double peakAccel;

    private AccelPeak() {
    }

    @Override
    public final long getTimestamp() {
      return this.timestamp;
    }
  }
}
