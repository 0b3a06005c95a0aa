/*
 * Starts the app in its host, as Android starts the launcher activity: Robolectric builds the real
 * MainActivity through create, start and resume. It prints the URL that the WebView loaded, keeps
 * the app (and so its asset server) running until Enter is pressed or input ends, then takes the
 * activity through onDestroy. README.md gives the command; the test command does not run it.
 */
package com.sydatia.game;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    Result r = JUnitCore.runClasses(Launcher.class);
    for (Failure f : r.getFailures()) System.err.println(f.getTrace());
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    System.out.println(shadowOf(c.get().web).getLastLoadedUrl());
    new BufferedReader(new InputStreamReader(System.in)).readLine();
    c.pause().stop().destroy();
  }
}
