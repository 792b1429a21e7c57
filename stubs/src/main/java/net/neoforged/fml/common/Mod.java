// Stand-in for NeoForge's @Mod annotation (not the real annotation): marks a mod's entry class by mod id.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /**
     * The mod id, as named in META-INF/neoforge.mods.toml.
     */
    String value();
}
