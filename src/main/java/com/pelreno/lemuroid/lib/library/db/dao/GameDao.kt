/*
 * Reads and writes the games table. Paging factories and LiveData lists feed the screens, and Room
 * re-runs the LiveData queries when the table changes. The Rx wrappers defer each blocking lookup
 * until subscription; only updateAsync picks a thread itself, and the others run wherever the
 * caller subscribes.
 */
package com.pelreno.lemuroid.lib.library.db.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.pelreno.lemuroid.lib.library.db.entity.Game
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Room answers the plain queries; the Rx forms wrap them, as no served Room Rx module fits Room 2.6.
 */
@Dao
abstract class GameDao {

    /**
     * A null result makes the Maybe wrapper complete empty instead of emitting.
     */
    @Query("SELECT * FROM games WHERE fileUri = :fileUri")
    protected abstract fun findByFileUri(fileUri: String): Game?

    fun selectByFileUri(fileUri: String): Maybe<Game> = Maybe.fromCallable { findByFileUri(fileUri) }

    @Query("SELECT * FROM games WHERE id = :id")
    protected abstract fun findById(id: Int): Game?

    fun selectById(id: Int): Maybe<Game> = Maybe.fromCallable { findById(id) }

    @Query("SELECT * FROM games WHERE fileName = :fileName")
    protected abstract fun findByFileName(fileName: String): List<Game>

    /**
     * A name with no match emits an empty list, not an error.
     */
    fun selectByFileName(fileName: String): Single<List<Game>> = Single.fromCallable { findByFileName(fileName) }

    /**
     * SQLite sorts NULL lowest, so with DESC the never-played games come after the played ones,
     * with ties broken by title.
     */
    @Query("SELECT * FROM games ORDER BY lastPlayedAt DESC, title ASC")
    abstract fun selectAllSortLastPlayedAt(): DataSource.Factory<Int, Game>

    @Query("SELECT * FROM games WHERE systemId IN (:systemIds) ORDER BY title ASC")
    abstract fun selectBySystems(systemIds: List<String>): DataSource.Factory<Int, Game>

    @Query("SELECT * FROM games WHERE lastPlayedAt IS NOT NULL ORDER BY lastPlayedAt DESC LIMIT :limit")
    abstract fun selectRecentlyPlayed(limit: Int): LiveData<List<Game>>

    /**
     * isFavorite is stored as an integer, hence the comparison with 1.
     */
    @Query("SELECT * FROM games WHERE isFavorite = 1 ORDER BY lastPlayedAt DESC LIMIT :limit")
    abstract fun selectFavorites(limit: Int): LiveData<List<Game>>

    @Query("SELECT * FROM games WHERE lastPlayedAt IS NULL ORDER BY title ASC LIMIT :limit")
    abstract fun selectFirstUnplayed(limit: Int): LiveData<List<Game>>

    /**
     * Under Room's default abort strategy, a row whose fileUri already exists breaks the unique
     * index and throws.
     */
    @Insert
    abstract fun insert(game: Game): Long

    @Update
    abstract fun update(game: Game)
}

fun GameDao.updateAsync(game: Game): Completable = Completable.fromAction { update(game) }.subscribeOn(Schedulers.io())
