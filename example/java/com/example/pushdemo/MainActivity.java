package com.example.pushdemo;

import android.app.Activity;

/**
 * The app's one screen.
 */
public class MainActivity extends Activity {
}
