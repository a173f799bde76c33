/*
 * Common loading entry points that FactoryAdv returns to callers.
 */
package it.taldalor.utility.adv;

public interface AdvInterface {
    void loadBanner();
    void loadInterstitial();
}
