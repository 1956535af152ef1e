package com.garvalio.util;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that appends everything written to the Appendable it wraps (Print.getWriter).
 */
public class AppendableWriter extends Writer {
	private final Appendable target;

	public AppendableWriter(Appendable target) {
		this.target = target;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Each write becomes a new String passed to one append call; flush and close have nothing
		// to pass on.
		target.append(new String(cbuf, off, len));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
