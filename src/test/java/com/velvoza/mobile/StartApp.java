/*
 * Runs one app start under Robolectric. When the standin system property is set, it first puts
 * managed restrictions in place through the shadow RestrictionsManager, before any activity
 * exists. It then builds the launcher activity from the package's launch intent and runs pending
 * main-looper work. Finally it prints every visible non-empty text in the view tree and draws the
 * root view into a PNG.
 */
package com.velvoza.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.siemens.siveillancevms.R;
import com.velvoza.mobile.ux.ServerListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric, as Android would: the Application class, then the launcher activity. It
 * prints the texts on the screen and saves target/start-screen.png where Robolectric's native graphics runs.
 * Run with: mvn -B test -Dtest=StartApp -Dstandin=127.0.0.1:8081 (the stand-in server's address; the app's
 * managed configuration points it there).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + context.getClass().getName());
        String standin = System.getProperty("standin");
        if (standin != null && !standin.isEmpty()) {
            // The value has to be host:port: without a colon hostPort[1] throws, and a port that
            // is not a number fails in parseInt.
            String[] hostPort = standin.split(":");
            Bundle restrictions = new Bundle();
            // The version is read from the app's own resources, so it always matches the version
            // those resources define.
            restrictions.putString("version_config", context.getString(R.string.version_app_restrictions_1_0_0));
            restrictions.putString("server_name_config", "Stand-in server");
            restrictions.putString("server_address_config", hostPort[0]);
            restrictions.putInt("server_port_config", Integer.parseInt(hostPort[1]));
            restrictions.putBoolean("server_secure_connection_config", false);
            shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                    .setApplicationRestrictions(restrictions);
        }
        // The launch intent can come back null, so the fallback builds a MAIN/LAUNCHER intent
        // aimed at ServerListActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(context, ServerListActivity.class);
        }
        // setup takes the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(ServerListActivity.class, launch).setup().get();
        // Work posted to the main thread during setup runs before the screen is read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        try {
            // Math.max(1, ...) keeps createBitmap from throwing when the root has not been
            // measured to a positive size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No screenshot: " + e);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView such as Button are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
