package com.talrato.placey.ui.home

import com.talrato.app.function.Consumer
import com.talrato.app.function.Callback
import com.talrato.placey.model.ads.AdsPost
import kotlin.jvm.internal.Ref

class AdsListCallback(private val adsRef: Ref.ObjectRef<List<AdsPost>>, private val loader: Callback) : Consumer<List<AdsPost>> {

    override fun accept(adsList: List<AdsPost>) {
        // The list is stored before the loader is called so the loader can read it.
        adsRef.element = adsList
        loader.call()
    }
}
