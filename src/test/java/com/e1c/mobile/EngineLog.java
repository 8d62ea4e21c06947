package com.e1c.mobile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Collects the lines that the engine stand-in prints while a test runs. */
public class EngineLog implements AutoCloseable {
	/**
	 * Kept so close can put it back and pass the captured output on to the real console.
	 */
	private final PrintStream original = System.out;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public EngineLog() {
		System.setOut(new PrintStream(bytes, true));
	}

	/** The engine's lines so far, without the "engine: " prefix. */
	public synchronized List<String> lines() {
		List<String> result = new ArrayList<>();
		for (String line : bytes.toString().split("\n"))
			if (line.startsWith("engine: "))
				result.add(line.substring(8));
		return result;
	}

	/** The first line that starts with the prefix, or null. */
	public String find(String prefix) {
		for (String line : lines())
			if (line.startsWith(prefix))
				return line;
		return null;
	}

	@Override
	public void close() {
		// Restored before echoing, so the echo is not captured into bytes again.
		System.setOut(original);
		original.print(bytes);
	}
}
