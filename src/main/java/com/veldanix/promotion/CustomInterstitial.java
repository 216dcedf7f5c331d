package com.veldanix.promotion;

import java.io.File;

/**
 * The files of one loaded interstitial and the ad they belong to.
 */
public class CustomInterstitial {
    public File videoFile;
    public File ivHeaderFile;
    public File ivLogoFile;
    public File ivPlayFile;
    /**
     * The waterfall entry that these files were downloaded for.
     */
    public Waterfall.AdData adData;
}
