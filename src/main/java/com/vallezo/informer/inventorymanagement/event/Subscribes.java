/*
 * Applies only to types, and lists event classes as Class objects; with CLASS retention they stay
 * in class files and runtime reflection cannot see them.
 */
package com.vallezo.informer.inventorymanagement.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Like {@link Emits}, but annotates consumed events
 *
 */
@Inherited
@Retention(RetentionPolicy.CLASS)
@Target(value = ElementType.TYPE)
public @interface Subscribes {
    public Class<?>[] value();
}
