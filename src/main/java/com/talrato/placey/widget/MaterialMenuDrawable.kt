package com.talrato.placey.widget

/**
 * The toolbar's navigation icon (its callers only name its states): the
 * toolbar draws the icon for the state it is given.
 */
class MaterialMenuDrawable private constructor() {
    enum class IconState { BURGER, ARROW, X, CHECK }
}
