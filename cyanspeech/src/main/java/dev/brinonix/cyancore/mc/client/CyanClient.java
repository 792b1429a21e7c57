package dev.brinonix.cyancore.mc.client;

/** Read-only client summary. */
public interface CyanClient {
    /**
     * Display name of the client; this view exposes nothing else.
     */
    String name();
}
