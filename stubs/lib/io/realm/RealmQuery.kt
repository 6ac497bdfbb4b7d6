// Stands in for io.realm.RealmQuery and io.realm.Case: field conditions (dotted paths follow links) over the in-memory store.
package io.realm

enum class Case { SENSITIVE, INSENSITIVE }

class RealmQuery<T : RealmObject>(private val clazz: Class<T>) {
    // Each open group: alternatives joined by or(), each a list of conditions joined by and.
    private val groups = mutableListOf(newGroup())

    private fun newGroup() = mutableListOf(mutableListOf<(Any) -> Boolean>())

    private fun matches(group: List<List<(Any) -> Boolean>>, obj: Any) = group.any { all -> all.all { it(obj) } }

    private fun value(obj: Any, path: String): Any? = path.split('.').fold<String, Any?>(obj) { o, name ->
        o?.let { Realm.fields(it.javaClass).first { f -> f.name == name }.get(it) }
    }

    private fun add(condition: (Any) -> Boolean) = apply { groups.last().last().add(condition) }

    fun equalTo(field: String, value: Any?) = add { value(it, field) == value }

    fun notEqualTo(field: String, value: Any?) = add { value(it, field) != value }

    fun contains(field: String, value: String, casing: Case = Case.SENSITIVE) =
        add { (value(it, field) as? String)?.contains(value, casing == Case.INSENSITIVE) == true }

    fun beginGroup() = apply { groups.add(newGroup()) }

    fun or() = apply { groups.last().add(mutableListOf()) }

    fun endGroup(): RealmQuery<T> {
        val group = groups.removeAt(groups.lastIndex)
        return add { matches(group, it) }
    }

    @Suppress("UNCHECKED_CAST")
    fun findAll(): RealmResults<T> = synchronized(Realm.lock) {
        // The store is filtered once, when this is called, so the results do not follow later
        // writes, unlike Realm's live RealmResults.
        RealmResults(Realm.store[clazz].orEmpty().values.filter { matches(groups.first(), it) } as List<T>)
    }

    fun findFirst(): T? = findAll().firstOrNull()

    fun count(): Long = findAll().size.toLong()
}
