/*
 * Runs the app inside a Cordova web view, loading its configured launch URL once the activity is
 * created.
 */
package com.allevo.dermacompareapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
