/*
 * Application class that takes Flutter's application behavior and adds nothing of its own.
 */
package com.dravovel.agiapp.agi_app

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication()
