/*
 * Cache-then-network loader for page text, keyed by URL. loadUrl reads a cache file named from the
 * URL's hash and, unless alwaysTry is set, hands it straight to the callback. It then starts a
 * UrlLoaderThread that fetches the URL with GET and follows one permanent redirect. The thread
 * reports content through onContentLoaded when nothing was cached, or onNewContent when the
 * content differs from the cache, and then rewrites the cache file. Network failures are retried
 * until the trial number reaches 5; after that onNoConnection gets the cached page and a TryAgain
 * handle. The class also builds the no-connection dialogs.
 */
package com.obnenix.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UrlLoader {

	/**
	 * Methods are called on whatever thread is loading: the caller's thread for a cache hit in
	 * loadUrl, and the loader thread otherwise.
	 */
	public interface UrlLoaderCallback {
		void onContentLoaded(String url, InputStream input);
		void onNewContent(String url, InputStream input);
		/**
		 * oldPage is null when nothing was cached, and tryAgain starts a new fetch.
		 */
		void onNoConnection(String url, InputStream oldPage, TryAgain tryAgain);
		void onMalformedUrl(String url);
	}


	/**
	 * Starts at trial 0 and delivers any cached copy first.
	 */
	public static boolean loadUrl(Activity activity, String url, UrlLoaderCallback callback) {
		return loadUrl(activity, url, callback, 0, false);
	}
	
	/**
	 * Reads only the cache and never the network. Returns null when there is no file or reading
	 * fails.
	 */
	public static String getLoadedUrl(Activity activity, String url) {
		File cache = getFile(activity, url);
		try {
			if (cache.exists()) {
				Log.d("UrlLoader", "Found cache for: "+url);
				FileInputStream fs = new FileInputStream(cache);
				String oldPage = Util.read(fs);
				fs.close();
				return oldPage;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return true if cached content was passed to the callback
	 */
	public static boolean loadUrl(Activity activity, String url, UrlLoaderCallback callback, int trialNr, boolean alwaysTry) {
		// The file name depends only on the URL's hash code, so the same URL finds the same file
		// across runs.
		File cache = getFile(activity, url);
		String oldPage = null;
		boolean result = false;
		try {
			if (cache.exists()) {
				Log.d("UrlLoader", "Found cache for: "+url);
				FileInputStream fs = new FileInputStream(cache);
				String page = Util.read(fs);
				fs.close();
				// With alwaysTry the cached page is not delivered, but it is kept as oldPage so
				// the thread reports onNewContent rather than onContentLoaded.
				if (!alwaysTry) {
					ByteArrayInputStream bs = new ByteArrayInputStream(page.getBytes());
					callback.onContentLoaded(url, bs);
					result = true;
				}
				oldPage = page;
			} else {
				Log.d("UrlLoader", "No cached file: "+url);
			}
		} catch (IOException e) {
		} catch (Exception e) {
		}
		// The network fetch starts even after a cache hit, so a newer copy can replace what was
		// shown.
		new UrlLoaderThread(activity, url, callback, oldPage, trialNr, alwaysTry).start();
		return result;
	}
	
	/**
	 * The cache read and any cache callback also run on the new thread, and loadUrl's return value
	 * is dropped.
	 */
	public static void loadUrlAsync(final Activity activity, final String url, 
			final UrlLoaderCallback callback, final int trialNr, final boolean alwaysTry) {
		new Thread() {
			public void run() {
				loadUrl(activity, url, callback, trialNr, alwaysTry);
			}
		}.start();
	}

	public static void loadUrlAsync(final Activity activity, final String url, final UrlLoaderCallback callback) {
		loadUrlAsync(activity, url, callback, 0, false);
	}

	/**
	 * Also runs on a background thread. It differs from loadUrlAsync only in setting alwaysTry, so
	 * no cached copy is delivered first and the fetched page is always delivered.
	 */
	public static void loadUrlSync(final Activity activity, final String url, final UrlLoaderCallback callback) {
		loadUrlAsync(activity, url, callback, 0, true);
	}

	private static File getFile(Activity activity, String url) {
		String filename="cm_"+Math.abs(url.hashCode());
		return new File(activity.getCacheDir(), filename);
	}

	/**
	 * Holds the cached page from the original load, so a retry compares against, and falls back
	 * to, that same copy.
	 */
	public static class TryAgain {

		private Activity activity;
		private UrlLoaderCallback callback;
		private String url;
		private String oldPage;
		private boolean alwaysTry;

		public TryAgain(Activity activity, UrlLoaderCallback callback, String url, String oldPage, boolean alwaysTry) {
			this.activity = activity;
			this.callback = callback;
			this.url = url;
			this.oldPage = oldPage;
			this.alwaysTry = alwaysTry;

		}

		/**
		 * Starts again at trial 0, which gives a full new round of retries.
		 */
		public void tryAgain() {
			UrlLoaderThread thread = new UrlLoaderThread(activity, url, callback, oldPage, 0, alwaysTry);
			thread.start();		
		}
		
		public void tryAgain(int trialNr) {
			UrlLoaderThread thread = new UrlLoaderThread(activity, url, callback, oldPage, trialNr, alwaysTry);
			thread.start();		
		}

	}

	public static class UrlLoaderThread extends Thread {

		private Activity activity;
		private UrlLoaderCallback callback;
		private String url;
		private String oldPage;
		private int trialNr;
		boolean alwaysTry;

		public UrlLoaderThread(Activity activity, String url, UrlLoaderCallback callback, String oldPage, int trialNr, boolean alwaysTry) {
			this.activity = activity;
			this.callback = callback;
			this.url = url;
			this.oldPage = oldPage;
			this.trialNr = trialNr;
			this.alwaysTry = alwaysTry;
		}

		public void run() {

			try {
				// use GET to load file
				URL url = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				conn.connect();
				int responseCode = conn.getResponseCode();
				// HttpURLConnection throws an IOException here for error status codes, and that
				// leads into the retry path below.
				InputStream is = conn.getInputStream();						
				Log.d("UrlLoader", "Loading: "+this.url);
				String newPage = Util.read(is);
				is.close();
				// Only one 301 hop is followed. The body from the Location target replaces the
				// first one, while callbacks and the cache still use the original URL.
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
					// A 301 without a Location header throws a RuntimeException here, which is
					// handled by the retry branch at the end.
					String location = conn.getHeaderFields().get("Location").get(0);
					url = new URL(location);
					conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();
					is = conn.getInputStream();						
					Log.d("UrlLoader", "Loading: "+this.url);
					newPage = Util.read(is);
					is.close();
				}
				
				//new page loaded
				Log.d("UrlLoader", "Loaded URL: "+this.url);
				// When the content is unchanged and alwaysTry is false, there is no callback and
				// no cache write.
				if (!Util.equals(newPage, oldPage) || alwaysTry) {

					if (oldPage == null) {
						Log.d("UrlLoader", "New content (old null): "+this.url);
						callback.onContentLoaded(this.url, new ByteArrayInputStream(newPage.getBytes()));
					} else {
						Log.d("UrlLoader", "new content: "+this.url);
						callback.onNewContent(this.url, new ByteArrayInputStream(newPage.getBytes()));
					}

					// The cache is written after the callback, so the caller already has the new
					// content even if writing fails.
					try {
						File cache = getFile(activity, this.url);
						FileOutputStream out = new FileOutputStream(cache);
						out.write(newPage.getBytes());
						out.flush();
						out.close();
						// A missing file is raised as a RuntimeException. The IOException handler
						// here does not catch it; the outer RuntimeException handler does, and it
						// refetches.
						if (!cache.exists())
							throw new RuntimeException("Failed creating file: "+cache);
						Log.d("UrlLoader", "Created cachefile: "+getFile(activity, this.url).exists());
					} catch (IOException e) {
						Log.d("UrlLoader", "Failed creating cachefile: "+e.getMessage());
						// failure in writing file
					}

				}

			} catch (MalformedURLException e) {
				Log.d("UrlLoader", "Malformed URL: "+this.url);
				// Malformed URLs are reported once with no retry.
				callback.onMalformedUrl(url);
			} catch (IOException e) {
				Log.d("UrlLoader", "IOException: "+this.url+" "+e.getMessage());
				// Starting from 0, attempts with trial numbers 0 to 4 retry after 50 ms, so the
				// sixth failure (trial 5) is reported.
				if (trialNr < 5) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					// Each retry runs on a fresh thread, and this one ends.
					new TryAgain(activity, callback, url, oldPage, alwaysTry).tryAgain(trialNr+1);
				} else {
					// The cached page is passed as a new stream, or as null when nothing was
					// cached.
					callback.onNoConnection(url,
							oldPage != null ? new ByteArrayInputStream(oldPage.getBytes()) : null,
							new TryAgain(activity, callback, url, oldPage, alwaysTry));
				}
			} catch (RuntimeException e) {
				Log.d("UrlLoader", "IOException: "+this.url+" "+e.getMessage());
				if (trialNr < 5) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
					new TryAgain(activity, callback, url, oldPage, alwaysTry).tryAgain(trialNr+1);
				} else {
					// After the last retry the exception leaves run() uncaught and ends this
					// thread.
					throw e;
				}
			}
		}

	}

	/**
	 * With a cached copy the dialog offers continue and try again; without one it offers go back
	 * and try again. One listener serves every button and tells them apart by the button argument.
	 */
	public static void showNoConnectionDialog(final Main main, final boolean isInCache, final DialogInterface.OnClickListener listener) {
		main.runOnUiThread(new Runnable() {
			public void run() {
				if (isInCache) {
					new AlertDialog.Builder(main)
							.setMessage(main.getLabel("Mobile.App.NoConnectionDialog.InCache"))
							.setPositiveButton(main.getLabel("Mobile.App.NoConnectionDialog.Continue"), listener)
							.setNeutralButton(main.getLabel("Mobile.App.NoConnectionDialog.TryAgain"), listener)
							.show();
				} else {
					new AlertDialog.Builder(main)
							.setMessage(main.getLabel("Mobile.App.NoConnectionDialog.NotInCache"))
							.setNegativeButton(main.getLabel("Mobile.App.NoConnectionDialog.GoBack"), listener)
							.setNeutralButton(main.getLabel("Mobile.App.NoConnectionDialog.TryAgain"), listener)
							.show();
				}
			}
		});

	}
	
	/**
	 * Uses fixed English strings because only an Activity is available here, not Main's labels.
	 */
	public static void showNoConnectionDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage("You need a internet connection to initiate the App for the first time!")
						.setPositiveButton("Try again", listener)
						.setNegativeButton("Close", listener)
						.show();
			}
		});
	}

}
