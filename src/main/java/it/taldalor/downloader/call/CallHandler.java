/*
 * Runs blocking OkHttp POST requests and parses each reply into an IParsable created from the
 * given class. Form-parameter calls can use a file cache in files-dir/cache, keyed by MD5 of the
 * URL plus MD5 of the parameters. The call, callRetry and callCached entry points pick how that
 * cache is used. The JSON-body call never touches the cache. Each method runs on the caller's
 * thread, so callers must keep it off the main thread.
 */
package it.taldalor.downloader.call;

import android.content.Context;

import it.taldalor.network.NetworkUtility;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.FileUtility;
import it.taldalor.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CallHandler {

	private final static String TAG = "CallHandler";

	/**
	 * oneTime=true: network only. Nothing is read from, written to or fallen back on in the cache.
	 */
	public static <T extends IParsable> T call(Context context, String url, HashMap<String, String> params,
											   Class<T> clazz) {
		return call(context, url, params, clazz, false, true);
	}

	/**
	 * Network first. A parsed reply is cached, and the cached file is used if the network reply is
	 * empty, missing or unparsable.
	 */
	public static <T extends IParsable> T callRetry(Context context, String url, HashMap<String, String> params,
													Class<T> clazz) {
		return call(context, url, params, clazz, false, false);
	}

	/**
	 * Reads the cache file first if it exists and goes to the network only when that does not
	 * parse. Otherwise it behaves like callRetry.
	 */
	public static <T extends IParsable> T callCached(Context context, String url, HashMap<String, String> params,
													 Class<T> clazz) {
		return call(context, url, params, clazz, true, false);
	}

	/**
	 * Sends object as a JSON body with no caching. Any exception, including a missing body or a
	 * null object, is printed and returns null.
	 */
	public static <T extends IParsable> T call(Context context, String url, JSONObject object, Class<T> clazz) {
		try {
			RequestBody body = RequestBody.create(NetworkUtility.JSON, object.toString());
			Request request = new Request.Builder().url(url).post(body).build();
			Response response = NetworkUtility.getClient().newCall(request).execute();
			String responseText = response.body().string();
			DSLog.d(TAG, "Url chiamata: " + url);
			DSLog.d(TAG, "Parametri: " + object);
			DSLog.d(TAG, "Risposta: " + responseText);
			return parseObject(responseText, clazz);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static <T extends IParsable> T call(Context context, String url, HashMap<String, String> params,
                                                Class<T> clazz, boolean cache, boolean oneTime) {
		File fileCall = getFileCall(context, url, params);
		DSLog.d(TAG, "Url chiamata: " + url);
		DSLog.d(TAG, "Parametri: " + params);
		T obj = null;
		String response = null;
		// fileCall is null when the cache folder could not be created. In that case this step and
		// the cache write and fallback below are skipped.
		if (cache && fileCall != null && fileCall.exists()) {
			response = readCachefile(fileCall);
			obj = parseObject(response, clazz);
		}
		if (obj == null) {
			// Entries whose value is null are left out of the form rather than sent as empty
			// fields.
			MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			if (params != null) {
				for (String key : params.keySet()) {
					if (params.get(key) != null) {
						bodyBuilder.addFormDataPart(key, params.get(key));
					}
				}
			}
			MultipartBody body = bodyBuilder.build();
			Request request = new Request.Builder().url(url).post(body).build();
			try {
				// On IOException, response keeps its earlier value. That is either null or cached
				// text that already failed to parse, so the check below yields null again and the
				// cache fallback runs.
				response = NetworkUtility.getClient().newCall(request).execute().body().string();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response != null && !"".equals(response)) {
				obj = parseObject(response, clazz);
				// oneTime calls never write to the cache, so call() cannot change what callRetry
				// and callCached later read.
				if (!oneTime && obj != null && fileCall != null)
					saveCacheFile(fileCall, response);
			}
			if (!oneTime && obj == null && fileCall != null) {
				response = readCachefile(fileCall);
				obj = parseObject(response, clazz);
			}
		}
		return obj;
	}

	private static <T extends IParsable> T parseObject(String response, Class<T> clazz) {
		try {
			// A JSON, reflection or null-pointer failure is logged together with the raw response
			// and returns null, so callers only see a null result.
			return (T) clazz.newInstance().parseJson(response);
		} catch (JSONException | InstantiationException | IllegalAccessException | NullPointerException e) {
			DSLog.e(TAG, "Errore durante il parse di " + clazz.getSimpleName() + " response " + response);
			return null;
		}
	}

	// CACHE

	private static File getFileCall(Context context, String url, HashMap<String, String> params) {
		// Returns null when the cache folder cannot be created. The callers treat that as "no
		// cache".
		File folderCache = getFolderCache(context);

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
		// Returns null if reading throws IOException; the error is logged, not rethrown.
		String response = null;
		try {
			response = FileUtility.readFromFile(fileCall);
		} catch (IOException e) {
			DSLog.e(TAG, "Errore durante la lettura del file in cache " + fileCall.getAbsolutePath());
		}
		return response;
	}

}
