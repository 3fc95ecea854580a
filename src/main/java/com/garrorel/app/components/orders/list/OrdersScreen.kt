/*
 * Shows the user's orders one page at a time, with an online/offline switch. Requests go out on
 * the event manager as OrdersRequest(page, online), and replies come back through handleEvents as
 * OrdersReceived. Each page is appended to ordersList, and updateOrdersAdapter then rebuilds the
 * adapter from that list. Switching mode clears the list and starts again at page 1. Scrolling to
 * the bottom asks for the next page, and isSendingRequest keeps one scroll request in flight at a
 * time. Cancel events patch the matching row's status in place.
 */
package com.garrorel.app.components.orders.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.orders.OrdersEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.orders.OrderShort
import com.garrorel.app.models.enums.OrderStatus
import eu.davidea.flexibleadapter.FlexibleAdapter

class OrdersScreen : BaseScreen(), FlexibleAdapter.OnItemClickListener{

	/**
	 * Holds every page loaded for the current mode. It is the source the adapter is rebuilt from,
	 * and it is cleared on a mode switch and in onDestroyView.
	 */
	val ordersList = mutableListOf<OrderShort>()
	/**
	 * The page most recently requested. It starts at 1, goes back to 1 on a mode switch and is
	 * incremented before each scroll-triggered request.
	 */
	private var currentPage = 1
	private var bOnline = true
	private val ordersAdapter = FlexibleAdapter<OrderItem>(emptyList(), this)
	/**
	 * Set by a scroll-triggered request and cleared only when OrdersReceived arrives. Repeated
	 * scroll callbacks at the bottom therefore cannot request extra pages meanwhile. Mode-switch
	 * requests do not set it.
	 */
	private var isSendingRequest = false

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? = inflater.inflate(R.layout.screen_orders, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Subscribes to the two reply events that handleEvents handles.
		eventManager.listen(OrdersEvents.OrdersReceived::class.java)
		eventManager.listen(OrdersEvents.OrderCanceled::class.java)
		setClosable(true)
		YandexMetrics.ordersScreen(CoralApp.instance.storage.deviceImei)
		requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
			closeSelf()
			eventManager.dispatch(OrdersEvents.StopOrdersController)
		}
		// The mode switch highlights the chosen button, resets the page and empties the list.
		// updateOrdersAdapter(true) then clears the adapter without touching the placeholder, and
		// page 1 is requested for the new mode.
		requireView().findViewById<TextView>(R.id.btnOnline).setOnClickListener {
			requireView().findViewById<TextView>(R.id.btnOnline).setBackgroundResource(R.drawable.button_press)
			requireView().findViewById<TextView>(R.id.btnOffline).setBackgroundColor(
				resources.getColor(
					R.color.unfocus
				)
			)
			YandexMetrics.ordersCardOnlineOffline(CoralApp.instance.storage.deviceImei, true)
			bOnline = true
			currentPage = 1
			ordersList.clear()
			updateOrdersAdapter(true)
			eventManager.dispatch(OrdersEvents.OrdersRequest(currentPage, bOnline))
		}
		requireView().findViewById<TextView>(R.id.btnOffline).setOnClickListener {
			requireView().findViewById<TextView>(R.id.btnOnline).setBackgroundColor(
				resources.getColor(
					R.color.unfocus
				)
			)
			YandexMetrics.ordersCardOnlineOffline(CoralApp.instance.storage.deviceImei, false)
			requireView().findViewById<TextView>(R.id.btnOffline).setBackgroundResource(R.drawable.button_press)
			bOnline = false
			currentPage = 1
			ordersList.clear()
			updateOrdersAdapter(true)
			eventManager.dispatch(OrdersEvents.OrdersRequest(currentPage, bOnline))
		}
		// With an empty ordersList this shows the placeholder. Otherwise it fills the adapter from
		// the list.
		updateOrdersAdapter()
		requireView().findViewById<RecyclerView>(R.id.ordersRecycler).apply {
			adapter = ordersAdapter
			layoutManager = LinearLayoutManager(activity!!.applicationContext)
		}

