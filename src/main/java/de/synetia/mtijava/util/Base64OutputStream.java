/*
 * Base64-encodes the given text as UTF-8 once, in the constructor, then writes the ASCII form of
 * the result to the wrapped stream and flushes it. getEncodedTxt returns that same string.
 */
package de.synetia.mtijava.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Schreibt den übergebenen Text Base64-kodiert in den Stream (Basic-Autorisierung).
 */
public class Base64OutputStream extends FilterOutputStream {
	private String encodedTxt;

	public Base64OutputStream(OutputStream out, String text) {
		super(out);
		encodedTxt = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
		// An IOException from the write is only printed, so construction still completes and
		// encodedTxt is already set.
		try {
			write(encodedTxt.getBytes(StandardCharsets.US_ASCII));
			flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getEncodedTxt() {
		return encodedTxt;
	}
}
