/*
 * Shows one exported still image as a preview. onCreate reads the camera name, start time and
 * image link from the intent extras, fills the title and time labels, prepares a TLS context when
 * the session is secure, then calls loadThumbnail. That method downloads and decodes the image on
 * a background thread and hands it to the custom image view on the UI thread, hiding the loading
 * layer, or shows a toast on failure. The decoded size is kept in imageWidth and imageHeight,
 * which onLayoutChange pairs with the content view's size to set the image view's viewport.
 */
package com.velvoza.mobile.ux;

import app.ui.ViewUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.model.VideoFrame;
import logging.Logger;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.video.CustomImageView;
import com.siemens.siveillancevms.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ExportPreviewImageActivity extends BaseActivity implements View.OnLayoutChangeListener
{
    private static final String LOG_TAG = ExportPreviewImageActivity.class.getSimpleName();

    private CustomImageView imageView = null;
    /**
     * Written by the download thread once a bitmap is decoded and read on the UI thread by
     * onLayoutChange.
     */
    protected int imageWidth = 0;
    protected int imageHeight = 0;

    /**
     * Runs the whole download on a new thread so network I/O stays off the UI thread, and every UI
     * change is posted back with runOnUiThread. A null or empty path only shows the image-link
     * toast, and a missing session ends the thread with no message. Any other failure, including
     * bytes that don't decode, shows the URL error toast and hides the loading layer.
     */
    private void loadThumbnail(final String imagePath, final SSLContext sslContext)
    {
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                if (imagePath != null && !"".equals(imagePath))
                {
                    MainApplication.ConnectionSession cs = getVApp().getConnectionSession();
                    if (cs == null)
                    {
                        return;
                    }
                    Bitmap bitmap = null;
                    
                    boolean isSecureConnection = cs.isSecureConnection();
                    StringBuilder sb = (isSecureConnection) ? new StringBuilder("https://") : new StringBuilder("http://");

                    final View layer = findViewById(R.id.donut_layer);
                    try
                    {
                        // The server's URL carries its scheme; only its host and port follow the one chosen above.
                        sb.append(android.net.Uri.parse(cs.getServerName()).getEncodedAuthority());
                        // Only the file name part of the link is URL-encoded
                        int lastSlash = imagePath.lastIndexOf('/');
                        // For "/exports/cam 1.jpg" the prefix is "/exports/" and the name becomes
                        // "cam+1.jpg", since URLEncoder turns spaces into plus signs. A path with
                        // no slash gives lastSlash -1, an empty prefix and the whole path as the
                        // name.
                        String urlPrefix = imagePath.substring(0, lastSlash + 1);
                        String name = imagePath.substring(lastSlash + 1);
                        name = URLEncoder.encode(name, "UTF-8");
                        sb.append(urlPrefix);
                        sb.append(name);
                        
                        URL url = new URL(sb.toString());
                        URLConnection myUConn = url.openConnection();
                        // The custom socket factory is applied only when the session is secure and
                        // a context was built; the cast relies on the https scheme chosen from the
                        // same flag.
                        if (cs.isSecureConnection() && sslContext != null)
                        {
                            ((HttpsURLConnection)myUConn).setSSLSocketFactory(sslContext.getSocketFactory());
                        }
                        InputStream inputStream = (InputStream)myUConn.getContent();
                        // decodeStream yields null when the bytes can't be decoded, which skips
                        // the success branch and falls through to the error toast after the try.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        if (bitmap != null)
                        {
                            // The size is stored before the UI update so later layout changes can
                            // size the viewport from it.
                            imageWidth = bitmap.getWidth();
                            imageHeight = bitmap.getHeight();
                            final VideoFrame.FrameInfo2 frameInfo2 = new VideoFrame(null).new FrameInfo2(
                                                                                     imageWidth, imageHeight, 
                                                                                     imageWidth, imageHeight);
                            
                            final Bitmap bmp = bitmap;
                            runOnUiThread(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    imageView.setImage(bmp, frameInfo2);
                                    layer.setVisibility(View.GONE);
                                }
                            });
                            // Returning here skips the generic error toast that follows the try
                            // block.
                            return;
                        }
                    }
                    catch(MalformedURLException mue)
                    {
                        Logger.error(LOG_TAG, "URL is not correct.", mue);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorURL, Toast.LENGTH_SHORT).show();
                                layer.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    catch(IOException ioe)
                    {
                        Logger.error(LOG_TAG, "Exception while creating thumbnail.", ioe);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorURL, Toast.LENGTH_SHORT).show();
                                layer.setVisibility(View.GONE);
                            }
                        });
                        return;
                    }
                    // Reached only when decoding produced no bitmap; both exception paths return
                    // earlier.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorURL, Toast.LENGTH_SHORT).show();
                            layer.setVisibility(View.GONE);
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.makeToastFromResource(ExportPreviewImageActivity.this, R.string.exportPreview_ErrorImageLink, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }; 
        t.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.export_image_preview);
        // Listening on the window's content view makes each size change of that view re-run the
        // viewport calculation in onLayoutChange.
        getWindow().findViewById(android.R.id.content).addOnLayoutChangeListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.exportPreview_Title));

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        
        String cameraName = data.getString("CameraName");
        String imagePath = data.getString("PreviewLink");

        TextView imageTitle = (TextView)findViewById(R.id.image_Title);
        if (imageTitle != null)
        {
            imageTitle.setText(cameraName);
        }

        TextView imageTimeLabel = (TextView)findViewById(R.id.image_Time);
        // A missing or zero start time leaves the time label unset.
        long startTime = data.getLong("StartTime", 0);
        if (startTime != 0 && imageTimeLabel != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startTime);
            // The default zone's offset is taken for midnight of the start date (millis argument
            // 0) and added to the instant, and then both formatters use UTC, so the label shows
            // local wall-clock time. With an offset of +3,600,000 ms, a start of 12:00 UTC prints
            // as 13:00.
            long offset = TimeZone.getDefault().getOffset(GregorianCalendar.AD, cal.get(Calendar.YEAR), 
                                                             cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 
                                                             cal.get(Calendar.DAY_OF_WEEK), 0);
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            
            StringBuffer sbTime = new StringBuffer();
    
            Date date = new Date(startTime + offset);
            // The date part uses the device's date format and the time part uses the default
            // locale's time format, joined with " - ".
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            dateFormat.setTimeZone(timeZone);
            sbTime = dateFormat.format(date, sbTime, new FieldPosition(0));
            sbTime.append(" - ");
            DateFormat timeformat = DateFormat.getTimeInstance();
            timeformat.setTimeZone(timeZone);
            timeformat.format(date, sbTime, new FieldPosition(0));
    
            imageTimeLabel.setText(sbTime.toString());
        }

        imageView = (CustomImageView)findViewById(R.id.imageView1);
        SSLContext sslContext = null;
        // A TLS context is prepared only for a secure session; if creation or init throws, it
        // stays null and the connection keeps its default socket factory.
        boolean secureConnection = getVApp().getConnectionSession() != null && getVApp().getConnectionSession().isSecureConnection();
        if (secureConnection)
        {
            try
            {
                sslContext = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source make init fall back to the
                // platform defaults.
                sslContext.init(null, null, null);
            }
            catch (Exception e)
            {
                Logger.error(LOG_TAG, "Exception while initializing Trusted SSLContext...", e);
            }
        }
        loadThumbnail(imagePath, sslContext);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_settingspage, menu);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // right - left and bottom - top give the content view's new size; until the bitmap is
        // decoded, the image size passed is 0 by 0.
        imageView.setViewport(imageWidth, imageHeight, right -left, bottom - top);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) 
        {
            case android.R.id.home:
            {
                finish();
                break;
            }
            // This item comes from the settings-page menu inflated in onCreateOptionsMenu and
            // opens the app's help.
            case R.id.item_milestone:
            {
                getVApp().openHelp();
                break;
            }
        }
        return true;
    }

}
