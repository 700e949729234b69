/*
 * Database-backed queue for attribute work, reached through the provider's base URI and using the
 * table name that AttributesTableHelper creates.
 */
package app.attributes;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.db.Provider;

import queue.DatabaseQueue;

public class AttributesQueue extends DatabaseQueue {
    /**
     * Default constructor
     *
     * @param context application context
     */
    public AttributesQueue(Context context) {
        super(context, (new Provider.BaseUri(context)).getUri(), "MCEAttributesQueue");
    }
}
