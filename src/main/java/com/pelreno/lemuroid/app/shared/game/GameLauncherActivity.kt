/*
 * launchGame packs the Game and two flags into the intent. onCreate reads the game back and builds
 * its one centred TextView from the result of checking the ROM file.
 */
package com.pelreno.lemuroid.app.shared.game

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.lib.library.db.entity.Game
import java.io.File

/**
 * Where a game is played. The emulator cores are not part of this project, so the screen names the
 * game it starts and says when its ROM file is missing.
 */
class GameLauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The game extra is required; launchGame always puts it.
        val game = intent.getParcelableExtra<Game>(EXTRA_GAME)!!
        val uri = Uri.parse(game.fileUri)
        // A file: URI is checked on disk by its path; anything else, such as content:, goes
        // through DocumentFile, and a null DocumentFile counts as missing.
        val romExists = if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).exists()
        else DocumentFile.fromSingleUri(this, uri)?.exists() == true

        val status = getString(R.string.text_game_launch, game.title, game.systemId)
        setContentView(TextView(this).apply {
            gravity = Gravity.CENTER
            text = if (romExists) status else status + "\n" + getString(R.string.text_rom_missing)
        })
    }

    companion object {
        const val EXTRA_GAME = "game"
        const val EXTRA_LOAD_SAVE = "load_save"
        const val EXTRA_LEANBACK = "leanback"

        fun launchGame(activity: Activity, game: Game, loadSave: Boolean, leanback: Boolean) {
            activity.startActivity(
                Intent(activity, GameLauncherActivity::class.java)
                    .putExtra(EXTRA_GAME, game)
                    .putExtra(EXTRA_LOAD_SAVE, loadSave)
                    .putExtra(EXTRA_LEANBACK, leanback)
            )
        }
    }
}
