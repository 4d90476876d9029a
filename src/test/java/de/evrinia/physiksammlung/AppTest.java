package de.evrinia.physiksammlung;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.StandInServers;

import static org.junit.Assert.assertTrue;

/** Shared setup: the stand-in servers, the host's content providers and the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected SharedPreferences prefs;
    protected File docroot;

    @Before
    public void startHost() throws Exception {
        docroot = StandInServers.startOnce();
        Host.createProviders();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Physiksammlung", 0);
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", Host.waitFor(condition, 15000));
    }

    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Host.visibleTexts(view, texts);
        return texts;
    }
}
