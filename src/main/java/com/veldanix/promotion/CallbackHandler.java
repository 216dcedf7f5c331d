package com.veldanix.promotion;

/**
 * Holds the game's callbacks for the interstitial, so that they outlive one PromotionManager load.
 */
public class CallbackHandler {

    private static CallbackHandler instance = null;

    public PromotionActivity.PromotionActivityCallbacks callbacks = new PromotionActivity.PromotionActivityCallbacks();

    /**
     * Created on first use and returned on every later call, so callbacks set once stay for later
     * loads.
     */
    public static CallbackHandler getInstance() {
        if (instance == null)
            instance = new CallbackHandler();

        return instance;
    }
}
