package com.telvaro.sharedconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// The start: the launcher that the manifest names, under Robolectric; prints the screen that the user gets to
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            activity = start(intent);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n"
                + texts(activity.getWindow().getDecorView()));
    }
}
