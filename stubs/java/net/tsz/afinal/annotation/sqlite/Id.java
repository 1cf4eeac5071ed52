// Stand-in for the afinal library's Id annotation (net.tsz.afinal, no registry serves it): marks the
// entity field that becomes the auto-increment primary key (not rebuilt; see README).
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
}
