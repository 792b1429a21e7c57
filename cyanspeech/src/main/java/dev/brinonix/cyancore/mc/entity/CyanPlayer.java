package dev.brinonix.cyancore.mc.entity;

/** Read-only player summary. No API here can issue control or chat commands. */
public interface CyanPlayer {
    /**
     * Display name of the player; the only data this view exposes.
     */
    String name();
}
