package com.vallezo.informer.inventorymanagement.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Denotes that this class serves as an event
 */

@Retention(RetentionPolicy.CLASS)
@Target(value = ElementType.TYPE)
public @interface Event {
}
