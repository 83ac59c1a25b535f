/*
 * Single-line, vertically centered TextView used as one banner item, with 10dp horizontal padding
 * and an optional image decoded from base64 shown to the left of the text. The image is scaled
 * down while decoding and drawn at the available height minus twice the 4dp vertical inset,
 * keeping its aspect ratio. After its first measurement the view keeps that width and only follows
 * the height it is given. Speed and refresh interval are stored for callers and not used by the
 * view itself.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerItemView extends TextView {
    
    /**
     * Plain values set and read by callers; nothing in this view reads them.
     */
    private int itemSpeed;
    private int refreshInterval;
    private int horizontalPadding;
    private int verticalPadding;
    
    
    public BannerItemView(Context context) {
        super(context, null);
        init();
    }    
    
    public BannerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }    
    
    /**
     * Converts density-independent pixels using the display density; at density 2.0, 10dp gives
     * 20px.
     */
    private int dpToPx (int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                   dp, getResources().getDisplayMetrics());
    }
    
    private void init() {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setIncludeFontPadding(false);
        applyPadding();
        setSingleLine();
        setGravity(Gravity.CENTER_VERTICAL);
    }
    
    private void applyPadding() {
        horizontalPadding = dpToPx(10);
        verticalPadding = dpToPx(4);
        // Only left and right padding is applied; the vertical value is used just to size the
        // image.
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
    }
    
    /**
     * A null string leaves any existing image in place. maxHeight is in pixels and should exceed
     * twice the vertical inset.
     */
    public void setBase64Image(String base64, int maxHeight) {
        if (base64 != null) {
            int decodedHeight = maxHeight - (verticalPadding * 2);
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            
            //Decode to get image size param
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true; 
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap
            // is allocated.
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, op);
            //Decode with image scaling param
            op.inSampleSize = op.outHeight / decodedHeight;
            op.inJustDecodeBounds = false; 
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, op);
           
            // The width keeps the decoded aspect ratio at the target height; a 200x100 bitmap
            // drawn 40px high becomes 80px wide.
            int newWdith = (int) (decodedHeight * ((float) decodedByte.getWidth() / decodedByte.getHeight()));                
            BitmapDrawable drawable = new BitmapDrawable(getResources(), decodedByte);
            // Compound drawables need explicit bounds, so these bounds, not the bitmap's own size,
            // set the drawn size.
            drawable.setBounds(0, 0, newWdith, decodedHeight);

            setCompoundDrawables(drawable, null, null, null);
            setCompoundDrawablePadding(horizontalPadding);
        }
    }
    
    public int getItemSpeed() {
        return itemSpeed;
    }
    
    public int getRefreshInterval() {
        return refreshInterval;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the first pass measures the content. After that the width is kept from the previous
        // measurement and the height is taken from the parent's spec, so text or image changes
        // made later do not change the width.
        if (getMeasuredWidth() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            this.setMeasuredDimension(getMeasuredWidth(), MeasureSpec.getSize(heightMeasureSpec));
        }
    }
    
    public void setItemSpeed(int itemSpeed) {
        this.itemSpeed = itemSpeed;
    }
    
    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

}
