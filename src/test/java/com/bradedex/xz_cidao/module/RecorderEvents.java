package com.bradedex.xz_cidao.module;

import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/** The recorders' events on the app's event bus, counted while subscribed (as a rule: while the test runs). */
public class RecorderEvents extends ExternalResource {
    public final List<Integer> errors = new ArrayList<>();
    public int stops;
    public int finished;

    public void onEvent(AppEvents.RecordErrorEvent e) {
        errors.add(e.errorCode);
    }

    public void onEvent(AppEvents.RecordStopEvent e) {
        stops++;
    }

    public void onEvent(AppEvents.RecordFinishedEvent e) {
        finished++;
    }

    @Override
    protected void before() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void after() {
        EventBus.getDefault().unregister(this);
    }
}
