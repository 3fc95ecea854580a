package com.garrorel.app.extentions
