package com.example.pushdemo;

import app.mce.MceApplication;

/**
 * The app's Application: the SDK starts with it, from assets/MceConfig.json.
 */
public class DemoApplication extends MceApplication {
}
