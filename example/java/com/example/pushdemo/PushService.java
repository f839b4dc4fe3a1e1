/*
 * Turns each library callback into a text line, adds it to the shared heard list and prints it
 * with an "app: " prefix. ExampleApp polls heard to learn when a step is done, so these line texts
 * must match the strings it waits for exactly.
 */
package com.example.pushdemo;

import android.content.Context;
import android.content.Intent;

import ir.alletix.PushObject;
import ir.alletix.service.AlletixBaseIntentService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app's own AlletixBaseIntentService: prints each callback it gets.
 */
public class PushService extends AlletixBaseIntentService {

    /**
     * Static and copy-on-write because ExampleApp reads it from the test thread while a new
     * instance, built per intent, appends to it.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    private static void print(String line) {
        heard.add(line);
        System.out.println("app: " + line);
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        print("registered with id " + registrationId);
    }

    @Override
    public void onReady(Context context) {
        print("ready");
    }

    @Override
    public void onTagged(Context context, Integer tag) {
        print("tagged " + tag);
    }

    @Override
    public void onRemovedTag(Context context, Integer tag) {
        print("tag removed " + tag);
    }

    @Override
    public void onAliasChanged(Context context, String alias) {
        // ExampleApp waits for this exact text, e.g. "alias changed to bob".
        print("alias changed to " + alias);
    }

    @Override
    public void onUnregistered(Context context) {
        print("unregistered");
    }

    @Override
    public void onError(Context context, int type, String message) {
        print("error " + type + ": " + message);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        // The PushObject sits under MESSSAGE twice: a Bundle extra of that name, and within it a
        // parcelable of that name. A missing extra throws NullPointerException here.
        PushObject push = intent.getBundleExtra(MESSSAGE).getParcelable(MESSSAGE);
        print("push " + push.getTitle() + ": " + push.getBody());
    }
}
