/*
 * Serves catalog requests arriving on the event bus. Each handled event leads to a backend call
 * through exec, a loaded event with the results, and then one background image fetch per item that
 * has a picture URL. Images use ETag caching: a stored tag is sent with the request. A 304 reply
 * reads the bitmap from a private directory, under a file named by the MD5 of the URL. A full
 * reply is decoded, saved there, and its tag recorded. Bitmaps reach callers through the main
 * looper, so list events always arrive before their image events.
 */
package com.garrorel.app.components.catalog

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import com.garrorel.app.backend.BackendCatalog
import com.garrorel.app.common.EtagStorage
import com.garrorel.app.components.catalog.CatalogEvents.*
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.catalog.search.SearchEvents.SearchHintsLoad
import com.garrorel.app.components.catalog.search.SearchEvents.SearchHintsLoaded
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.events.EventBus.Event
import com.garrorel.app.models.data.CatalogCategory
import com.garrorel.app.utils.AppStorage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.concurrent.thread
import retrofit2.HttpException
import timber.log.Timber

class CatalogComponent(
    var backend: BackendCatalog,
    private val storage: AppStorage,
    private val context: Context
) : BackendComponent() {

    /**
     * Used only by getCategories to delay the first categories request of this instance by 500 ms.
     */
    private var isFirstLaunch = true

    /**
     * Registers exactly the eleven event classes that handleEvents branches on; an event type
     * added to the when block also needs a listen call here.
     */
    init {
        eventManager.listen(CategoriesLoad::class.java)
        eventManager.listen(ProductsLoad::class.java)
        eventManager.listen(ProductInfoLoad::class.java)
        eventManager.listen(FindProducts::class.java)
        eventManager.listen(SearchHintsLoad::class.java)
        eventManager.listen(ProductImageLoad::class.java)
        eventManager.listen(Slider::class.java)
        eventManager.listen(Similar::class.java)
        eventManager.listen(Banner::class.java)
        eventManager.listen(LoadProductsFromSlider::class.java)
        eventManager.listen(UpdateRecentlyProducts::class.java)
    }

    override fun handleEvents(event: Event) {
        when (event) {
            is CategoriesLoad -> getCategories(event)
            is ProductsLoad -> getProducts(event)
            is ProductInfoLoad -> getProduct(event)
            is FindProducts -> search(event)
            is SearchHintsLoad -> getSearchHints(event)
            is ProductImageLoad -> {
                // A product whose preview is null gets no image request and no ProductsImageLoaded
                // event.
                event.product.preview?.let {
                    getImage(it) { image ->
                        event.product.bitmap = image
                        eventManager.dispatch(ProductsImageLoaded(event.product))
                    }
                }
            }
            is Slider -> getSlider(event)
            is Similar -> getSimilar(event)
            is Banner -> getBanner(event)
            is LoadProductsFromSlider -> getProductsFromBanner(event)
            is UpdateRecentlyProducts -> updateRecentlyProducts(event)
        }
    }

    private fun getSimilar(event: Similar) {
        if (event.product.similar.isNotEmpty()) {
            // Joins the similar identifiers with dashes; for [5, 12, 40] the loop builds
            // "5-12-40-" and removeLastChar trims it to "5-12-40". An empty list skips the request
            // entirely.
            var similar = ""
            event.product.similar.forEach {
                similar += it.toString() + "-"
            }
            similar = removeLastChar(similar)

            exec(
                backend.similarProducts(similar, storage.mobileAccessToken),
                event.code,
                { products ->
                    products.forEach { product ->
                        product.preview?.let {
                            getImage(it) { image ->
                                product.bitmap = image
                                eventManager.dispatch(ProductsImageLoaded(product))
                            }
                            // Dispatched before the image arrives, because getImage returns at
                            // once and loads on its own thread. Products without a preview are
                            // left out of SimilarProductLoaded as well.
                            eventManager.dispatch(SimilarProductLoaded(product))
                        }
                    }

                },
                {

                })
        }
    }

    /**
     * Drops one trailing character; an empty string stays empty instead of throwing on
     * substring(0, -1).
     */
    private fun removeLastChar(s: String): String {
        return if (s.isEmpty()) "" else s.substring(0, s.length - 1)
    }

    private fun getCategories(event: CategoriesLoad) {
        if (isFirstLaunch) {
            // Blocks the thread running this handler for half a second, once per component
            // instance.
            Thread.sleep(500)
            isFirstLaunch = false
        }
        exec(
            backend.categories(storage.mobileAccessToken),
            event.code,
            { categories ->

                val categoryList: MutableList<CatalogCategory> =
                    categories.filter { it.parent == 0 }.toMutableList()

                // Takes the picture of the category with identifier 137, or an empty string when
                // there is none. That picture is given to the extra category 102, which is
                // appended as the last top-level entry.
                val url =
                    categories.firstOrNull { it.identifier == 137 }?.let { it.picture } ?: ""
                categoryList.add(CatalogCategory(102, "", "", 0, url))

                // Only children whose parent is a top-level category are attached. Entries nested
                // deeper, or whose parent is absent from the response, are dropped from the
                // result.
                val childList = categories.filter { it.parent != 0 }

                childList.forEach { child ->
                    val parent = categoryList.findLast { it.identifier == child.parent }
                    val parentIndex = categoryList.indexOf(parent)

                    parent?.let {
                        // Children lists are created lazily, so a category without children keeps
                        // a null list rather than an empty one.
                        if (categoryList[parentIndex].children == null)
                            categoryList[parentIndex].children = mutableListOf()
                        categoryList[parentIndex].children?.add(child)
                    }
                }
                // The tree is dispatched first; pictures follow one at a time as
                // CategoriesImageLoaded events.
                eventManager.dispatch(CategoriesLoaded(categoryList))
                loadImages(categoryList)
            },
            null)
    }

    /**
     * Fetches pictures for top-level categories only. A blank picture, possible for category 102,
     * makes getImage call back with null directly on its worker thread.
     */
    private fun loadImages(categoryList: MutableList<CatalogCategory>) {
        categoryList.forEach { category ->
            getImage(category.picture) { image ->
                category.bitmap = image
                eventManager.dispatch(CategoriesImageLoaded(category))
            }
        }
    }

    private fun getProducts(event: ProductsLoad) {
        exec(
            backend.products(event.categoryId, storage.mobileAccessToken),
            event.code,
            { products ->
                eventManager.dispatch(ProductsLoaded(products))
                // Listeners get the whole list first, then one ProductsImageLoaded per product
                // with a preview as each download completes.
                loadProductsPreviews(products)
            },
            {
            })
    }

    /**
     * Same flow as getProducts, but it fetches by a list of identifiers and reports through
     * ProductsFromSliderLoaded.
     */
    private fun getProductsFromBanner(event: LoadProductsFromSlider) {
        exec(
            backend.productsByIdentifiers(event.products, storage.mobileAccessToken),
            event.code,
            { products ->
                eventManager.dispatch(ProductsFromSliderLoaded(products))
                loadProductsPreviews(products)
            },
            {
            })
    }

    /**
     * Identical request to getProductsFromBanner; only the dispatched event differs, so listeners
     * can tell the two results apart.
     */
    private fun updateRecentlyProducts(event: UpdateRecentlyProducts) {
        exec(
            backend.productsByIdentifiers(event.products, storage.mobileAccessToken),
            event.code,
            { products ->
                eventManager.dispatch(RecentlyProductsUpdated(products))
                loadProductsPreviews(products)
            },
            {
            })
    }

    private fun loadProductsPreviews(products: List<CatalogProduct>) {
        products.forEach {
            it.preview?.let { url ->
                getImage(url) { image ->
                    it.bitmap = image
                    eventManager.dispatch(ProductsImageLoaded(it))
                }
            }
        }
    }

    private fun getProduct(event: ProductInfoLoad) {
        exec(
            backend.product(event.identifier, storage.mobileAccessToken),
            event.code,
            { product ->

                product.preview?.let {
                    getImage(it) { image ->
                        product.bitmap = image
                        eventManager.dispatch(ProductsImageLoaded(product))
                    }
                }

                // Dispatched without waiting for the preview, so the product arrives here with
                // bitmap still unset.
                eventManager.dispatch(ProductInfoLoaded(product))

                // When the request came with openWithBanner, the product is also announced as
                // selected.
                if (event.openWithBanner) {
                    eventManager.dispatch(ProductSelected(product))
                }
            },
            {
                // The only handler here that reports a failed load to listeners; most other
                // failure callbacks are empty.
                eventManager.dispatch(ErrorLoadProduct())
            })
    }


    private fun search(event: FindProducts) {
        exec(
            backend.search(event.query, storage.mobileAccessToken),
            event.code,
            { products ->
                eventManager.dispatch(FoundProducts(products))
                // A failed search dispatches NoFoundProducts.
                loadProductsPreviews(products)
            },
            callbackOnFailure = {
                eventManager.dispatch(NoFoundProducts())
            }
        )
    }

    private fun getSearchHints(event: SearchHintsLoad) {
        exec(
            backend.searchHints(storage.mobileAccessToken),
            event.code,
            { hints ->
                eventManager.dispatch(SearchHintsLoaded(hints))
            },
            {

            })
    }

    private fun getSlider(event: Slider) {
        exec(
            backend.slider(storage.mobileAccessToken),
            event.code,
            {
                // The slides are dispatched before any of their images, which then arrive one per
                // slide through SliderImageLoaded.
                eventManager.dispatch(SliderLoaded(it))
                it.forEach { slide ->
                    getImage(slide.preview) { image ->
                        slide.bitmap = image
                        eventManager.dispatch(SliderImageLoaded(slide))
                    }
                }
            })
    }

    private fun getBanner(event: Banner) {
        exec(
            backend.banner(storage.mobileAccessToken),
            event.code,
            {
                // A banner with a null or empty preview dispatches no event at all, not even a
                // loaded one.
                if (it.preview != null && it.preview != "") {
                    getImage(it.preview) { image ->
                        it.bitmap = image
                        eventManager.dispatch(BannerImageLoaded(it))
                    }
                }
            })
    }

    override fun getImage(url: String, callback: (bitmap: Bitmap?) -> Unit) {
        thread {
            if (url.isNotBlank()) {
                // With no stored tag the empty string is sent, and that empty value is also what
                // lets onHeaders record the tag from the reply.
                val etag = getEtag(url) ?: ""
//            REQUESTING THE IMAGE AND PASSING eTag IN THE HEADERS
                exec(backend.image(etag, url, storage.mobileAccessToken),
                    0,
                    { response ->
                        try {
                            val image = response.byteStream().use { BitmapFactory.decodeStream(it) }
                            // When the body cannot be decoded, the stored tag is replaced by an
                            // empty one. The next request then goes out without a usable tag and
                            // fetches the full image again.
                            if (image != null) saveLocalImage(url, image) else saveEtag(url, "")
                            // Posting through the main looper makes the callback run on the UI
                            // thread, not on the worker thread.
                            val mainHandler = Handler(context.mainLooper)
                            val myRunnable = Runnable {
                                callback(image)
                            }
                            mainHandler.post(myRunnable)
                        } catch (e: Exception) {
                            // Decode or save errors are only logged, and the callback is never
                            // invoked.
                            Timber.e(e)
                        }
                    },
                    {
                        if (it is HttpException) {
                            // 304 means the server copy matches the stored tag, so the cached file
                            // is used. If that file is missing, loadLocalImage yields null and the
                            // callback gets null. Other HTTP errors never reach the callback.
                            if (it.code() == 304) {
//                        SUCCESSFUL DOWNLOADED IMAGE LOAD FROM THE DEVICE MEMORY
                                val image = loadLocalImage(url)
                                val mainHandler = Handler(context.mainLooper)
                                val myRunnable = Runnable {
                                    callback(image)
                                }
                                mainHandler.post(myRunnable)
                            }
                        }
                    },
                    onHeaders = {
//               SUCCESSFUL LOADING AND SAVING eTag
                        if (etag.isEmpty())
                            if (it["etag"] != null) saveEtag(url, it["etag"]!!)
                    })
            } else {
                // Blank URLs answer immediately with null, but on this worker thread rather than
                // through the main handler.
                callback(null)
            }
        }
    }

    /**
     * Tags are keyed by the full image URL; a new EtagStorage is built on every call.
     */
    private fun getEtag(url: String): String? {
        return EtagStorage(context).get(url)
    }

    private fun saveEtag(url: String, etag: String) {
        EtagStorage(context).add(url, etag)
    }

    /**
     * Returns null when the file is absent or undecodable, because decodeFile returns null and any
     * exception is swallowed.
     */
    private fun loadLocalImage(url: String): Bitmap? {
        var bitmap: Bitmap? = null

        try {
            val cw = ContextWrapper(context)
            // getDir creates the private directory on first use, so both load and save can rely on
            // it existing.
            val directory = cw.getDir("images", Context.MODE_PRIVATE)
            val file = File(directory, md5(url))
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            bitmap = BitmapFactory.decodeFile(file.path, options)
        } catch (e: Exception) {
        }
        return bitmap
    }

    private fun saveLocalImage(url: String, bitmap: Bitmap) {
        val cw = ContextWrapper(context)
        val directory = cw.getDir("images", Context.MODE_PRIVATE)
        val file = File(directory, md5(url))
        val fos: OutputStream
        try {
            fos = FileOutputStream(file)
            // PNG is lossless, so the quality value 100 has no effect; an existing file for the
            // same URL is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the cache file name from the URL. BigInteger with signum 1 keeps the digest positive,
     * and padStart restores leading zeros: a digest starting with byte 0x0a prints only 31 hex
     * digits until padded to 32.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return BigInteger(
            1,
            md.digest(input.toByteArray())
        ).toString(16).padStart(32, '0')
    }

}
