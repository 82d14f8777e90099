package com.lanlaza.app.assetlibrary.model;

parcelable StoreAssetInfoImp;
