/*
 * Holds one trip's scores, keyed by the record timestamp: five categories, each with a numeric
 * score and a StarRating, plus an overall score. The full constructor takes every value with the
 * timestamp last. uploadSizeBytes gives a fixed estimate, and toString prints every score/rating
 * pair on one line.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.internal.Record;
import com.gallevo.sdk.internal.StarRating;

/**
 * Score of one trip, stored at the trip's start timestamp: a score and a rating per category and
 * the overall score.
 */
public class TripInsight extends Record {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TripInsight";

    public double rapidAccelerationScore;
    public StarRating rapidAccelerationRating;
    public double hardBrakeScore;
    public StarRating hardBrakeRating;
    public double hardTurnScore;
    public StarRating hardTurnRating;
    public double phoneUseScore;
    public StarRating phoneUseRating;
    public double overSpeedingScore;
    public StarRating overSpeedingRating;
    public double gallevoScore;

    /**
     * Leaves every score at 0, every rating null and the timestamp unset.
     */
    public TripInsight() {}

    /**
     * Score and rating alternate in category order; all scores are doubles, so swapping two score
     * arguments still compiles and attaches the scores to the wrong categories.
     */
    public TripInsight(double rapidAccelerationScore, StarRating rapidAccelerationRating,
                       double hardBrakeScore, StarRating hardBrakeRating,
                       double hardTurnScore, StarRating hardTurnRating,
                       double phoneUseScore, StarRating phoneUseRating,
                       double overSpeedingScore, StarRating overSpeedingRating,
                       double gallevoScore, long timestamp) {
        this.rapidAccelerationScore = rapidAccelerationScore;
        this.rapidAccelerationRating = rapidAccelerationRating;
        this.hardBrakeScore = hardBrakeScore;
        this.hardBrakeRating = hardBrakeRating;
        this.hardTurnScore = hardTurnScore;
        this.hardTurnRating = hardTurnRating;
        this.phoneUseScore = phoneUseScore;
        this.phoneUseRating = phoneUseRating;
        this.overSpeedingScore = overSpeedingScore;
        this.overSpeedingRating = overSpeedingRating;
        this.gallevoScore = gallevoScore;
        this.timestamp = timestamp;
    }

    /**
     * Each rating counts as 4 bytes: 48 + 20 + 8 = 76 bytes.
     */
    @Override
    public int uploadSizeBytes() {
        // Six doubles, five ratings and the timestamp.
        return 6 * 8 + 5 * 4 + 8;
    }

    @Override
    public String toString() {
        // Each category prints as score/rating, and a null rating prints as the text null through
        // string concatenation, e.g. hardBrake=72.5/null.
        return "TripInsight@" + timestamp
                + " rapidAcceleration=" + rapidAccelerationScore + "/" + rapidAccelerationRating
                + " hardBrake=" + hardBrakeScore + "/" + hardBrakeRating
                + " hardTurn=" + hardTurnScore + "/" + hardTurnRating
                + " phoneUse=" + phoneUseScore + "/" + phoneUseRating
                + " overSpeeding=" + overSpeedingScore + "/" + overSpeedingRating
                + " score=" + gallevoScore;
    }
}
