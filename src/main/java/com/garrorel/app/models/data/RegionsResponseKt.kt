package com.garrorel.app.models.data
