/*
 * Makes a PreferenceActivity use AppCompat by forwarding its content views, menu inflater, action
 * bar, title and lifecycle events to one AppCompatDelegate, which getDelegate creates lazily and
 * every method shares. The delegate's view factory and onCreate run before super.onCreate, because
 * AppCompat needs the factory installed before any views are inflated. The later lifecycle
 * callbacks call super first and then the delegate.
 */
package com.obvarex.android.dirttracks;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{

    // Property
    private AppCompatDelegate delegate;


    // Event
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }


    // Method
    public ActionBar getSupportActionBar() {
        // Comes from the delegate, so it is the support ActionBar type rather than the platform
        // one.
        return this.getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int resId) {
        // All three setContentView overloads and addContentView skip the PreferenceActivity
        // implementation and let the delegate place the content.
        this.getDelegate().setContentView(resId);
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Only the title reaches the delegate; the color argument is used just by the superclass
        // call.
        this.getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation goes only to the delegate; the superclass version is not called.
        this.getDelegate().invalidateOptionsMenu();
    }

    /**
     * Creates the delegate on the first call, normally from onCreate, and reuses it afterwards;
     * the null argument means no AppCompatCallback receives its events.
     */
    private AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }

        return this.delegate;
    }



}
