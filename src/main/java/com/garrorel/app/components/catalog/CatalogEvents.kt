/*
 * Declares the events that the catalog sends through the event bus, as nested classes that carry
 * no logic. Most of them come in pairs, such as a request like CategoriesLoad or ProductsLoad and
 * a result like CategoriesLoaded or ProductsLoaded. Events with a payload keep it in a field and
 * most also pass it to the EventBus.Event constructor. Events with no payload use the base
 * constructor with no argument.
 */
package com.garrorel.app.components.catalog

import com.garrorel.app.components.catalog.banner.FlashBanner
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.catalog.slider.Slide
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.CatalogCategory

class CatalogEvents {
    class Slider : EventBus.Event()
    class Banner : EventBus.Event()

    /**
     * Dispatched by CatalogController on startup and after the code password is restored. Its
     * answer, CategoriesLoaded, replaces the controller's categories list.
     */
    class CategoriesLoad : EventBus.Event()
    class CategoriesLoaded(val categories: List<CatalogCategory>) : EventBus.Event(categories)
    class CategoriesImageLoaded(val category: CatalogCategory) : EventBus.Event(category)

    /**
     * CatalogController fills categoryId with a category's code, not its identifier.
     */
    class ProductsLoad(val categoryId: String) : EventBus.Event(categoryId)
    class ProductsLoaded(val products: List<CatalogProduct>) : EventBus.Event(products)
    class ProductsImageLoaded(val product: CatalogProduct) : EventBus.Event(product)

    /**
     * products is a String, not a list. It is forwarded unchanged from SliderClicked.products.
     */
    class LoadProductsFromSlider(val products: String) : EventBus.Event(products)
    /**
     * Unlike most events here that hold data, this one passes nothing to the base constructor.
     */
    class ProductsFromSliderLoaded(val product: List<CatalogProduct>) : EventBus.Event()

    /**
     * Only products goes to the base constructor. title is read from the field and becomes the
     * products screen's banner title.
     */
    class SliderClicked(val products: String, val title: String) : EventBus.Event(products)

    class UpdateRecentlyProducts(val products: String) : EventBus.Event(products)
    class RecentlyProductsUpdated(val products: List<CatalogProduct>) : EventBus.Event(products)

    /**
     * openWithBanner defaults to false when the caller leaves it out.
     */
    class ProductInfoLoad(val identifier: String, val openWithBanner: Boolean = false) : EventBus.Event(identifier)
    class ProductInfoLoaded(val product: CatalogProduct) : EventBus.Event(product)
    class ErrorLoadProduct : EventBus.Event()
    class OpenProductDummy : EventBus.Event()
    class ProductImageLoad(val product: CatalogProduct) : EventBus.Event(product)
    class CategorySelected(val category: CatalogCategory) : EventBus.Event(category)
    /**
     * category is a code string, not a CatalogCategory. CatalogController matches it without
     * regard to case, first against top-level categories and then against their children.
     */
    class CategoryFromPushSelected(val category: String) : EventBus.Event(category)
    class ProductSelected(val product: CatalogProduct) : EventBus.Event(product)
    class CloseProduct : EventBus.Event()
    class UpdateProduct(val product: CatalogProduct?) : EventBus.Event(product)
    class AddProduct(val product: CatalogProduct) : EventBus.Event(product)

    class ShowCart : EventBus.Event()

    class StartSearch : EventBus.Event()
    class FindProducts(val query: String) : EventBus.Event(query)
    class FoundProducts(val products: List<CatalogProduct>) : EventBus.Event(products)
    class NoFoundProducts : EventBus.Event()
    class OpenFavorites : EventBus.Event()
    class OpenProfile : EventBus.Event()

    class SliderImageLoaded(val slider: Slide) : EventBus.Event(slider)
    class SliderLoaded(val slides: List<Slide>) : EventBus.Event(slides)

    class Similar(val product: CatalogProduct) : EventBus.Event(product)
    class SimilarProductLoaded(val product: CatalogProduct) : EventBus.Event(product)

    class BannerImageLoaded(val banner: FlashBanner) : EventBus.Event(banner)
    class BannerClosed : EventBus.Event()
}
