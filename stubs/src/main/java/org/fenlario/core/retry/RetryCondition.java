// Stands in for the platform's RetryCondition: the exceptions a Retry repeats on.
package org.fenlario.core.retry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RetryCondition {
    Class<? extends Throwable>[] onExceptions() default {};
}
