package com.pelreno.lemuroid.app.mobile.feature.category

import com.airbnb.epoxy.EpoxyController

/**
 * Adds an 'epoxyCategoryGameView' model configured by [modelInitializer] to this controller.
 */

public inline fun EpoxyController.epoxyCategoryGameView(
    modelInitializer: EpoxyCategoryGameViewBuilder.() -> Unit
) {
    // The initializer runs before add, so every attribute is set before the controller receives
    // the model.
    add(EpoxyCategoryGameView_().apply(modelInitializer))
}

/**
 * Adds an 'epoxyCategorySection' model configured by [modelInitializer] to this controller.
 */

public inline fun EpoxyController.epoxyCategorySection(
    modelInitializer: EpoxyCategorySectionBuilder.() -> Unit
) {
    add(EpoxyCategorySection_().apply(modelInitializer))
}
