package com.example.serveflight.config.configEntries;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation class for config entry fields with a {@link Float} value.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FloatConfigEntry {

    /**
     * The default/initial value of the entry.
     */
    float value() default 0f;

    /**
     * The lower limit of the range that the value of the entry can be in.
     */
    float min() default -Float.MAX_VALUE;

    /**
     * The upper limit of the range that the value of the entry can be in.
     */
    float max() default Float.MAX_VALUE;

}
