/*
 * Maps any argument to the name getSrmN returns for the single ShowroomInfo given at construction.
 */
package com.talrato.placey.ui.post

import com.talrato.placey.model.showroom.ShowroomInfo

class ShowroomNameSelector(private val currentShowroomInfo: ShowroomInfo) : (Any) -> String {
    operator override fun invoke(it: Any): String = currentShowroomInfo.getSrmN()
}
