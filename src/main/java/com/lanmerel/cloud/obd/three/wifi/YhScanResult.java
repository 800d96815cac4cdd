package com.lanmerel.cloud.obd.three.wifi;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class YhScanResult {

}
