/*
 * Declares the catalog endpoints: categories, products by category, by identifiers or singly,
 * similar products, search with hints, slider, flash banner, stock-notice requests and raw image
 * downloads. Every call carries the X-Access-Token header; list and product endpoints decode JSON
 * into CatalogCategory or CatalogProduct, while image returns the undecoded body together with
 * ETag-based caching.
 */
package com.garrorel.app.backend

import com.garrorel.app.components.catalog.banner.FlashBanner
import com.garrorel.app.components.catalog.product.CatalogProduct
import com.garrorel.app.components.catalog.slider.Slide
import com.garrorel.app.models.data.CatalogCategory
import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface BackendCatalog {
    @GET("catalog/sections/")
    @Headers("Content-Type: application/json")
    fun categories(@Header("X-Access-Token") accessToken: String): Call<List<CatalogCategory>>

    @GET("catalog/section/{category}/")
    @Headers("Content-Type: application/json")
    fun products(
        @Path("category") categoryId: String,
        @Header("X-Access-Token") accessToken: String,
    ): Call<List<CatalogProduct>>

    /**
     * All identifiers travel in one path segment, already joined by the caller into a single
     * string.
     */
    @GET("catalog/products/{identifiers}/")
    @Headers("Content-Type: application/json")
    fun productsByIdentifiers(
        @Path("identifiers") identifiers: String,
        @Header("X-Access-Token") accessToken: String,
    ): Call<List<CatalogProduct>>

    /**
     * Uses the same catalog/products/ route as productsByIdentifiers; the parameter named
     * identifiers fills the category placeholder.
     */
    @GET("catalog/products/{category}/")
    @Headers("Content-Type: application/json")
    fun similarProducts(
        @Path("category") identifiers: String,
        @Header("X-Access-Token") accessToken: String,
    ): Call<List<CatalogProduct>>

    @GET("catalog/product/{identifier}/")
    @Headers("Content-Type: application/json")
    fun product(
        @Path("identifier") identifier: String,
        @Header("X-Access-Token") accessToken: String,
    ): Call<CatalogProduct>

    /**
     * Form-encoded POST of a product CODE and an EMAIL; the reply is only a status flag.
     */
    @FormUrlEncoded
    @POST("notavailiable/")
    fun notAvailiable(
        @Header("X-Access-Token") accessToken: String,
        @Field("CODE") code: String,
        @Field("EMAIL") email: String,
    ): Call<AvailableResult>

    /**
     * The search text goes in the p query parameter, which Retrofit URL-encodes.
     */
    @GET("catalog/search/")
    @Headers("Content-Type: application/json")
    fun search(
        @Query("p") query: String,
        @Header("X-Access-Token") accessToken: String,
    ): Call<List<CatalogProduct>>

    @GET("catalog/search/context/")
    @Headers("Content-Type: application/json")
    fun searchHints(@Header("X-Access-Token") accessToken: String): Call<List<String>>

    @GET("slider/")
    fun slider(@Header("X-Access-Token") accessToken: String): Call<List<Slide>>

    @GET("slider/flash/")
    fun banner(@Header("X-Access-Token") accessToken: String): Call<FlashBanner>

    /**
     * Fetches an arbitrary full URL; a non-null etag is sent as If-None-Match, and Retrofit omits
     * the header when it is null, so the server may answer 304 Not Modified.
     */
    @GET
    fun image(
        @Header("If-None-Match") etag: String?,
        @Url url: String,
        @Header("X-Access-Token") accessToken: String,
    ): Call<ResponseBody>

    class AvailableResult(
        @SerializedName("status") var status: Boolean,
    )
}
