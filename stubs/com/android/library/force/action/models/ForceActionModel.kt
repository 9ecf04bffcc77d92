/* Stand-in for the force-action library's model (not served here): one entry of the config's force_actions. */
package com.android.library.force.action.models

data class ForceActionModel(val action: String?, val value: String?)
