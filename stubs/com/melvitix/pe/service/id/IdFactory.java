/* Stand-in for the web platform's id generator: ascending numbers from 1. */
package com.melvitix.pe.service.id;

import java.util.concurrent.atomic.AtomicLong;

public class IdFactory {
	private final AtomicLong next = new AtomicLong(1);

	public String generate() {
		return String.valueOf(next.getAndIncrement());
	}
}
