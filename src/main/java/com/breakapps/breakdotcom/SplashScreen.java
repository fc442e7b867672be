package com.breakapps.breakdotcom;

/**
 * The launcher activity named by the manifest. It boots through the splash into the app's main
 * activity; Application registers it with initFramework as the root of the task.
 */
public class SplashScreen extends com.sellalia.breakapp.activity.MainActivity
{
}
