/*
 * Drives the bottom navigation bar through the event bus. When MainEvents.SwipeProfileState
 * arrives it rebuilds a five-entry menu, using one set for the back-office state and another for
 * the shop state, and binds that menu to the recycler. Taps and incoming events go through
 * onMenuItemClick, which dispatches AddMenuItemToStack and OpenMenuItem. Cart, favorites and
 * notification events change the matching adapter item in place. onMenuItemClick keeps
 * currentMenuPosition and the items' isActive flags in step, and it dereferences adapter items
 * with !!, so selection needs the adapter already filled by a SwipeProfileState event.
 */
package com.garrorel.app.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.adapters.BottomMenuAdapterItem
import com.garrorel.app.components.catalog.CatalogEvents
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.favorites.FavoritesEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.notifications.NotificationsEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventFragment
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.models.BottomMenuItem
import eu.davidea.flexibleadapter.FlexibleAdapter
import io.sentry.Sentry
import io.sentry.event.UserBuilder

class BottomMenuFragment : EventFragment(), BottomMenuAdapterItem.OnBottomMenuItemClickListener {

	/**
	 * Rebuilt by createMenu, and the adapter items wrap these same model objects, so badge and
	 * isActive changes made through the adapter land on these models.
	 */
	private val menu = mutableListOf<BottomMenuItem>()
	/**
	 * -1 means no item is active yet, so onMenuItemClick skips deactivating a previous entry.
	 */
	private var currentMenuPosition = -1
	private val menuAdapter = FlexibleAdapter<BottomMenuAdapterItem>(emptyList())

	/**
	 * Copied from isFirstLaunch in createMenu; when true, the SwipeProfileState handler does not
	 * select the first item on its own.
	 */
	private var isFirstTime = false

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
		inflater.inflate(R.layout.fragment_bottom_menu, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		eventManager.listen(CoreEvents.RefreshData::class.java)
		eventManager.listen(CoreEvents.Unauthorized::class.java)
		eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
		eventManager.listen(MainEvents.SwipeProfileState::class.java)
		eventManager.listen(MainEvents.MoveToMenuItem::class.java)
		eventManager.listen(CatalogEvents.ShowCart::class.java)
		eventManager.listen(FavoritesEvents.FavoritesUpdated::class.java)
		eventManager.listen(CartEvents.QuantityUpdated::class.java)
		eventManager.listen(NotificationsEvents.ReceiveNewNotifications::class.java)
		eventManager.listen(NotificationsEvents.MarkBadgeAsRead::class.java)
	}

	override fun handleEvents(event: EventBus.Event) {
		when (event) {
			is CatalogEvents.ShowCart -> onMenuItemClick(2)
			is CoreEvents.Unauthorized -> {
				eventManager.dispatch(UserProfileEvents.RequestProfile())
			}
			is CoreEvents.RefreshData -> {
				// The loader started here is stopped in the ProfileReceived branch once the
				// requested profile comes back.
				eventManager.dispatch(LoaderEvents.StartLoader(this))
				eventManager.dispatch(UserProfileEvents.RequestProfile())
			}
			is UserProfileEvents.ProfileReceived -> {
				eventManager.dispatch(UserProfileEvents.UpdateInfo(event.profile))
				// Later Sentry reports carry the profile's cc value as the user id.
				Sentry.getContext().user = UserBuilder().setId(event.profile.cc).build()
				eventManager.dispatch(LoaderEvents.StopLoader(this))
			}
			is MainEvents.SwipeProfileState -> {
				if (event.isBackOfficeState) {
					eventManager.dispatch(NotificationsEvents.RequestNewNotifications)
				}
				createMenu(event.isBackOfficeState, event.isFirstLaunch)
				// The adapter is emptied and refilled from the freshly built list, and the
				// recycler is rebound with a horizontal layout, every time this event arrives.
				menuAdapter.clear()
				menuAdapter.addItems(0, menu.map { BottomMenuAdapterItem(it, this) })
				requireView().findViewById<RecyclerView>(R.id.bottomMenuRecycler).apply {
					adapter = menuAdapter
					layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
				}
				// A push-triggered swipe opens position 3, which is notifications in back office
				// and favorites in the shop; otherwise position 0 opens unless this is the first
				// launch. For example, isFirstLaunch=true and fromPush=false select nothing here,
				// because in the shop state createMenu already dispatched OpenCatalogPage.
				if (!isFirstTime && !event.fromPush) {
					onMenuItemClick(0)
				} else if (event.fromPush) {
					onMenuItemClick(3)
				}
			}
			is MainEvents.MoveToMenuItem -> {
				// A typed request clicks every adapter item whose type matches, popping the
				// caller's stack once per match before onMenuItemClick pushes that type again;
				// without a type the raw index is used.
				if (event.type != null) {
					menuAdapter.currentItems.forEach {
						if (it.menuItem.type == event.type) {
							event.menuItemStack?.pop()
							onMenuItemClick(menuAdapter.getGlobalPositionOf(it))
						}
					}
				} else {
					onMenuItemClick(event.index)
				}
			}
			is CartEvents.QuantityUpdated -> {
				menuAdapter.currentItems.forEach {
					if (it.menuItem.type == BottomMenuItem.Type.CART) {
						// The model is changed in place, and updateItem then rebinds that row so
						// the count badge redraws.
						it.menuItem.items = event.quantity
						menuAdapter.updateItem(it)
					}
				}
			}
			is FavoritesEvents.FavoritesUpdated -> {
				menuAdapter.currentItems.forEach {
					if (it.menuItem.type == BottomMenuItem.Type.FAVORITES) {
						it.menuItem.isNotify = event.isNotify
						menuAdapter.updateItem(it)
					}
				}
			}
			is NotificationsEvents.ReceiveNewNotifications -> {
				// Only the back-office menu contains a NOTIFICATIONS item, and first throws
				// NoSuchElementException when nothing matches. The badge shows the list size, so 4
				// received notifications set items to 4.
				if (CoralApp.instance.storage.isInBackOffice) {
					menuAdapter.currentItems.first { it.menuItem.type == BottomMenuItem.Type.NOTIFICATIONS }.apply {
						this.menuItem.items = event.notificationList.size
						this.let { menuAdapter.updateItem(it) }
					}
				}
			}
			is NotificationsEvents.MarkBadgeAsRead -> {
				if (CoralApp.instance.storage.isInBackOffice) {
					menuAdapter.currentItems.first { it.menuItem.type == BottomMenuItem.Type.NOTIFICATIONS }.apply {
						this.menuItem.items = 0
						this.let { menuAdapter.updateItem(it) }
					}
				}
			}
		}
	}

