/*
 * One row per ROM file. An id of 0 lets Room assign the key, fileUri is unique, and a null
 * lastPlayedAt puts the game among the DAO's unplayed rows.
 */
package com.pelreno.lemuroid.lib.library.db.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(tableName = "games", indices = [Index("fileUri", unique = true), Index("fileName"), Index("lastPlayedAt")])
data class Game(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val fileName: String,
    val fileUri: String,
    val title: String,
    val systemId: String,
    val coverFrontUrl: String? = null,
    val lastPlayedAt: Long? = null,
    val isFavorite: Boolean = false
) : Parcelable
