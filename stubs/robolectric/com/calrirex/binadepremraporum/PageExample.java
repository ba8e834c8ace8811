/*
 * Stand-in for the site's page, which is not reachable here: starts MainActivity under Robolectric
 * as Android would, posts each page message (one JSON object per line of the file that the system
 * property page names, stubs/page-messages.jsonl by default) to BdrPlay as the loaded page on
 * https://reports.example would, and prints every reply as one line. It asserts nothing, and the
 * README's test command does not run it; see the README for its start command.
 */
package com.calrirex.binadepremraporum;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PageExample {
    @Test
    public void play() throws Exception {
        List<String> messages = Files.readAllLines(Paths.get(
                System.getProperty("page", "stubs/page-messages.jsonl")), StandardCharsets.UTF_8);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> replies = new ArrayList<>();
        for (String message : messages) {
            if (message.isBlank()) continue;
            ShadowWebViewCompat.postMessage(controller.get().webView, "BdrPlay",
                    "https://reports.example", true, message, replies);
            shadowOf(getMainLooper()).idle();
            replies.forEach(System.out::println);
            replies.clear();
        }
        controller.pause().stop().destroy();
    }
}
