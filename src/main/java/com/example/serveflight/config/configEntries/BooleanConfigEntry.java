package com.example.serveflight.config.configEntries;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation class for config entry fields with a {@link Boolean} value.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BooleanConfigEntry {

    /**
     * The default/initial value of the entry.
     */
    boolean value() default false;
}
