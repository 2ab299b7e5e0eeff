package com.telvelor.hyperconference.codec;

/**
 * Some common interface for all type of codecs for ease of use.
 */

public interface Codec {
	
}
