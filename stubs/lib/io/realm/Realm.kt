// Stands in for io.realm.Realm: one process-wide in-memory object store (the real Realm needs an Android native library).
package io.realm

import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class Realm private constructor() : Closeable {

    /**
     * This does nothing, unlike Realm, where close releases the instance and any later use of it
     * throws.
     */
    override fun close() {}

    fun <T : RealmObject> where(clazz: Class<T>) = RealmQuery(clazz)

    /**
     * A transaction that throws keeps the writes it made before the throw, unlike Realm, which
     * cancels the whole transaction.
     */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        synchronized(lock) { transaction(this) }
    }

    /**
     * This also works outside a transaction, unlike Realm, which throws there. A taken key gives
     * IllegalStateException rather than Realm's RealmPrimaryKeyConstraintException.
     */
    fun <T : RealmObject> copyToRealm(obj: T): T = synchronized(lock) {
        check(store[obj.javaClass]?.containsKey(key(obj)) != true) { "Primary key already exists" }
        manage(obj)
    }

    fun <T : RealmObject> copyToRealmOrUpdate(obj: T): T = synchronized(lock) { manage(obj) }

    fun <T : RealmObject> copyToRealmOrUpdate(objects: Iterable<T>): List<T> = synchronized(lock) { objects.map { manage(it) } }

    fun <T : RealmObject> copyFromRealm(obj: T, maxDepth: Int = Int.MAX_VALUE): T = synchronized(lock) { detach(obj, maxDepth) }

    fun <T : RealmObject> copyFromRealm(objects: Iterable<T>): List<T> = synchronized(lock) { objects.map { detach(it, Int.MAX_VALUE) } }

    fun deleteAll() = synchronized(lock) {
        store.values.forEach { objects -> objects.values.forEach { it.deleted = true } }
        store.clear()
    }

    companion object {
        internal val lock = Any()
        internal val store = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()
        private val fieldCache = HashMap<Class<*>, List<Field>>()

        fun getDefaultInstance() = Realm()

        internal fun fields(c: Class<*>): List<Field> = synchronized(fieldCache) {
            fieldCache.getOrPut(c) {
                generateSequence<Class<*>>(c) { it.superclass }.takeWhile { it != RealmObject::class.java }
                    .flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                    .onEach { it.isAccessible = true }.toList()
            }
        }

        private fun key(obj: RealmObject): Any =
            fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.get(obj) ?: obj

        // Upsert by primary key: a new object is stored itself, an existing one takes the new values.
        // Linked objects and lists are stored the same way.
        private fun <T : RealmObject> manage(obj: T): T {
            val objects = store.getOrPut(obj.javaClass) { LinkedHashMap() }
            // The caller's own object becomes the stored one, whereas Realm returns a separate
            // managed copy.
            val target = objects.getOrPut(key(obj)) { obj }
            target.deleted = false
            for (f in fields(obj.javaClass)) {
                val v = f.get(obj)
                f.set(target, when (v) {
                    is RealmObject -> manage(v)
                    is RealmList<*> -> v.mapTo(RealmList<Any?>()) { if (it is RealmObject) manage(it) else it }
                    else -> v
                })
            }
            @Suppress("UNCHECKED_CAST")
            return target as T
        }

        // Links past maxDepth become null and object lists past it empty; value lists are always copied.
        private fun <T : RealmObject> detach(obj: T, depth: Int): T {
            val copy = obj.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            for (f in fields(obj.javaClass)) {
                f.set(copy, when (val v = f.get(obj)) {
                    is RealmObject -> if (depth > 0) detach(v, depth - 1) else null
                    is RealmList<*> -> v.filter { it !is RealmObject || depth > 0 }
                        .mapTo(RealmList<Any?>()) { if (it is RealmObject) detach(it, depth - 1) else it }
                    else -> v
                })
            }
            return copy
        }

        // A deleted object leaves every stored list that held it, and links to it become null.
        internal fun delete(obj: RealmObject) = synchronized(lock) {
            val objects = store[obj.javaClass]
            val key = key(obj)
            if (objects?.get(key) === obj) objects.remove(key)
            obj.deleted = true
            for (holder in store.values.flatMap { it.values }) for (f in fields(holder.javaClass)) {
                val v = f.get(holder)
                if (v === obj) f.set(holder, null) else if (v is RealmList<*>) v.removeAll { it === obj }
            }
        }
    }
}
