package com.example.hdspintv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.example.domain.model.DeviceType
import com.example.phonepresentation.PhoneApp
import com.example.tvpresentation.TVApp
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The launcher activity: TVApp on a TV device, PhoneApp otherwise, by the stored device type
 * (the saved choice, else the leanback feature). Each UI gets its navigation controller, the
 * route to restore and the callback that reports its route.
 */
class MainActivity : ComponentActivity() {

    private val model: MainActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val savedRoute = model.savedRoute
        setContent {
            val navController = rememberNavController()
            if (model.deviceType == DeviceType.TV) {
                TVApp(navController, savedRoute, model::onRouteChanged)
            } else {
                PhoneApp(navController, savedRoute, model::onRouteChanged)
            }
        }
    }
}
