// Stands in for io.realm.RealmObject: the base of objects kept in the in-memory Realm store.
package io.realm

abstract class RealmObject {
    internal var deleted = false

    val isValid: Boolean get() = !deleted

    fun deleteFromRealm() = Realm.delete(this)
}
