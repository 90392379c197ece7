package com.lorvevel.sdk.api.message;

/** The left and right earbuds' three response curves each; a missing side is null. */
public class LorvevelFullAdaptiveAncPerformanceInfo {
    public final boolean partnerExisting;
    public final double[][] left;
    public final double[][] right;

    public LorvevelFullAdaptiveAncPerformanceInfo(boolean partnerExisting, double[] left0, double[] left1, double[] left2,
                                                  double[] right0, double[] right1, double[] right2) {
        this.partnerExisting = partnerExisting;
        this.left = left0 == null ? null : new double[][]{left0, left1, left2};
        this.right = right0 == null ? null : new double[][]{right0, right1, right2};
    }
}
