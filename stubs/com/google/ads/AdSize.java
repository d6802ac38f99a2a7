/*
 * Stand-in for the ad service's banner size; the stand-in AdView takes its parent's size instead.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
