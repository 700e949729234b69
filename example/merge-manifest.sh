#!/bin/sh
# Writes the example's manifest merged with the SDK's, as an app build's manifest merger would.
awk 'FNR == NR {
        if ($0 ~ /<application/) { inApp = 1 }
        else if ($0 ~ /<\/application>/) { inApp = 0 }
        else if (inApp) { components = components $0 "\n" }
        else if (afterOpen && $0 !~ /<\/manifest>/) { permissions = permissions $0 "\n" }
        if ($0 ~ /package=/) { afterOpen = 1 }
        next
    }
    /<!-- SDK permissions -->/ { printf "%s", permissions; next }
    /<!-- SDK components -->/ { printf "%s", components; next }
    { print }' src/main/AndroidManifest.xml example/AndroidManifest.xml |
    sed 's/[$]{applicationId}/com.example.pushdemo/g'
