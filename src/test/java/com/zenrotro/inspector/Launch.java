package com.zenrotro.inspector;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as the launcher does, under Robolectric with the server stand-in, and prints its start screen. */
public class Launch extends ServerTest {

    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        until(() -> !server.tokens.isEmpty());
        for (int id : new int[] {R.id.textMess, R.id.bt_in, R.id.verLab}) {
            System.out.println(text(a.findViewById(id)));
        }
    }
}
