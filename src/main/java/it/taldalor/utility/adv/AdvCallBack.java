/*
 * Receives the loaded or failed ad view after each load attempt.
 */
package it.taldalor.utility.adv;

public interface AdvCallBack<T> {
    void loadSuccess(T view);
    void loadFailed(T view);
}
