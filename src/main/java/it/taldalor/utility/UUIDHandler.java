/*
 * Produces stable identifiers for the device and the installation, plus MD5 hashes of credentials.
 * The installation id is a random UUID written once to the app's files directory and cached in a
 * static field. getUUID prefers the Android ID, then the build serial, then that installation id,
 * and caches the result for the life of the process.
 */
package it.taldalor.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class UUIDHandler {

	private static String mDeviceId = null;
	private static final String FILE_MODE_READ_ONLY = "r";
	private static final String INSTALLATION_ID_FILENAME = "INSTALLATION_ID";
	private static String mInstallationId = null;

	/**
	 * Synchronized so that two first calls in one process cannot both create the file; file errors
	 * are rethrown unchecked.
	 */
	public synchronized static String getInstallationId(Context context) {

		if (mInstallationId == null) {

			File installation = new File(context.getFilesDir(),
					INSTALLATION_ID_FILENAME);
			try {
				if (!installation.exists())
					writeInstallationId(installation);
				mInstallationId = readInstallationId(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return mInstallationId;
	}

	private static String readInstallationId(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation,
				FILE_MODE_READ_ONLY);
		// Reads the whole file, so the id is exactly the string writeInstallationId wrote.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationId(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}


	// METODO PER IL CALCOLO DELL' UUID TALDALOR DEL DEVICE
	public static String getUUID(Context context) {

		if (mDeviceId == null) {

			final String androidId = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// A null or empty ID, or the one excluded fixed value, falls through to the serial or
			// the installation id; the prefix records which source was used.
			if (androidId != null && !androidId.equals("")
					&& !androidId.equalsIgnoreCase("9774d56d682e549c"))
				mDeviceId = "android-a-" + androidId;
			else {

				if (Build.VERSION.SDK_INT >= 9)
					if (Build.SERIAL != null && !Build.SERIAL.equals(""))
						mDeviceId = "android-s-" + Build.SERIAL;
					else
						mDeviceId = "android-i-"
								+ getInstallationId(context);
				else
					mDeviceId = "android-i-" + getInstallationId(context);
			}
		}

		return mDeviceId;
	}

	public static String getHash(String username, String password) {

		return generateMD5Base64(username + ":" + password);
	}


    /**
     * Base64.DEFAULT adds line breaks, which are stripped so the 16-byte digest becomes one
     * 24-character string; returns null when MD5 is unavailable.
     */
    private static String generateMD5Base64(String toHash) {

		String md5b64 = null;

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(toHash.getBytes());
			md5b64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			md5b64 = md5b64.replaceAll("\n", "");

		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}

		return md5b64;
	}

	public static String getDeviceId(Context context) {
		return getUUID(context);
	}

	public static String getHash(String pwd) {

		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(pwd.getBytes());
			byte messageDigest[] = digest.digest();

			// BigInteger drops leading zeros, so the loop pads back to 32 digits: a digest
			// starting with 0x0f gives 31 digits and gains one zero.
			BigInteger big = new BigInteger(1, messageDigest);
			String hex = big.toString(16);

			while (hex.length() < 32) {

				hex = "0" + hex;
			}

			return hex;

		} catch (NoSuchAlgorithmException e) {

			// fall back to the unhashed input
		}
		return pwd;
	}
}
