package org.example;

import dev.brinonix.cyancore.api.error.CyanErrorCode;

import java.util.function.Supplier;

/** A mod outside the dev.brinonix packages that reports an error without a throwable. */
public final class OutsideMod implements Supplier<CyanErrorCode.CyanErrorReport> {
    @Override
    public CyanErrorCode.CyanErrorReport get() {
        // Captured from a class outside dev.brinonix, with no throwable attached.
        return CyanErrorCode.capture("outside");
    }
}
