/*
 * Hands out increasing request codes from one atomic counter shared by all threads, starting at 1.
 */
package com.mivorio.dev704580.app802972;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, a new one each call so that they don't replace each other. */
public class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