	override fun onDestroyView() {
		// The adapter field outlives the view, so it is detached from the recycler and emptied
		// here; the next SwipeProfileState fills it again.
		requireView().findViewById<RecyclerView>(R.id.bottomMenuRecycler).adapter = null
		menuAdapter.clear()
		super.onDestroyView()
	}

	/**
	 * Both layouts put their home entry at position 0 with isActive true, reset
	 * currentMenuPosition to 0 to match, and push that entry's type onto the menu stack.
	 */
	private fun createMenu(isBackOfficeState: Boolean, isFirstLaunch: Boolean) {
		isFirstTime = isFirstLaunch
		menu.clear()
		if (isBackOfficeState) {
			val indexes = BottomMenuItem(BottomMenuItem.Type.INDEXES, R.drawable.ic_bottom_menu_indexes, true)
			val structure = BottomMenuItem(BottomMenuItem.Type.STRUCTURE, R.drawable.ic_bottom_menu_structure)
			val leads = BottomMenuItem(BottomMenuItem.Type.LEADS_LEADS, R.drawable.ic_bottom_menu_leads)
			val notifications = BottomMenuItem(BottomMenuItem.Type.NOTIFICATIONS, R.drawable.ic_bottom_menu_notifications, isItemCount = true)
			val profile = BottomMenuItem(BottomMenuItem.Type.PROFILE, R.drawable.ic_bottom_menu_profile_office)
			menu.add(indexes)
			menu.add(structure)
			menu.add(leads)
			menu.add(notifications)
			menu.add(profile)
			currentMenuPosition = 0
			eventManager.dispatch(MainEvents.AddMenuItemToStack(BottomMenuItem.Type.INDEXES))
		} else {
			val catalog = BottomMenuItem(BottomMenuItem.Type.CATALOG, R.drawable.ic_bottom_menu_home, true)
			val search = BottomMenuItem(BottomMenuItem.Type.SEARCH, R.drawable.ic_bottom_menu_search)
			val cart = BottomMenuItem(BottomMenuItem.Type.CART, R.drawable.ic_bottom_menu_cart, isItemCount = true)
			val favorites = BottomMenuItem(BottomMenuItem.Type.FAVORITES, R.drawable.ic_bottom_menu_favorite, isNotify = true)
			val profile = BottomMenuItem(BottomMenuItem.Type.PROFILE, R.drawable.ic_bottom_menu_profile_shop)
			menu.add(catalog)
			menu.add(search)
			menu.add(cart)
			menu.add(favorites)
			menu.add(profile)
			currentMenuPosition = 0
			eventManager.dispatch(MainEvents.AddMenuItemToStack(BottomMenuItem.Type.CATALOG))
			if (isFirstLaunch) {
				eventManager.dispatch(MainEvents.OpenCatalogPage())
				eventManager.dispatch(CoreEvents.CheckDeeplink())
			}
		}
		if (!isFirstLaunch) {
			eventManager.dispatch(LoaderEvents.StartProgressBar())
		}
	}

	/**
	 * Clears the previous item's isActive flag, sets it on the item at position and redraws the
	 * whole list; the !! throws if getItem returns null for that position.
	 */
	override fun onMenuItemClick(position: Int) {
		if (currentMenuPosition >= 0) {
			val lastMenuItem = menuAdapter.getItem(currentMenuPosition)!!
			lastMenuItem.menuItem.isActive = false
		}
		hideKeyboard()
		val menuItem = menuAdapter.getItem(position)!!.apply {
			this.menuItem.isActive = true
		}
		currentMenuPosition = position
		menuAdapter.notifyDataSetChanged()
		// An item without a type changes the highlight but dispatches nothing.
		menuItem.menuItem.type?.apply {
			eventManager.dispatch(MainEvents.AddMenuItemToStack(this))
			eventManager.dispatch(MainEvents.OpenMenuItem(this))
		}
	}

}
