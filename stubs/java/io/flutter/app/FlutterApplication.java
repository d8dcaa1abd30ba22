// Stand-in for Flutter's FlutterApplication: the Application that Flutter apps extend.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
