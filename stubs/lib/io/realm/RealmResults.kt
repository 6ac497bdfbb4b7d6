// Stands in for io.realm.RealmResults: a snapshot of a query's matches.
package io.realm

import io.reactivex.Flowable

class RealmResults<T>(list: List<T>) : List<T> by list {
    fun asFlowable(): Flowable<RealmResults<T>> = Flowable.just(this)
}
