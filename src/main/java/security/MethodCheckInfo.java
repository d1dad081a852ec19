/*
 * Check metadata for methods and constructors, with the same members as the type-level annotation,
 * and priority also defaulting to 1.
 */
package security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MethodCheckInfo {

    int minLevel();

    int maxLevel();

    String name();

    int priority() default 1;

    CheckType[] checkTypes();

    String description();

}
