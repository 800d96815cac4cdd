/*
 * Declares an empty public class in com.norroro.commons, without members.
 */
package com.norroro.commons;

public class Test {
}
