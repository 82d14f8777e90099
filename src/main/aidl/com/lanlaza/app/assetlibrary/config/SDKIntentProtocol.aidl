package com.lanlaza.app.assetlibrary.config;

parcelable SDKIntentProtocol;
