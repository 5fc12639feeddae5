// Stand-in for Realm's @PrimaryKey annotation (io.realm.annotations): marks the field whose value
// identifies a stored object; the stand-in Realm replaces a stored object with the same key.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
