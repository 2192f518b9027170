// Stand-in for a relocated copy of commons-codec's Base64 (not served): URL-safe Base64 without padding,
// handed on to the JDK's encoder.
package org.myapache.commons.codec.binary;

public class Base64 {
	public static String encodeBase64URLSafeString(byte[] data) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
