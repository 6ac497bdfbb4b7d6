// Stands in for io.realm.RealmList: a plain list; the store drops deleted objects from managed ones.
package io.realm

class RealmList<E>(vararg items: E) : ArrayList<E>(items.asList()) {
    fun deleteAllFromRealm() {
        toList().forEach { (it as? RealmObject)?.deleteFromRealm() }
        clear()
    }
}
