package com.garrorel.app.components.catalog.search.history

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

// Captures the generic list type so Gson can deserialize the stored history
internal class LoadCollectionType : TypeToken<ArrayList<SearchHistoryQuery>>()
