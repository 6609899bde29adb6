package com.ixtefen.sdk.android.login.garena.ui

// The page activities here subclass the SDK's one web login page; its config is the web auth config.
internal typealias LoginWebAuthActivity = com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
internal typealias WebPageConfig = com.ixtefen.sdk.android.login.web.model.WebAuthConfig
