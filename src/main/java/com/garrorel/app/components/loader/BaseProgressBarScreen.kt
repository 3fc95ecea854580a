package com.garrorel.app.components.loader

import com.garrorel.app.core.BaseScreen

/**
 * Базовый ренедж прогресс бара
 */
open class BaseProgressBarScreen : BaseScreen() {
    /**
     * @property MAIN_TIME время основной анимации
     * @property DURATION_HIDE_ANIMATION время анимации прозрачности бара
     * @property PROGRESS_END максимальное значение для эмуляции приближения к результату
     */
    companion object {
        const val MAIN_TIME: Long = 1000
        const val DURATION_HIDE_ANIMATION: Long = 100
        const val PROGRESS_END: Float = 0.1f
    }

    /**
     * Флаг активности экрана
     */
    var isActive: Boolean = false
        /**
         * Only screen subclasses set this flag. The controller reads it before it unblocks the
         * Back button.
         */
        protected set
}
