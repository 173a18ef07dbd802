package com.talrato.placey.widget

/**
 * The toolbar's navigation icon (written from its callers, which only name its states): the
 * toolbar draws the icon for the state it is given.
 */
class MaterialMenuDrawable private constructor() {
    enum class IconState { BURGER, ARROW, X, CHECK }
}
