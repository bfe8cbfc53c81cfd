/*
 * Stand-in for Baidu Frontia's application base class (com.baidu.frontia.FrontiaApplication):
 * a plain android.app.Application.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