		// Request the next page once the list is scrolled down to its bottom
		requireView().findViewById<NestedScrollView>(R.id.ordersScrollContainer).setOnScrollChangeListener { v: NestedScrollView?, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
			if (v != null) {
				// The last child is the scrolled content. diff is how far its bottom (less
				// padding) still lies below the bottom of the viewport. For example, content
				// bottom 2000, padding 0, height 800 and scrollY 1200 give diff 0, which counts as
				// the bottom. A request also needs a downward scroll and no request in flight.
				val view =
					v.getChildAt(v.childCount - 1) as View
				val diff =
					view.bottom - (v.height + scrollY) - view.paddingBottom
				if (diff <= 0 && scrollY > oldScrollY && !isSendingRequest) {
					isSendingRequest = true
					currentPage++
					eventManager.dispatch(OrdersEvents.OrdersRequest(currentPage, bOnline))
					// This loader is stopped when OrdersReceived arrives.
					eventManager.dispatch(LoaderEvents.StartNotFreezingProgressBar())
				}
			}
		}
	}

	override fun handleEvents(event: EventBus.Event) {
		when(event){
			is OrdersEvents.OrdersReceived -> {
				isSendingRequest = false
				eventManager.dispatch(LoaderEvents.StopNotFreezingProgressBar)
				// An empty page leaves both the list and the adapter untouched, but the loader is
				// still stopped and paging is unlocked. If no orders are loaded at all, the
				// placeholder is shown.
				if (event.list.isNotEmpty()) {
					ordersList.addAll(event.list)
					updateOrdersAdapter()
				} else if (ordersList.isEmpty()) {
					updateOrdersAdapter()
				}
			}
			is OrdersEvents.OrderCanceled -> {
				// The match is on the order id as a string. The status is changed on the shared
				// OrderShort object, so ordersList sees the change as well. The full refresh then
				// rebinds rows so the canceled layout applies. If no id matches, only the refresh
				// happens.
				ordersAdapter.currentItems.find { it.order.orderId.toString() == event.orderId }?.order?.status = OrderStatus.CANCELED.statusName
				ordersAdapter.notifyDataSetChanged()
			}
		}
	}

	/**
	 * With update = true, the adapter is just rebuilt from ordersList and the placeholder and list
	 * visibility are left as they are; after a mode switch the list is empty, so the adapter ends
	 * empty. Otherwise an empty list shows the placeholder, and a non-empty one shows the list and
	 * rebuilds the adapter.
	 */
	private fun updateOrdersAdapter(update: Boolean = false){
		if(update){
			ordersAdapter.clear()
			for (order in ordersList) {
				ordersAdapter.addItem(OrderItem(order))
				ordersAdapter.notifyDataSetChanged()
			}
		}
		else if(ordersList.isEmpty()){
			requireView().findViewById<LinearLayout>(R.id.noOrdersContainer).visible()
			requireView().findViewById<RecyclerView>(R.id.ordersRecycler).gone()
		}
		else{
			requireView().findViewById<LinearLayout>(R.id.noOrdersContainer).gone()
			requireView().findViewById<RecyclerView>(R.id.ordersRecycler).visible()
			ordersAdapter.clear()
			for (order in ordersList) {
				ordersAdapter.addItem(OrderItem(order))
				ordersAdapter.notifyDataSetChanged()
			}
		}
	}

	/**
	 * Only OrderItem rows react. The click opens the detail screen by dispatching the order id as
	 * a string, and returning false leaves the adapter's own click handling unchanged.
	 */
	override fun onItemClick(view: View?, position: Int): Boolean {
		when(val item = ordersAdapter.getItem(position)){
			is OrderItem -> {
				YandexMetrics.ordersCardOpen(CoralApp.instance.storage.deviceImei)
				eventManager.dispatch(OrdersEvents.OpenOrderDetailScreen(item.order.orderId.toString()))
			}
		}
		return false
	}

	/**
	 * Detaches the adapter and the scroll listener and empties both the list and the adapter
	 * before the base class tears the view down, so the next view starts from page data reloaded
	 * from scratch.
	 */
	override fun onDestroyView() {
		requireView().findViewById<RecyclerView>(R.id.ordersRecycler).adapter = null
		requireView().findViewById<NestedScrollView>(R.id.ordersScrollContainer).setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
		ordersList.clear()
		ordersAdapter.clear()
		super.onDestroyView()
	}
}
