/*
 * Inserts a game only when no row has the same file URI, and emits the stored row in either case.
 * The blocking lookups run inside the callable on the io scheduler.
 */
package com.pelreno.lemuroid.app.mobile.extensions

import com.pelreno.lemuroid.lib.library.db.dao.GameDao
import com.pelreno.lemuroid.lib.library.db.entity.Game
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun GameDao.insertIfNotExists(game: Game): Single<Game> {
    return Single.fromCallable {
        val old = selectByFileUri(game.fileUri).blockingGet()
        if (old == null) {
            val id = insert(game)
            selectById(id.toInt()).blockingGet()
        } else {
            old
        }
    }
        .subscribeOn(Schedulers.io())
}
