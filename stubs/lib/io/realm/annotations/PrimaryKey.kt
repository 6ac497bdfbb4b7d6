// Stands in for Realm's io.realm.annotations.PrimaryKey (marks the field objects are upserted by).
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
