/*
 * Builds navigation directions from the roms screen. One is a plain action to the category screen.
 * The other leads to the games screen and carries an array of system ids in its arguments bundle.
 * The class cannot be instantiated, so callers use the companion factory functions.
 */
package com.pelreno.lemuroid.app.mobile.feature.roms

import android.os.Bundle
import com.pelreno.lemuroid.R
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class RomsFragmentDirections private constructor() {
  private data class ActionNavigationSystemsToNavigationGames(
    val systemIds: Array<String>,
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_navigation_systems_to_navigation_games

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The ids are stored under this key in a fresh bundle on each call.
      result.putStringArray("system_ids", this.systemIds)
      return result
    }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ActionNavigationSystemsToNavigationGames) return false

      if (systemIds != other.systemIds) return false

      return true
    }

    override fun hashCode(): Int {
      // Hashes by array content, so two arrays with the same ids give the same value.
      return systemIds.contentHashCode()
    }

    override fun toString(): String = "ActionNavigationSystemsToNavigationGames(systemIds=${systemIds.contentToString()})"
  }

  companion object {
		fun actionNavigationSystemToCategory(): NavDirections = ActionOnlyNavDirections(R.id.action_navigation_system_to_category)

		fun actionNavigationSystemsToNavigationGames(systemIds: Array<String>): NavDirections = ActionNavigationSystemsToNavigationGames(systemIds)
	}
}
