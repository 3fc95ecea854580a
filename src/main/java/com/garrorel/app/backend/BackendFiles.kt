/*
 * Lists storage sections, optionally within one section, decoding each into Section with a
 * nullable ContentType.
 */
package com.garrorel.app.backend

import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface BackendFiles {
    @GET("storage/")
    @Headers("Content-Type: application/json")
    fun list(@Query("section") section: Int? = null): Call<List<Section>>

    data class Section(
        @SerializedName("ID") var id: Int,
        @SerializedName("PARENT_ID") var parentID: Int,
        @SerializedName("NAME") var name: String,
        @SerializedName("DEPTH_LEVEL") var depth: Int,
        @SerializedName("PICTURE_SRC") var picture: String,
        @SerializedName("SORT") var sort: Int,
        @SerializedName("LINK") var link: String,
        @SerializedName("CONTENT_TYPE") var contentType: ContentType?,
        @SerializedName("PREVIEW_PICTURE") var preview: String?,
        var size: String?,
        var lastModified: String?,
        var amountOfFiles: String?
    )

    enum class ContentType {
        VIDEO, PHOTO, FILE, URL
    }
}
