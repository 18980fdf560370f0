/*
 * Runs producer() on a worker thread and hands produced items to consumer() on the UI thread in
 * batches, flushing at most about once a second and once more at the end. start() runs before the
 * first batch and finish() after the last. Each run() replaces currentThread, so queued items from
 * an older worker are dropped and that worker's next produce throws InterruptedException.
 * runInThread does everything synchronously on the caller's thread.
 */
package com.brivavik;

import android.app.Activity;

import java.util.LinkedList;

public abstract class ProducerConsumer<TItem> {
	private static final long delay = 1000;
	private final Activity activity;
	private long recent;
	
	public ProducerConsumer(Activity activity) {
		this.activity = activity;
	}
	
	protected void start() {
		
	}
	protected void finish() {
		
	}
	
	protected abstract void consumer(TItem item); // executed in UI thread
	protected abstract void producer() throws InterruptedException; // executed in separate thread

	private Thread currentThread;
	LinkedList<TItem> queue;
	private Thread startThread;
	
	protected final synchronized void produce(TItem item) throws InterruptedException {
		if (Thread.currentThread() != currentThread) {
			throw new InterruptedException();
		} else {
			// runInThread sets recent to Integer.MAX_VALUE, so in that mode items go straight to
			// consumer without queueing.
			if (recent == Integer.MAX_VALUE)
				consumer(item);
			else {
				if (queue == null)
					queue = new LinkedList<TItem>();
				queue.add(item);
				
				long t = System.currentTimeMillis();
				// Example: run() sets recent to now+1000, so the first flush comes with the first
				// item produced over a second later, and the next deadline moves a second past
				// that.
				if (t > recent) {
					doConsume(false);
					recent = t + delay;
				}
			}
		}
	}

	synchronized LinkedList<TItem> takeQueue(Thread t) {
		if (t != currentThread)
			return null;
		
		LinkedList<TItem> q = queue;
		queue = null;
		return q;
	}
	
	private void doConsume(final boolean withFinish) {
		final Thread ct = Thread.currentThread();
		
		final LinkedList<TItem> q = takeQueue(ct);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (startThread == ct) {
					startThread = null;
					start();
				}
				
				if (q != null) {
					for (TItem item : q) {
						if (currentThread == ct)
							consumer(item);
						else
							return;
					}
				}
				
				if (currentThread == ct && withFinish)
					finish();
			}
		});
	}
	
	public synchronized void run() {
		recent = System.currentTimeMillis() + delay;
		
		startThread = currentThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					producer();
					doConsume(true);
				}
				catch (InterruptedException e) {
				}
			}
		});
		
		queue = null;
		currentThread.start();
	}


	public synchronized void runInThread() {
		recent = Integer.MAX_VALUE;
		queue = null;
		startThread = currentThread = Thread.currentThread();

		try {
			start();
			producer();
			finish();
		}
		catch (InterruptedException e) {
		}
	}
}
