package com.jalnezo.sales

val BASE_URL = System.getProperty("sales.server", "http://203.0.113.10:5008/")
