// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties: stored keys that the class has
// no property for are skipped when a snapshot is read into it (this stand-in skips them always).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
