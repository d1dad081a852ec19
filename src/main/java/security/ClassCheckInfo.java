/*
 * Class-level check metadata, holding a level range, name, priority (default 1), check types and a
 * description, kept in the class file.
 */
package security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface ClassCheckInfo {

    int minLevel();

    int maxLevel();

    String name();

    int priority() default 1;

    CheckType[] checkTypes();

    String description();

}
