package com.mivorio.dev241078.app883936;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test (surefire's default includes skip it): Robolectric is the app's host here. It starts the
 * home screen as Android would and, with -Dscreen=ClassName, taps into that station screen; it hands
 * the app real instances of its own services and writes PNGs of the screens to target/screenshots.
 * Run: mvn -q test -Dtest=AppLauncher [-Dscreen=Radio248435]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application runningApp;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindServices(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(app);
        save(home, "home.png");
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            StubServers.station();
            ListView list = findList(home);
            int position = home.classNames.indexOf(MainActivity.class.getPackage().getName() + "." + screen);
            if (position < 0) {
                throw new IllegalArgumentException(screen + " is not on the home screen");
            }
            list.performItemClick(list.getChildAt(position), position, position);
            Intent started = shadowOf(app).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                    .setup().get();
            idle(app);
            save(activity, screen + ".png");
        }
    }

    /**
     * The bound service: Robolectric creates none and hands one binder to every bindService, so
     * the one service the screens bind, AudioService, is handed in for real (no screen binds the
     * cache service).
     */
    static void bindServices(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(app, AudioService.class).get().onBind(new Intent(app, AudioService.class)));
    }

    /** The one running instance of a service, as on Android: bound and started intents reach the same one. */
    static ServiceController<? extends Service> service(Application app, Class<? extends Service> type) {
        if (runningApp != app) {
            running.clear();
            runningApp = app;
        }
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller;
    }

    /**
     * Runs the main looper, each service that the app started and the services' worker threads
     * until nothing is left to do.
     */
    static void idle(Application app) throws Exception {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(app, type).withIntent(intent).startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    static ListView findList(Activity activity) {
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void save(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
