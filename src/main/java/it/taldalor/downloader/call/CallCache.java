/*
 * Posts form parameters to a URL and parses the response into a reflectively created IParsable.
 * The raw text is cached in files-dir/cache under a name derived from the URL and parameters.
 * callCached tries the cache file first and goes to the network only if that yields nothing
 * parsable. callRetry goes to the network first. Both write a successfully parsed network response
 * to the cache and fall back to the cached file when the network gives nothing usable.
 */
package it.taldalor.downloader.call;

import android.content.Context;

import it.taldalor.network.NetworkUtility;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class CallCache {

	public static <T> T callRetry(Context context, String url, HashMap<String, String> params, Class<T> clazz) {
		return call(context, url, params, clazz, false);
	}

	public static <T> T callCached(Context context, String url, HashMap<String, String> params, Class<T> clazz) {
		return call(context, url, params, clazz, true);
	}

	private static <T> T call(Context context, String url, HashMap<String, String> params, Class<T> clazz,
			boolean cache) {
		File fileCall = getFileCall(context, url, params);
		T obj = null;
		String response;
		// If the cached text fails to parse, obj stays null and the network path below runs as if
		// there were no cache.
		if (cache && fileCall != null && fileCall.exists()) {
			response = readCachefile(fileCall);
			obj = parseObject(response, clazz);
		}
		if (obj == null) {
			response = NetworkUtility.post(url, params);
			if (response != null && !"".equals(response)) {
				obj = parseObject(response, clazz);
				// Only a response that parsed successfully is written, so a bad network reply
				// never replaces a good cached copy.
				if (obj != null && fileCall != null)
					saveCacheFile(fileCall, response);
			}
			// Fallback for an empty or unparsable network reply. If the file does not exist,
			// reading fails or the text does not parse, the result is null.
			if (obj == null && fileCall != null) {
				response = readCachefile(fileCall);
				obj = parseObject(response, clazz);
			}
		}
		return obj;
	}

	private static <T> T parseObject(String response, Class<T> clazz) {
		try {
			// clazz needs a no-argument constructor the caller can access. JSON errors,
			// instantiation errors and NullPointerException (for example, parsing a null response)
			// all produce null.
			return (T) ((IParsable) clazz.newInstance()).parseJson(response);
		} catch (JSONException | InstantiationException | IllegalAccessException | NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}

	// CACHE

	private static File getFileCall(Context context, String url, HashMap<String, String> params) {
		File folderCache = getFolderCache(context);

		// The file name is the MD5 of the URL, followed by the MD5 of params.toString() when
		// params is not null. The same URL with different parameters therefore uses a different
		// file.
		String md5Url = Utility.MD5(url);
		if (params != null) {
			String md5Params = Utility.MD5(params.toString());
			md5Url = md5Url + md5Params;
		}

		File cacheFile = null;
		if (folderCache != null)
			cacheFile = new File(folderCache.getAbsolutePath() + "/" + md5Url);
		return cacheFile;
	}

	public static void clearCache(Context context) {
		FileUtility.deleteFileOrFolder(getFolderCache(context));
	}

	private static File getFolderCache(Context context) {
		String path = context.getFilesDir().getAbsolutePath()
				+ "/cache/";
		File folder = new File(path);
		if (!folder.exists()) {
			// Returning null here makes getFileCall return null, which turns off every cache read
			// and write in call.
			if (!folder.mkdirs()) {
				return null;
			}
		}
		return folder;
	}

	private static boolean saveCacheFile(File file, String response) {
		return FileUtility.writeStringAsFile(response, file.getAbsolutePath());
	}

	private static String readCachefile(File fileCall) {
		String response;
		try {
			response = FileUtility.readFromFile(fileCall);
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}

}
