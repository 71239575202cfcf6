package com.vallezo.informer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to a catalog or command attribute of the given name. Excluded fields are left out
 * of the XML sent to the server but kept in the persisted form of a command.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InformerAttribute {
    String name();

    boolean exclude() default false;
}
