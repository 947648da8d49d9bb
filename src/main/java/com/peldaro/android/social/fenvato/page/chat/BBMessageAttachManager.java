/*
 * Downloads and uploads chat file attachments through one shared instance. downloadAttach puts a
 * message and listener on a queue guarded by the instance's lock and starts a worker while fewer
 * than five are alive. Each worker takes entries from the head of the queue and runs download, and
 * it ends when the queue is empty or stopFlag is set. A failed download is queued again after a
 * one-second pause until its retryCount reaches 3. uploadAttach runs on its own thread, tries the
 * storage upload up to three times, and posts the result to the UI thread. stopDownloads sets
 * stopFlag, waits for the workers and empties the queue.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.peldaro.android.social.fenvato.BBAppResources;
import com.peldaro.android.social.fenvato.azure.storage.BBAzureStorageManager;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.signal.chat.BBFileChatMessage;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import junit.framework.Assert;

import org.apache.http.Header;

public class BBMessageAttachManager {
	public interface DownloadResultListener {
		void onSuccess(BBFileChatMessage message);

		void onFailure(BBFileChatMessage message);
	}

	public interface UploadResultListener {
		void onSuccess(BBFileChatMessage message);

		void onFailure(BBFileChatMessage message);
	}

	private ArrayList<Object> uploads;
	/**
	 * Shared by all workers; stopDownloads cancels its requests.
	 */
	SyncHttpClient mSClient = new SyncHttpClient();
	private ArrayList<Thread> mWorkThreads = new ArrayList<Thread>();
	/**
	 * Upper bound on live worker threads, checked in downloadAttach.
	 */
	private static int MAX_CONCURRENT_DOWNLOAD_COUNT = 5;
	private Context mContext;

	/**
	 * Worker loop: it takes the queue head under the lock, downloads outside the lock so other
	 * workers and callers are not blocked, then pauses 100 ms.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			while (true) {
				Pair<BBFileChatMessage, DownloadResultListener> item;
				boolean isAvailable = false;
				synchronized (BBMessageAttachManager.this) {
					if (stopFlag) {
						mWorkThreads.remove(Thread.currentThread());
						break;
					}

					// A worker takes itself out of mWorkThreads under the lock before it exits, so
					// the next downloadAttach call sees a free slot and starts a replacement.
					if (downloads.size() <= 0) {
						mWorkThreads.remove(Thread.currentThread());
						break;
					}

					item = downloads.get(0);
					downloads.remove(0);
					isAvailable = (item != null);
				}

				Assert.assertTrue(isAvailable == true);

				download(item);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Pending (message, listener) pairs in arrival order; they are read and changed only while the
	 * instance is locked.
	 */
	private ArrayList<Pair<BBFileChatMessage, DownloadResultListener>> downloads = new ArrayList<Pair<BBFileChatMessage, DownloadResultListener>>();
	private static BBMessageAttachManager instance = null;
	private boolean stopFlag = false;

	/**
	 * Each call replaces the stored context, so later path lookups and UI posts use the latest
	 * caller's context.
	 */
	public static BBMessageAttachManager getInstance(Context context) {
		if (instance == null) {
			instance = new BBMessageAttachManager(context);
		}
		instance.setContext(context);
		return instance;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	BBMessageAttachManager(Context context) {
		setContext(context);
	}

	public void downloadAttach(BBFileChatMessage message,
			DownloadResultListener listener) {
		synchronized (BBMessageAttachManager.this) {
			stopFlag = false;
			synchronized (BBMessageAttachManager.this) {
				// Skip messages that are already queued
				for (Pair<BBFileChatMessage, DownloadResultListener> msg : downloads) {
					// Only entries still waiting are checked, so a message a worker has already
					// taken can be queued a second time.
					if (msg.first.rid == message.rid) {
						return;
					}
				}

				downloads.add(new Pair<BBFileChatMessage, DownloadResultListener>(
						message, listener));

				// At the limit, no thread is started and the entry waits for a running worker to
				// reach it.
				if (mWorkThreads.size() < MAX_CONCURRENT_DOWNLOAD_COUNT) {
					Thread thread = new Thread(mRunnable);
					thread.start();
					mWorkThreads.add(thread);
				}
			}
		}
	}

	protected void download(
			final Pair<BBFileChatMessage, DownloadResultListener> item) {
		final BBFileChatMessage message = item.first;
		final DownloadResultListener listener = item.second;

		// Names look like file_<millis>_<thread id>.amr. Each worker runs one download at a time, so
		// names stay distinct.
		String downloadPath = BBAppResources.getInstance(mContext)
				.getAudioDirectoryPath()
				+ "/file_" + (new Date()).getTime() + "_"
				+ Thread.currentThread().getId() + ".amr";
		// SyncHttpClient blocks this worker for the request and runs the handler on this same
		// thread, so download listeners are called off the UI thread.
		mSClient.get(message.url, new FileAsyncHttpResponseHandler(new File(
				downloadPath)) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// Once stopDownloads has set stopFlag, a result is dropped: the message is left
				// unchanged and the listener is not called.
				synchronized (BBMessageAttachManager.this) {
					if (stopFlag)
						return;
				}

				message.localUrl = file.getAbsolutePath();
				message.isUpdated = true;

				if (listener != null)
					listener.onSuccess(message);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, File file) {
				synchronized (BBMessageAttachManager.this) {
					if (stopFlag)
						return;
				}

				// Retries re-enter the queue. Starting from retryCount 0, failures raise it to 1,
				// 2 and then 3, and the fourth failure reaches the else branch, for four attempts
				// in all.
				if (message.retryCount < 3) {
					file.delete();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							message.retryCount++;
							// Going back through downloadAttach sets stopFlag to false again and
							// may start a fresh worker.
							downloadAttach(message, listener);
						}
					}).start();
				} else {
					// The partial file is deleted after each failed attempt, including the last.
					file.delete();
					RemoteLogger.e(
							BBMessageAttachManager.class.getCanonicalName(),
							String.format(
									"Failed to download - %s, Error - %s",
									message.url, e));

					if (listener != null)
						listener.onFailure(message);
				}
			}
		});
	}

	/**
	 * Each call gets its own thread, so concurrent uploads are not limited. Callbacks go through
	 * runOnUiThread, which requires mContext to be an Activity whenever a listener is given.
	 */
	public void uploadAttach(final BBFileChatMessage message,
			final UploadResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BBAzureStorageManager sManager = BBAzureStorageManager
						.getInstance(mContext);

				String cContainerName = "audio";
				String blobPrefix = "chat_";
				String blobSuffix = ".anr";

				for (int i = 0; i < 3; ++i) {
					message.url = sManager.upload(sManager.getContianer(cContainerName), new File(
							message.localUrl), blobPrefix, blobSuffix);
					// message.url holds the result of each attempt, so three failures leave it
					// null.
					if (message.url != null) {
						if (listener != null) {
							((Activity) mContext)
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listener.onSuccess(message);
										}
									});
						}

						return;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (listener != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onFailure(message);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sets stopFlag, cancels requests, then interrupts and waits for each worker before clearing
	 * the queue. The workers are waited for outside the lock, which they need to end.
	 */
	public void stopDownloads() {
		ArrayList<Thread> workers;
		synchronized (BBMessageAttachManager.this) {
			stopFlag = true;
			mSClient.cancelAllRequests(true);
			workers = new ArrayList<Thread>(mWorkThreads);
		}
		for (Thread t : workers) {
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (BBMessageAttachManager.this) {
			// stopFlag is cleared only after every worker has ended, so later downloadAttach calls
			// and callbacks run normally.
			stopFlag = false;

			downloads.clear();
		}
	}
}
