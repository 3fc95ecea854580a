/*
 * Click handler for the product's add-to-cart button. It swaps the button for a progress bar and
 * dispatches a cart event that adds one unit of the product by its identifier.
 */
package com.garrorel.app.components.catalog

import android.view.View
import android.widget.Button
import com.garrorel.app.R
import com.garrorel.app.components.catalog.cart.CartEvents
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

internal class AddToCartListener(
    private val product: CatalogProduct,
    private val screen: CatalogProductScreen,
    private val labelAdapter: CatalogProductScreen.LabelAdapter,
    private val materialsAdapter: CatalogProductScreen.DownloadsAdapter,
    private val certificatesAdapter: CatalogProductScreen.DownloadsAdapter,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Both view lookups use !! on the screen's view, so this must only run while the screen
        // has a view.
        screen.view!!.findViewById<Button>(R.id.addToCart).invisible()

        screen.view!!.findViewById<MaterialProgressBar>(R.id.progressAddToCart).visible()

        screen.eventManager.dispatch(CartEvents.ProductAdd(product.identifier, 1))
    }
}
