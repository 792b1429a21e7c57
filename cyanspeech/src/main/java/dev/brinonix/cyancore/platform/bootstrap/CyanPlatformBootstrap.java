/*
 * Turns generated metadata into a DefaultCyanRuntime and can initialise a mod against it. The
 * metadata comes from a generated class found next to an anchor class, or otherwise from a
 * properties resource on the class path. withRuntimeFactory replaces the default constructor
 * reference, and buildRuntime and load read the factory when they are called, so it must be set
 * before them.
 */
package dev.brinonix.cyancore.platform.bootstrap;

import dev.brinonix.cyancore.api.CyanMod;
import dev.brinonix.cyancore.api.CyanModMetadata;
import dev.brinonix.cyancore.platform.DefaultCyanRuntime;
import dev.brinonix.cyancore.platform.metadata.CyanGeneratedMetadata;
import dev.brinonix.cyancore.platform.metadata.GeneratedClassCyanGeneratedMetadata;
import dev.brinonix.cyancore.platform.metadata.PropertiesCyanGeneratedMetadata;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Function;

public final class CyanPlatformBootstrap {
    private final CyanGeneratedMetadata metadata;
    private Function<CyanModMetadata, ? extends DefaultCyanRuntime> runtimeFactory = DefaultCyanRuntime::new;

    private CyanPlatformBootstrap(CyanGeneratedMetadata metadata) {
        this.metadata = Objects.requireNonNull(metadata, "metadata");
    }

    public static CyanPlatformBootstrap of(CyanGeneratedMetadata metadata) {
        return new CyanPlatformBootstrap(metadata);
    }

    /**
     * Tries the generated class first and falls back to the class-loader resource only when that
     * lookup returns null. Classes loaded by the bootstrap loader report a null class loader, so
     * the system class loader is used instead.
     */
    public static CyanPlatformBootstrap fromGeneratedMetadata(Class<?> anchorClass) {
        Objects.requireNonNull(anchorClass, "anchorClass");
        CyanGeneratedMetadata metadata = GeneratedClassCyanGeneratedMetadata.fromAnchor(anchorClass);
        if (metadata != null) {
            return of(metadata);
        }
        ClassLoader classLoader = anchorClass.getClassLoader();
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        return fromGeneratedMetadata(classLoader);
    }

    /**
     * An IOException while reading the resource is rethrown as an unchecked IllegalStateException,
     * keeping the original as the cause.
     */
    public static CyanPlatformBootstrap fromGeneratedMetadata(ClassLoader classLoader) {
        try {
            return of(PropertiesCyanGeneratedMetadata.fromClasspath(classLoader));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read cyancore generated metadata resource", e);
        }
    }

    /**
     * Changes this instance in place and returns it for chaining; runtimes already built keep the
     * factory that created them.
     */
    public CyanPlatformBootstrap withRuntimeFactory(Function<CyanModMetadata, ? extends DefaultCyanRuntime> factory) {
        this.runtimeFactory = Objects.requireNonNull(factory, "factory");
        return this;
    }

    public CyanGeneratedMetadata metadata() {
        return metadata;
    }

    /**
     * Converts the metadata and applies the factory again on every call, so each call yields a
     * separate runtime; a factory that returns null is rejected.
     */
    public DefaultCyanRuntime buildRuntime() {
        DefaultCyanRuntime runtime = runtimeFactory.apply(metadata.toCyanModMetadata());
        if (runtime == null) {
            throw new IllegalStateException("Runtime factory returned null");
        }
        return runtime;
    }

    /**
     * Builds a new runtime, runs the mod's init against it and returns it, so calling load twice
     * initialises the mod on two separate runtimes.
     */
    public DefaultCyanRuntime load(CyanMod mod) {
        Objects.requireNonNull(mod, "mod");
        DefaultCyanRuntime runtime = buildRuntime();
        mod.init(runtime);
        return runtime;
    }
}
