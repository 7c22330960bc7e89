package com.jalnezo.sales

const val BASE_URL = "http://203.0.113.10:5008/"
