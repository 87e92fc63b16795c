package eu.beltavel.globechallenge;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Util {
	/** versionCode of the app, which is also the version of the countries database. */
	public static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hex MD5 of the text, 32 lower case digits. */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
