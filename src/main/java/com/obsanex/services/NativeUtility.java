/*
 * Declares static native methods that each return a String from native code; AppController uses
 * getHost as the address for its TLS setup.
 */
package com.obsanex.services;

public class NativeUtility {
    public static native String getAccessKey();
    public static native String getSALTKey();
    public static native String getAlgorithm();
    public static native String getAlgorithmMode();
    public static native String getLegalEntityKey();
    public static native String getNativeDynamicKey();
    public static native String getHost();
    public static native String getFileUploadHost();
    public static native String getClientHost();
}
