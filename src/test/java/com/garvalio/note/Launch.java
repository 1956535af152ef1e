package com.garvalio.note;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does from the launcher, then does the page's part for each line of
 * the file named by -Dcalls: "<Service> <action> <JSON array of args>".
 * mvn test -Dtest=Launch -Dcalls=calls.example
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		Page page = Page.start();
		System.out.println("MainActivity started, page " + shadowOf(page.webView()).getLastLoadedUrl());
		String calls = System.getProperty("calls");
		// Without -Dcalls, only the launch runs.
		if (calls == null)
			return;
		for (String line : Files.readAllLines(Paths.get(calls))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// The limit of 3 keeps spaces inside the JSON args. With no args, "[]" is sent.
			String[] call = line.split("\\s+", 3);
			System.out.println("> " + line);
			Page.Answers answers = page.call(call[0], call[1], call.length > 2 ? call[2] : "[]");
			PluginResult r;
			// Prints answers until one without keepCallback, or until next() gives null after its
			// 10 s.
			while ((r = answers.next()) != null) {
				System.out.println("< status " + r.getStatus() + " " + PluginResult.StatusMessages[r.getStatus()]
						+ " message " + r.getMessage());
				if (!r.getKeepCallback())
					break;
			}
		}
	}
}
