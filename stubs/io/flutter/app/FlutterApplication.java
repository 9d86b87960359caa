// Stand-in for Flutter's Android embedding (io.flutter.app.FlutterApplication): the engine can't be had here.
package io.flutter.app;

import android.app.Application;

/** The application class Flutter apps extend; the real one starts the engine's loader. */
public class FlutterApplication extends Application {
}
