package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* Stand-in (stubs/): Active Objects' string column length, which activeobjects 0.8.2 lacks; the host's migration
   gives such columns this length, and an UNLIMITED one a long text. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    int UNLIMITED = -1;

    int MAX_LENGTH = 450;

    int value();
}
