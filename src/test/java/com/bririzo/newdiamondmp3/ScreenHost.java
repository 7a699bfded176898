package com.bririzo.newdiamondmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for the screen under Robolectric, and no more: the screen is launched from the
 * manifest's launcher intent; the services it binds are created and bound as Android would; the
 * intents it starts reach their services when deliver() is called.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so deliver() hands intents to these bound instances instead of creating
     * new ones.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Bind intents, kept so deliver() can tell them from starts.
     */
    private final List<Intent> bindings = new ArrayList<>();
    AudioService audio;
    AudioCacheService cache;
    ActivityController<? extends Audio249810> controller;

    ScreenHost() {
        // Both services are bound before any launch, so the screen's bindService calls connect to
        // these instances.
        audio = bindable(AudioService.class, "com.bririzo.newdiamondmp3.audio.action.START");
        cache = bindable(AudioCacheService.class, "com.bririzo.newdiamondmp3.AudioCache.action.START");
    }

    private <T extends Service> T bindable(Class<T> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        // An intent like this one given to bindService now connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        services.put(type.getName(), service);
        bindings.add(intent);
        return service;
    }

    /** Starts the app as the launcher does: created, started, resumed and visible. */
    Audio249810 launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher activity's class comes from the manifest; asSubclass fails if it is not an
        // Audio249810.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Audio249810.class),
                main.setClassName(app, name)).setup();
        // Runs the work posted during startup before the screen is handed back.
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands at most max of the intents the app started to their services, as Android would (an
     * IntentService's work runs here, not on its thread); returns them. Bindings are not starts.
     */
    List<Intent> deliver(int max) throws Exception {
        List<Intent> sent = new ArrayList<>();
        // Stops after max deliveries or when no started intent is left; skipped bindings do not
        // count toward max.
        for (Intent intent; (sent.size() < max)
                && ((intent = shadowOf(app).getNextStartedService()) != null); ) {
            if (bindings.stream().anyMatch(intent::filterEquals)) {
                continue; // Robolectric lists a bindService intent among the started ones
            }
            String name = intent.getComponent().getClassName();
            // A service not bound here is built afresh for each intent it receives.
            Service service = services.containsKey(name) ? services.get(name) : Robolectric
                    .buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            sent.add(intent);
            if (service instanceof IntentService) {
                // onHandleIntent is protected, hence the reflection; it runs at once on the test
                // thread.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Each intent's posted work and broadcasts settle before the next one is handed over.
            idle();
        }
        return sent;
    }

    /** Long-presses a row and picks the context menu's entry with that title. */
    static void longPressAndPick(Audio249810 screen, int row, String title) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // String.valueOf turns a null title into "null", so it never equals a real title.
            if (title.equals(String.valueOf(((MenuItem) entries.getItem(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** What the screen shows, as a person reads it. */
    static String describe(Audio249810 screen) {
        // A frame passes first, so the list is laid out anew as a screen would show it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(screen.getTitle()).append('\n');
        out.append("Now playing: ").append(text(screen, R.id.track_title)).append("  ")
                .append(text(screen, R.id.time_current)).append(" / ")
                .append(text(screen, R.id.time_total)).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            // The current row is the bold one; a row with no typeface counts as not current.
            boolean current = (row.getTypeface() != null) && (row.getTypeface().getStyle() == Typeface.BOLD);
            out.append(current ? "> " : "  ").append(row.getText()).append('\n');
        }
        out.append("Controls:");
        // Fixed order; only visible controls are listed, and disabled ones are marked.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat, R.id.seekbar}) {
            View v = screen.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) {
                out.append(' ').append(screen.getResources().getResourceEntryName(id))
                        .append(v.isEnabled() ? "" : "(disabled)");
            }
        }
        return out.append('\n').toString();
    }

    private static CharSequence text(Audio249810 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
