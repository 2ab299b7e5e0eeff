/*
 * Remembers the last bufferSize IDs in a circular array, with a set for fast has lookups. Once
 * full, each push evicts the oldest: with size 3, pushing a, b, c, d drops a.
 */
package com.telvelor.hyperconference.net;

import java.util.HashSet;
import java.util.Set;

class PacketIDBuffer<T> {
	int count = 0;
	int position = 0;
	private T buffer[];
	private Set<T> lookup = new HashSet<T>();
	public PacketIDBuffer(int bufferSize) {
		buffer = (T[]) new Object[bufferSize];
	}
	public void push(T id) {
		if (count == buffer.length) {
			lookup.remove(buffer[position]);
		} else {
			count++;
		}
		lookup.add(id);
		buffer[position] = id;
		position = (position + 1) % buffer.length;
	}
	public boolean has(short id) {
		return lookup.contains(id);
	}
}
