/*
 * Stand-in for Velocity's API (not served by any registry): marks a plugin method that handles
 * the event type of its one parameter.
 */
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    /**
     * Handlers with a higher priority run before those with a lower one.
     */
    short priority() default 0;
}
