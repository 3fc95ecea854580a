package com.garrorel.app.components.loader

import com.garrorel.app.R
import com.garrorel.app.core.events.EventBus

/**
 * События для загрузчиков
 */
class LoaderEvents {
    /**
     * Событие старта прогрессбара
     * @property duration ожидаемое время работы линейного прогрессбара. Если { @link LoaderEvents.StartProgressBar.duration} указать -1, то прогресс будет заполняться до тех пор, пока не будет принидительно скрыть
     * @property background цвет фона линейного прогрессбара в {@link R.color}
     */
    class StartProgressBar(val duration: Long = -1, val background: Int = R.color.colorPrimary) : EventBus.Event()

    /**
     * Событие останова прогрессбара
     */
    class StopProgressBar : EventBus.Event()

    /**
     * Событие старта круглого прогрессбара
     */
    class StartRoundProgressBar : EventBus.Event()

    /**
     * Событие останова круглого прогрессбара
     */
    class StopRoundProgressBar : EventBus.Event()

    /**
     * Событие старта загрузчика
     * @property loaderCode код загрузчика для опознавания загрузчика при останове
     */
    class StartLoader(val loaderCode: Any) : EventBus.Event()

    /**
     * Событие останова загрузчика
     * @property loaderCode код загрузчика для опознавания запущенного загрузчика
     */
    class StopLoader(val loaderCode: Any) : EventBus.Event()

    /**
     * Событие запуска не фризящего прогрессбара. Прогрессбар анимируется, при этом не блокирует основной поток. Работает, полностью повторяя время указанной длительности
     * @property duration время работы прогрессбара в милисекундах
     */
    class StartNotFreezingProgressBar(val duration: Long = -1) : EventBus.Event()

    /**
     * Событие останова не фризящего прогрессбара
     */
    object StopNotFreezingProgressBar : EventBus.Event()
}
