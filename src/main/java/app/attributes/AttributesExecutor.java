/*
 * Implements AttributesApi and holds one shared single-thread executor, which runs submitted tasks
 * one at a time.
 */
package app.attributes;

import app.attribute.AttributesApi;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AttributesExecutor implements AttributesApi {

    private final static Executor executor = Executors.newSingleThreadExecutor();

}
