/*
 * Fixed constants marking this build as a sideloaded, non-Play distribution.
 */
package shop.narutoonline.red.android;

public final class DistributionChannel {
    private DistributionChannel() {
    }

    public static final boolean PLAY = false;
    public static final String NAME = "sideload";
}
