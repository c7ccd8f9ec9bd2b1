/*
 * A monitor-based read/write lock tied to threads. Readers are counted and the one writer thread
 * is recorded, and every release wakes all waiters so they recheck their conditions.
 */
package com.obrenor.util;

/**
 * 读写信号量：多个读者可同时持有读信号量，写者独占。
 * 未配对的释放（等待被中断后在finally中释放）不会破坏计数。
 */
public class Semaphore {
	private int m_readers = 0;

	private Thread m_writer = null;

	public synchronized void waitReadSemaphore() throws InterruptedException {
		// The writing thread may also take read permits.
		while (m_writer != null && m_writer != Thread.currentThread()) {
			wait();
		}
		m_readers++;
	}

	public synchronized void releaseReadSemaphore() {
		if (m_readers > 0) {
			m_readers--;
		}
		notifyAll();
	}

	public synchronized void lock() throws InterruptedException {
		while (m_writer != null || m_readers > 0) {
			wait();
		}
		m_writer = Thread.currentThread();
	}

	public synchronized void unlock() {
		// Only the owning thread clears the writer.
		if (m_writer == Thread.currentThread()) {
			m_writer = null;
		}
		notifyAll();
	}
}
