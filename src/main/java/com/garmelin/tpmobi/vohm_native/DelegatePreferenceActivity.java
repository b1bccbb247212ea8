/*
 * Routes a PreferenceActivity's content view, menu, action bar and lifecycle calls through one
 * AppCompatDelegate so preference screens can use the support action bar. The delegate is created
 * on first use and reused for the life of the activity. Each setContentView and addContentView
 * goes only to the delegate. Lifecycle callbacks run the platform method and then pass the same
 * event on, except onCreate, where the delegate is set up before the platform call.
 */
package com.garmelin.tpmobi.vohm_native;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    /**
     * Null until the first getDelegate call; always read through getDelegate, never directly.
     */
    private AppCompatDelegate delegate;

    /**
     * Creates the delegate lazily with a null callback, so any override that runs before onCreate
     * still gets a working delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    public ActionBar getSupportActionBar() {
        // Returns the delegate's support action bar, not the platform one that getActionBar would
        // give.
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before anything inflates views, so this runs ahead of
        // the delegate's onCreate and the platform onCreate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        // The platform onCreate sets the preference content view, which the delegate then hosts.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is torn down only after the platform onDestroy has finished.
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwards the new title so the support action bar shows it; the color argument is not
        // passed on.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Bypasses the platform content view so the layout sits inside the delegate's decor and
        // action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
