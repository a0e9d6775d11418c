package com.welrovex.danke.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurUtils {
    /**
     * 给Bitmap进行高斯模糊
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        // Blurs in place, so the passed bitmap is overwritten and the same instance returned.
        // ScriptIntrinsicBlur accepts radii above 0 up to 25, and setRadius throws for others.
        RenderScript rs = null;
        try {
            //Instantiate a new Renderscript
            rs = RenderScript.create(context);

            rs.setMessageHandler(new RenderScript.RSMessageHandler());
            //Create an Intrinsic Blur Script using the Renderscript
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            //Create the Allocations (in/out) with the Renderscript and the bitmap
            Allocation allIn = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // The output has the input's type, so copyTo matches the bitmap's size and format.
            Allocation allOut = Allocation.createTyped(rs, allIn.getType());

            //Set the radius of the blur
            blurScript.setRadius(radius);

            //Perform the Renderscript
            blurScript.setInput(allIn);
            blurScript.forEach(allOut);

            //Copy the result of the out Allocation back into the source bitmap
            allOut.copyTo(bitmap);
        } finally {
            // Runs even when a step throws, and the exception still reaches the caller.
            if (rs != null) {
                rs.destroy();
            }
        }

        return bitmap;
    }
}
