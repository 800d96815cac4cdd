/*
 * Declares an empty public class holding no state or behaviour.
 */
package com.lanmerel.cloud.obd.three.global;

public class YhGlobal {
}
