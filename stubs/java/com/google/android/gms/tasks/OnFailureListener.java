package com.google.android.gms.tasks;

/** Stand-in for Play services' task failure callback. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
