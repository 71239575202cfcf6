/*
 * Marks a type with the event classes it emits; with CLASS retention the list is kept in class
 * files but runtime reflection cannot read it.
 */
package com.vallezo.informer.inventorymanagement.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.CLASS)
@Target(value = ElementType.TYPE)
public @interface Emits {
    public Class<?>[] value();
}
