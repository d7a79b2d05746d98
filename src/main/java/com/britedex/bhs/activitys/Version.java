/*
 * Holds the app's version as a mutable static Double.
 */
package com.britedex.bhs.activitys;

// 当前 APP 的版本号，与 AndroidManifest.xml 的 versionName 一致
public class Version {
	public static Double number = 1.0;
}
