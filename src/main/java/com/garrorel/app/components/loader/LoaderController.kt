package com.garrorel.app.components.loader

import com.garrorel.app.core.BaseController
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus

/**
 * Контроллер для прогресс бара и сложных загрузчиков
 */
class LoaderController : BaseController() {
    /**
     * @property PROGRESS_SCREEN экран с линейным прогрессбаром
     * @property ROUND_PROGRESS_SCREEN экран с круглым прогрессбаром
     * @property NOT_FREEZING_PROGRESS_SCREEN экран с не фризящим линейным прогрессбаром
     * @property LOADER_SCREEN экран с не фризящим круглым прогрессбаром
     */
    companion object {
        private const val PROGRESS_SCREEN = "PROGRESS_SCREEN"
        private const val ROUND_PROGRESS_SCREEN = "ROUND_PROGRESS_SCREEN"
        private const val NOT_FREEZING_PROGRESS_SCREEN = "NOT_FREEZING_PROGRESS_SCREEN"
        private const val LOADER_SCREEN = "LOADER_SCREEN"
    }

    /**
     * @property progressScreen экземпляр экрана с линейным прогрессбаром
     */
    private val progressScreen: ProgressBarScreen by lazy { ProgressBarScreen() }

    /**
     * @property roundProgressScreen экземпляр экрана с круглым прогрессбаром
     */
    private val roundProgressScreen: RoundProgressBarScreen by lazy { RoundProgressBarScreen() }

    /**
     * @property notFreezingProgressScreen экземпляр экрана с не фризящим линейным прогрессбаром
     */
    private val notFreezingProgressScreen: NotFreezingProgressBarScreen by lazy { NotFreezingProgressBarScreen() }

    /**
     * @property loaderScreen экземпляр экрана с не фризящим круглым прогрессбаром
     */
    private val loaderScreen: LoaderScreen by lazy { LoaderScreen() }

    /**
     * Список кодов запущенных загрузчиков
     */
    private val loaderCodeList = mutableListOf<Any>()

    /** @suppress */
    override fun run() {
        isStoppable = false

        screenManager.openScreenDelegate = activity::openOnTop

        // The error event is listened for so that running loaders are hidden when event handling
        // fails.
        eventManager.listen(CoreEvents.Error::class.java)
        eventManager.listen(LoaderEvents.StartProgressBar::class.java)
        eventManager.listen(LoaderEvents.StopProgressBar::class.java)
        eventManager.listen(LoaderEvents.StartRoundProgressBar::class.java)
        eventManager.listen(LoaderEvents.StopRoundProgressBar::class.java)
        eventManager.listen(LoaderEvents.StartLoader::class.java)
        eventManager.listen(LoaderEvents.StopLoader::class.java)
        eventManager.listen(LoaderEvents.StartNotFreezingProgressBar::class.java)
        eventManager.listen(LoaderEvents.StopNotFreezingProgressBar::class.java)
    }

    /** @suppress */
    override fun handleEvents(event: EventBus.Event) {
        // Запускаем линейный прогрессбар
        if (event is LoaderEvents.StartProgressBar) {
            openScreen(PROGRESS_SCREEN)
            progressScreen.start(event.duration, event.background)
            // Back stays blocked until the check at the end of this method releases it.
            activity.blockOnBackPress = true
        } else if (event is LoaderEvents.StopProgressBar)
            progressScreen.stop()    // Останавливаем линейный прогрессбар
        else if (event is LoaderEvents.StartRoundProgressBar) {  // Запускаем круглый прогрессбар
            openScreen(ROUND_PROGRESS_SCREEN)
            roundProgressScreen.start()
        } else if (event is LoaderEvents.StopRoundProgressBar) // Останавливаем круглый прогрессбар
            roundProgressScreen.stop()
        else if (event is LoaderEvents.StartLoader) {
            // A repeated start with an already registered code is ignored. The screen opens once
            // and the code is stored once, so a single StopLoader removes it.
            if (!loaderCodeList.contains(event.loaderCode)) {
                openScreen(LOADER_SCREEN)
                loaderCodeList.add(event.loaderCode)
                activity.blockOnBackPress = true
            }
        } else if (event is LoaderEvents.StopLoader) {
            // The code list, not the screen state, decides below whether Back is released.
            loaderCodeList.remove(event.loaderCode)
            loaderScreen.stop()
        }
        // Если произошла ошибка обработки события, то скрываем все загрузчики
        else if (event is CoreEvents.Error) {
            // On an error, every registered loader code is dropped, so later StopLoader events for
            // them find nothing to remove.
            progressScreen.stop()
            notFreezingProgressScreen.stop()
            loaderCodeList.clear()
            loaderScreen.stop()
        } else if (event is LoaderEvents.StartNotFreezingProgressBar) {
            openScreen(NOT_FREEZING_PROGRESS_SCREEN)
            notFreezingProgressScreen.start(event.duration)
        } else if (event is LoaderEvents.StopNotFreezingProgressBar)
            notFreezingProgressScreen.stop()

        // При остановке загрузчиков проверяем, возможно нужно вернуть кнопку "Назад" в первоначальное состояние
        if ((event is LoaderEvents.StopLoader || event is LoaderEvents.StopProgressBar || event is CoreEvents.Error) && activity.blockOnBackPress && loaderCodeList.isEmpty() && !progressScreen.isActive)
            activity.blockOnBackPress = false
    }

    /** @suppress */
    override fun createScreen(screenTag: String): BaseScreen = when (screenTag) {
        // Each tag maps to one lazily created instance. Reopening a tag returns the same object
        // that the start and stop handlers act on.
        PROGRESS_SCREEN -> progressScreen
        ROUND_PROGRESS_SCREEN -> roundProgressScreen
        NOT_FREEZING_PROGRESS_SCREEN -> notFreezingProgressScreen
        LOADER_SCREEN -> loaderScreen
        else -> super.createScreen(screenTag)
    }
}
