/*
 * Hosts a bundled web page in a WebView and gives it one native feature, a device location lookup.
 * Page assets are served from the app's assets under a fixed https origin, every other request
 * gets an empty 404, and outside links open in another app only for a short list of hosts. The
 * page calls locate() through the JavaScript bridge, and the activity then checks or requests
 * permission. It uses a recent last-known fix if there is one, or else listens on each enabled
 * provider with a timeout. Every path ends in reply(), which clears the request and calls back
 * into the page with latitude, longitude and a reason code.
 */
package uk.co.beltatra.finder;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

public final class FinderActivity extends Activity {
    /**
     * Origin for the bundled assets. The interceptor compares scheme plus authority against it
     * exactly, so another host or port falls through to the 404.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String HOME = ORIGIN + "/index.html";
    /**
     * Request code that onRequestPermissionsResult matches to recognise its own permission
     * request.
     */
    private static final int LOCATION_PERMISSION = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable, so clearLocationRequest can cancel the pending timeout by identity.
     * When it fires it reports reason 2, no location.
     */
    private final Runnable timeout = () -> reply(null, 2);

    private WebView web;
    private LocationManager manager;
    private LocationListener listener;
    /**
     * True from locate() until reply() or onDestroy. It blocks a second lookup while one is
     * running and lets a late permission result be ignored.
     */
    private boolean locating;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        final var root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1F3A);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Pads the root by the system bars, cutout and keyboard so the page is never drawn
            // under them.
            root.setOnApplyWindowInsetsListener((view, input) -> {
                final var inset = input.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                return input;
            });
        }
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        web = new WebView(this);
        web.setBackgroundColor(0xFFF3F6F9);
        web.getSettings().setJavaScriptEnabled(true);
        // Page geolocation is off, so location reaches the page only through the bridge.
        web.getSettings().setGeolocationEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                final var uri = request.getUrl();
                // Only the home page may load inside the WebView; returning true below cancels
                // every other navigation.
                if (HOME.equals(uri.toString())) return false;
                // A link goes out to another app only for a user-tapped, top-level https link to a
                // listed host. Anything else is silently dropped.
                if (request.isForMainFrame() && request.hasGesture()
                        && "https".equals(uri.getScheme()) && isExternalHost(uri.getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (final ActivityNotFoundException error) {
                        Toast.makeText(FinderActivity.this, "No browser or maps app is available.", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                final var uri = request.getUrl();
                // Example: a GET for ORIGIN + "/app.css" maps to text/css and opens asset
                // "app.css", because the substring drops the leading slash.
                if (ORIGIN.equals(uri.getScheme() + "://" + uri.getAuthority())
                        && "GET".equals(request.getMethod())) {
                    final var path = uri.getPath();
                    final var type = mime(path);
                    if (type != null) {
                        try {
                            // PNG is binary, so it gets no charset. A missing asset's IOException
                            // falls through to the 404.
                            return new WebResourceResponse(
                                    type,
                                    type.equals("image/png") ? null : "UTF-8",
                                    getAssets().open(path.substring(1)));
                        } catch (final IOException ignored) {
                        }
                    }
                }
                // Anything not served above, including other origins and non-GET methods, gets an
                // empty 404, so the WebView never fetches it from the network.
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        404,
                        "Not found",
                        Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }
        });
        // Exposes locate() to the page as FinderAndroid.locate(). The page's call arrives on a
        // WebView thread, not the main thread.
        web.addJavascriptInterface(new LocationBridge(), "FinderAndroid");
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final var controller = getWindow().getInsetsController();
            // A value of 0 under this mask clears both light-bar flags, giving light icons over
            // the dark root colour.
            if (controller != null) controller.setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        web.loadUrl(HOME);
    }

    private static boolean isExternalHost(final String host) {
        return "maker.example".equals(host)
                || "www.openstreetmap.org".equals(host)
                || "www.google.com".equals(host)
                || "maps.apple.com".equals(host)
                || "opendatacommons.org".equals(host)
                || "www.geonames.org".equals(host)
                || "creativecommons.org".equals(host);
    }

    /**
     * Whitelist of servable paths. It returns null for anything else, which the interceptor turns
     * into a 404; places.txt is labelled JSON.
     */
    private static String mime(final String path) {
        if (path == null) return null;
        switch (path) {
            case "/index.html":
                return "text/html";
            case "/app.css":
                return "text/css";
            case "/app.js":
                return "application/javascript";
            case "/places.txt":
                return "application/json";
            case "/app.webmanifest":
                return "application/manifest+json";
            case "/icon-180.png":
            case "/icon-192.png":
            case "/icon-512.png":
                return "image/png";
            default:
                return null;
        }
    }

    private boolean hasLocation() {
        // Either grant is enough, so approximate location alone still allows a lookup.
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(
            final int request,
            final String[] permissions,
            final int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Ignores other request codes and any result arriving after the lookup ended, for example
        // after onDestroy cleared it.
        if (request != LOCATION_PERMISSION || !locating) return;
        if (hasLocation()) findLocation();
        else reply(null, 1);
    }

    private void findLocation() {
        if (manager == null) {
            reply(null, 2);
            return;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                // The identity check drops calls to a listener already replaced or cleared. Since
                // reply() clears it, only the first fresh fix reaches the page.
                if (listener == this && fresh(location)) reply(location, 0);
            }

            @Override
            public void onProviderDisabled(final String provider) {
            }

            @Override
            public void onProviderEnabled(final String provider) {
            }

            @Override
            public void onStatusChanged(
                    final String provider,
                    final int status,
                    final Bundle extras) {
            }
        };
        var started = false;
        // The fused provider exists from API 31 and is tried first. The same listener is
        // registered on every enabled provider, and whichever reports a fresh fix first wins.
        for (final var provider : Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                final var known = manager.getLastKnownLocation(provider);
                // A fresh cached fix answers at once. reply() also unregisters any listener
                // already added for earlier providers in this loop.
                if (fresh(known)) {
                    reply(known, 0);
                    return;
                }
                // A zero interval and zero distance ask for every update.
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                started = true;
            } catch (final SecurityException | IllegalArgumentException ignored) {
            }
        }
        // The 14-second timeout starts only if some provider is listening. With none enabled, or
        // all throwing, reason 2 is sent immediately.
        if (started) handler.postDelayed(timeout, 14_000L);
        else reply(null, 2);
    }

    // A fix counts only if it is at most one minute old.
    private static boolean fresh(final Location location) {
        if (location == null) return false;
        final var age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // Age is in nanoseconds since boot. A negative age, meaning a fix stamped in the future,
        // is rejected, and 60_000_000_000 ns is the one minute.
        return age >= 0 && age <= 60_000_000_000L;
    }

    private void clearLocationRequest() {
        // Cancelling first stops a pending timeout from sending a second reply after this one.
        handler.removeCallbacks(timeout);
        if (listener != null) {
            // removeUpdates drops the listener from every provider it was registered with.
            manager.removeUpdates(listener);
            listener = null;
        }
        locating = false;
    }

    // Reason 0 = located, 1 = permission denied, 2 = no location available.
    private void reply(final Location location, final int reason) {
        clearLocationRequest();
        // Example: a fix at 51.5, -0.12 sends (51.5,-0.12,0), and a denial sends (null,null,1).
        // Missing coordinates arrive in the page as JavaScript null.
        final var result = location == null
                ? "null,null," + reason
                : location.getLatitude() + "," + location.getLongitude() + ",0";
        web.evaluateJavascript("window.area63NativeLocation(" + result + ")", null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener and timeout so no callback runs against a destroyed WebView.
        clearLocationRequest();
        super.onDestroy();
    }

    private final class LocationBridge {
        @JavascriptInterface
        public void locate() {
            // Hops to the main thread so that locating, the listener and the handler are only
            // touched there, alongside the location callbacks.
            runOnUiThread(() -> {
                // A call made while a lookup is running is dropped, so the page gets a single
                // reply.
                if (locating) return;
                locating = true;
                // Without a grant it asks for both permissions, and the answer comes back through
                // onRequestPermissionsResult.
                if (hasLocation()) findLocation();
                else requestPermissions(
                        new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        LOCATION_PERMISSION);
            });
        }
    }
}
