/* Stand-in for the web platform's self-refreshing cache: loads when the application context starts and again at each refresh interval. */
package com.melvitix.pe.cache;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.SmartLifecycle;

public abstract class AutoFreshCachedData implements SmartLifecycle {
	protected Log log = LogFactory.getLog(getClass());

	private final ReentrantLock lock = new ReentrantLock();

	/** Seconds between two refreshes; 0 loads only at start. */
	private long refreshInterval;

	private Timer timer;

	protected abstract void updateCacheInner();

	protected void lockCache() {
		lock.lock();
	}

	protected void unlockCache() {
		lock.unlock();
	}

	/** Reloads the cache under its lock, so no lookup sees a half-built cache. */
	public void refresh() {
		lockCache();
		try {
			updateCacheInner();
		} finally {
			unlockCache();
		}
	}

	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public synchronized void start() {
		refresh();
		if (refreshInterval > 0) {
			timer = new Timer(getClass().getName(), true);
			timer.schedule(new TimerTask() {
				public void run() {
					try {
						refresh();
					} catch (RuntimeException e) {
						log.error("fail_to_refresh_cache", e);
					}
				}
			}, refreshInterval * 1000, refreshInterval * 1000);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public synchronized boolean isRunning() {
		return timer != null;
	}

	public boolean isAutoStartup() {
		return true;
	}

	public void stop(Runnable callback) {
		stop();
		callback.run();
	}

	public int getPhase() {
		return 0;
	}
}
