package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The device around the app under Robolectric: a MediaPlayer that plays any source for
 * TRACK_MILLIS, the one AudioService the screens bind to, and the services the app starts, run
 * as Android would (an IntentService handles its intent, a Service gets onStartCommand, and the
 * player's actions go to the bound AudioService).
 */
final class AppDevice {
    /** How long every track plays. */
    static final int TRACK_MILLIS = 65000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** Every intent the app started a service with, in order. */
    final List<Intent> startedServices = new ArrayList<Intent>();

    private final ServiceController<AudioService> audioServiceController;
    private final List<ServiceController<? extends Service>> runningServices = new ArrayList<ServiceController<? extends Service>>();
    private int startId;

    AppDevice() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audioServiceController = Robolectric.buildService(AudioService.class).create();
        audioService = audioServiceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
    }

    /** Runs the main looper and the services the app starts until neither has work left. */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            runService(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    void shutDown() {
        for (ServiceController<? extends Service> service : runningServices) {
            service.destroy();
        }
        audioServiceController.destroy();
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        startedServices.add(intent);
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (type == AudioService.class) {
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            try {
                Method handle = findOnHandleIntent(type);
                handle.setAccessible(true);
                handle.invoke(service.get(), intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            service.destroy();
        } else {
            runningServices.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
        }
    }

    private static Method findOnHandleIntent(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != IntentService.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleIntent", Intent.class);
            } catch (NoSuchMethodException e) {
                // Declared further up.
            }
        }
        throw new NoSuchMethodException("onHandleIntent");
    }
}
