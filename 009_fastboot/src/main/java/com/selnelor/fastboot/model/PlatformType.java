package com.selnelor.fastboot.model;

public enum PlatformType {
    /**
     * Selects the build flavour without the CA features.
     */
    NonCA,      //not ca
    CA,         //ca
}
