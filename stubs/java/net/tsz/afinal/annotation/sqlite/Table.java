// Stand-in for the afinal library's Table annotation (net.tsz.afinal, no registry serves it): names the
// table an entity is stored in; only what the app uses (not rebuilt; see README).
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	String name();
}
